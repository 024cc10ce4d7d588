/*
 * Turns an integer action code into a label string read from the context's resources.
 */
package app.ui;

import android.content.Context;

import app.resources.ResourceIds3;

public class ActionLabelResolver
{

	public ActionLabelResolver()
	{
	}

	/**
	 * Codes 0 through 16 each read their own ResourceIds3 string through context.getString. Any
	 * other code, negative ones included, returns the empty string without touching the context.
	 */
	public String getActionLabel(Context context, int i)
	{
		switch (i)
		{
		case 0:
			return context.getString(ResourceIds3.actionLabel0);
		case 1:
			return context.getString(ResourceIds3.actionLabel1);
		case 2:
			return context.getString(ResourceIds3.actionLabel2);
		case 3:
			return context.getString(ResourceIds3.actionLabel3);
		case 4:
			return context.getString(ResourceIds3.actionLabel4);
		case 5:
			return context.getString(ResourceIds3.actionLabel5);
		case 6:
			return context.getString(ResourceIds3.actionLabel6);
		case 7:
			return context.getString(ResourceIds3.actionLabel7);
		case 8:
			return context.getString(ResourceIds3.actionLabel8);
		case 9:
			return context.getString(ResourceIds3.actionLabel9);
		case 10:
			return context.getString(ResourceIds3.actionLabel10);
		case 11:
			return context.getString(ResourceIds3.actionLabel11);
		case 12:
			return context.getString(ResourceIds3.actionLabel12);
		case 13:
			return context.getString(ResourceIds3.actionLabel13);
		case 14:
			return context.getString(ResourceIds3.actionLabel14);
		case 15:
			return context.getString(ResourceIds3.actionLabel15);
		case 16:
			return context.getString(ResourceIds3.actionLabel16);
		default:
			return "";
		}
	}
}
