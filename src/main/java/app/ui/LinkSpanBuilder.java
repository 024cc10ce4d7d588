/*
 * Builds SpannableStrings for message text. A regex chosen by message type from string resources
 * finds the text to link, and its last match becomes a ClickableLinkSpan that navigates through
 * ActivityRouter with the type and source. For type 301, the last match of a second pattern is
 * also coloured. A static context and a lazily created singleton are shared by every caller, so
 * getInstance must be called before buildLinkSpan. Values from setLinkParams stay on the singleton
 * and are read only for type 300.
 */
package app.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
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

public class LinkSpanBuilder
{
	/**
	 * Clickable span that stores the match, the type and the source, and navigates when the text
	 * is clicked.
	 */
	public class ClickableLinkSpan extends ClickableSpan implements View.OnClickListener
	{
		public int actionType;

		public String matchedText;

		public String source;

		public void onClick(View view)
		{
			ActivityRouter activityrouter = new ActivityRouter();
			// The context is read when the click happens, so it is whatever the latest getInstance
			// call stored, not the context in use when the span was built.
			Context context = LinkSpanBuilder.context;
			activityrouter.navigate(context, actionType, source);
		}

		public ClickableLinkSpan(String matchedText, int actionType, String source)
		{
			this.matchedText = matchedText;
			this.actionType = actionType;
			this.source = source;
		}
	}

