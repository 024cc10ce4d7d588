package app.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import app.data.ActivityRouter;
import app.resources.ColorRes;
import app.resources.ResourceIds3;
import app.superpassword.SuperPasswordUtils;
import app.util.StringHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton. The context is static and replaced on every getInstance call, so all spans use the
 * most recently passed context.
 */
public class LinkSpanBuilder
{
	public class ClickableLinkSpan extends ClickableSpan implements View.OnClickListener
	{
		public int actionType;

		public String matchedText;

		public String source;

		/**
		 * Reads the shared context when clicked, not when the span was created.
		 */
		public void onClick(View view)
		{
			ActivityRouter activityrouter = new ActivityRouter();
			Context context = LinkSpanBuilder.context;
			int i = actionType;
			String s = source;
			activityrouter.navigate(context, i, s);
		}

		public ClickableLinkSpan(String s, int i, String s1)
		{
			matchedText = s;
			actionType = i;
			source = s1;
		}
	}

	// Colours the last match of the pattern s in s1
	public final void highlightMatch(SpannableString spannablestring, String s, String s1)
	{
		String s2 = "";
		int i = 0;
		int j = 0;
		Pattern pattern = Pattern.compile(s);
		Matcher matcher = pattern.matcher(s1);
		while (matcher.find())
		{
			s2 = matcher.group();
			j = matcher.start();
			i = matcher.end();
		}
		// The end must exceed the start, so empty matches are never coloured.
		if (i > 0 && i > j && !StringHelper.isEmpty(s2))
		{
			// 18 is SPAN_INCLUSIVE_INCLUSIVE, so the colour also spreads to text typed at either
			// edge.
			spannablestring.setSpan(new ForegroundColorSpan(context.getResources().getColor(ColorRes.highlightColor)), j, i, 18);
		}
	}

	public static LinkSpanBuilder getInstance(Context context1)
	{
		context = context1;
		if (instance == null)
		{
			context = context1;
			instance = new LinkSpanBuilder();
		}
		return instance;
	}

	/**
	 * The link text from resources is compiled as a regex, so special characters in it act as
	 * pattern syntax. An unknown type gives an empty pattern, which only yields empty matches, so
	 * no span is added.
	 */
	public SpannableString buildLinkSpan(int i, String s, String s1)
	{
		String s2;
		String s3;
		if (i == 1)
		{
			s2 = context.getString(ResourceIds3.linkTextType1);
			s3 = "";
		} else
		if (i == 2)
		{
			s2 = context.getString(ResourceIds3.linkTextType2);
			s3 = "";
		} else
		if (i == 5)
		{
			s2 = context.getString(ResourceIds3.linkTextType5);
			s3 = "";
		} else
		if (i == 6)
		{
			s2 = context.getString(ResourceIds3.linkTextType6);
			s3 = "";
		} else
		if (i == 7)
		{
			s2 = context.getString(ResourceIds3.linkTextType7);
			s3 = "";
		} else
		if (i == 8)
		{
			s2 = context.getString(ResourceIds3.linkTextType8);
			s3 = "";
		} else
		if (i == 9)
		{
			s2 = context.getString(ResourceIds3.linkTextType9);
			s3 = "";
		} else
		if (i == 10)
		{
			s2 = context.getString(ResourceIds3.linkTextType10);
			s3 = "";
		} else
		if (i == 11)
		{
			s2 = context.getString(ResourceIds3.linkTextType11);
			s3 = "";
		} else
		if (i == 12)
		{
			s2 = context.getString(ResourceIds3.linkTextType12);
			s3 = "";
		} else
		if (i == 13)
		{
			s2 = context.getString(ResourceIds3.linkTextType13);
			s3 = "";
		} else
		if (i == 15)
		{
			s2 = context.getString(ResourceIds3.linkTextType15);
			s3 = "";
		} else
		if (i == 16)
		{
			s2 = context.getString(ResourceIds3.linkTextType16);
			s3 = "";
		} else
		if (i == 17)
		{
			s2 = context.getString(ResourceIds3.linkTextType17);
			s3 = "";
		} else
		if (i == 18)
		{
			// Type 18 shares type 17's text; likewise 26 to 28 share 25's, 29 shares 2's and 31
			// shares 15's.
			s2 = context.getString(ResourceIds3.linkTextType17);
			s3 = "";
		} else
		if (i == 24)
		{
			s2 = context.getString(ResourceIds3.linkTextType24);
			s3 = "";
		} else
		if (i == 25)
		{
			s2 = context.getString(ResourceIds3.linkTextType25);
			s3 = "";
		} else
		if (i == 27)
		{
			s2 = context.getString(ResourceIds3.linkTextType25);
			s3 = "";
		} else
		if (i == 26)
		{
			s2 = context.getString(ResourceIds3.linkTextType25);
			s3 = "";
		} else
		if (i == 28)
		{
			s2 = context.getString(ResourceIds3.linkTextType25);
			s3 = "";
		} else
		if (i == 29)
		{
			s2 = context.getString(ResourceIds3.linkTextType2);
			s3 = "";
		} else
		if (i == 300)
		{
			// The alternate text is used while the super-password process is active, or when
			// linkUrl equals "FirstLoginHelpActivity" and underlined is false. Call setLinkParams
			// first.
			if (!SuperPasswordUtils.isSuperPasswordProcessActive() && (!"FirstLoginHelpActivity".equals(linkUrl) || underlined))
			{
				s2 = context.getString(ResourceIds3.linkTextType300);
				s3 = "";
			} else
			{
				s2 = context.getString(ResourceIds3.linkTextType300Alternate);
				s3 = "";
			}
		} else
		if (i == 31)
		{
			s2 = context.getString(ResourceIds3.linkTextType15);
			s3 = "";
		} else
		if (i == 301)
		{
			s2 = context.getString(ResourceIds3.linkTextType301);
			s3 = context.getString(ResourceIds3.highlightTextType301);
		} else
		{
			s2 = "";
			s3 = "";
		}
		SpannableString spannablestring = new SpannableString(s);
		String s4 = "";
		Pattern pattern = Pattern.compile(s2);
		Matcher matcher = pattern.matcher(s);
		int j = 0;
		int k = 0;
		// Only the last match becomes clickable
		while (matcher.find())
		{
			s4 = matcher.group();
			j = matcher.start();
			k = matcher.end();
		}

		if (k > 0 && k > j && !StringHelper.isEmpty(s4))
		{
			ClickableLinkSpan clickablelinkspan = new ClickableLinkSpan(s4, i, s1);
			// 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at the edges does not become part
			// of the link.
			spannablestring.setSpan(clickablelinkspan, j, k, 33);
		}
		// Only type 301 sets a highlight pattern; it is matched against the whole text.
		if (!StringHelper.isEmpty(s3))
		{
			highlightMatch(spannablestring, s3, s);
		}
		return spannablestring;
	}

	public void setLinkParams(String s, boolean flag)
	{
		linkUrl = s;
		underlined = flag;
	}

	public static Context context = null;
	
	public static LinkSpanBuilder instance;
	
	public String linkUrl;
	public boolean underlined;

}