	// Colours the last match of the pattern regex in text
	public final void highlightMatch(SpannableString spannablestring, String regex, String text)
	{
		String matched = "";
		int end = 0;
		int start = 0;
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(text);
		while (matcher.find())
		{
			matched = matcher.group();
			start = matcher.start();
			end = matcher.end();
		}
		// An empty match or a zero-width match (start equal to end) leaves the text uncoloured.
		if (end > 0 && end > start && !StringHelper.isEmpty(matched))
		{
			// SPAN_INCLUSIVE_INCLUSIVE: the colour also spreads to text typed at either
			// edge.
			spannablestring.setSpan(new ForegroundColorSpan(context.getResources().getColor(ColorRes.highlightColor)), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
	}

	/**
	 * The static context is replaced on every call, even when the instance already exists, so
	 * later spans and clicks use the latest caller's context.
	 */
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
	 * Several types share a pattern: 18 uses type 17's, 26 to 28 use 25's, 29 uses 2's and 31 uses
	 * 15's. Types with no branch, such as 3, 4 or 14, get an empty pattern.
	 */
	public SpannableString buildLinkSpan(int type, String text, String source)
	{
		String linkPattern;
		String highlightPattern;
		if (type == 1)
		{
			linkPattern = context.getString(ResourceIds3.linkTextType1);
			highlightPattern = "";
		} else
		if (type == 2)
		{
			linkPattern = context.getString(ResourceIds3.linkTextType2);
			highlightPattern = "";
		} else
		if (type == 5)
		{
			linkPattern = context.getString(ResourceIds3.linkTextType5);
			highlightPattern = "";
		} else
		if (type == 6)
		{
			linkPattern = context.getString(ResourceIds3.linkTextType6);
			highlightPattern = "";
		} else
		if (type == 7)
		{
			linkPattern = context.getString(ResourceIds3.linkTextType7);
			highlightPattern = "";
		} else
		if (type == 8)
		{
			linkPattern = context.getString(ResourceIds3.linkTextType8);
			highlightPattern = "";
		} else
		if (type == 9)
		{
			linkPattern = context.getString(ResourceIds3.linkTextType9);
			highlightPattern = "";
		} else
		if (type == 10)
		{
			linkPattern = context.getString(ResourceIds3.linkTextType10);
			highlightPattern = "";
		} else
		if (type == 11)
		{
			linkPattern = context.getString(ResourceIds3.linkTextType11);
			highlightPattern = "";
		} else
		if (type == 12)
		{
			linkPattern = context.getString(ResourceIds3.linkTextType12);
			highlightPattern = "";
		} else
		if (type == 13)
		{
			linkPattern = context.getString(ResourceIds3.linkTextType13);
			highlightPattern = "";
		} else
		if (type == 15)
		{
			linkPattern = context.getString(ResourceIds3.linkTextType15);
			highlightPattern = "";
		} else
		if (type == 16)
		{
			linkPattern = context.getString(ResourceIds3.linkTextType16);
			highlightPattern = "";
		} else
		if (type == 17)
		{
			linkPattern = context.getString(ResourceIds3.linkTextType17);
			highlightPattern = "";
		} else
		if (type == 18)
		{
			linkPattern = context.getString(ResourceIds3.linkTextType17);
			highlightPattern = "";
		} else
		if (type == 24)
		{
			linkPattern = context.getString(ResourceIds3.linkTextType24);
			highlightPattern = "";
		} else
		if (type == 25)
		{
			linkPattern = context.getString(ResourceIds3.linkTextType25);
			highlightPattern = "";
		} else
		if (type == 27)
		{
			linkPattern = context.getString(ResourceIds3.linkTextType25);
			highlightPattern = "";
		} else
		if (type == 26)
		{
			linkPattern = context.getString(ResourceIds3.linkTextType25);
			highlightPattern = "";
		} else
		if (type == 28)
		{
			linkPattern = context.getString(ResourceIds3.linkTextType25);
			highlightPattern = "";
		} else
		if (type == 29)
		{
			linkPattern = context.getString(ResourceIds3.linkTextType2);
			highlightPattern = "";
		} else
		if (type == 300)
		{
			// The alternate pattern is used when the super password process is active, or when
			// linkUrl is "FirstLoginHelpActivity" and underlined is false. Example: that linkUrl
			// with underlined false selects the alternate pattern.
			if (!SuperPasswordUtils.isSuperPasswordProcessActive() && (!"FirstLoginHelpActivity".equals(linkUrl) || underlined))
			{
				linkPattern = context.getString(ResourceIds3.linkTextType300);
				highlightPattern = "";
			} else
			{
				linkPattern = context.getString(ResourceIds3.linkTextType300Alternate);
				highlightPattern = "";
			}
		} else
		if (type == 31)
		{
			linkPattern = context.getString(ResourceIds3.linkTextType15);
			highlightPattern = "";
		} else
		if (type == 301)
		{
			linkPattern = context.getString(ResourceIds3.linkTextType301);
			highlightPattern = context.getString(ResourceIds3.highlightTextType301);
		} else
		{
			// An empty pattern matches only zero-width positions, so start equals end and no span
			// is added below.
			linkPattern = "";
			highlightPattern = "";
		}
		SpannableString spannablestring = new SpannableString(text);
		String matchedText = "";
		Pattern pattern = Pattern.compile(linkPattern);
		Matcher matcher = pattern.matcher(text);
		int start = 0;
		int end = 0;
		// Only the last match becomes clickable
		while (matcher.find())
		{
			matchedText = matcher.group();
			start = matcher.start();
			end = matcher.end();
		}

		// Example: with pattern \d+ and text "call 123 or 456", the last match is "456" at start
		// 12 and end 15, so only that text links.
		if (end > 0 && end > start && !StringHelper.isEmpty(matchedText))
		{
			ClickableLinkSpan clickablelinkspan = new ClickableLinkSpan(matchedText, type, source);
			// SPAN_EXCLUSIVE_EXCLUSIVE: text inserted at the edges does not become part
			// of the link.
			spannablestring.setSpan(clickablelinkspan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Only type 301 sets a highlight pattern, so every other type returns with just the link
		// span.
		if (!StringHelper.isEmpty(highlightPattern))
		{
			highlightMatch(spannablestring, highlightPattern, text);
		}
		return spannablestring;
	}

	/**
	 * Stored on the shared singleton and read only by the type 300 branch of buildLinkSpan, so the
	 * values last until the next call replaces them.
	 */
	public void setLinkParams(String linkUrl, boolean underlined)
	{
		this.linkUrl = linkUrl;
		this.underlined = underlined;
	}

	public static Context context = null;
	
	public static LinkSpanBuilder instance;
	
	public String linkUrl;
	public boolean underlined;

}
