/*
 * Search and display helpers for contact lists. The keyword filters match contacts by name, by the
 * words of their sortKey and by phone number. There are also section-index letters for grouped
 * lists, spannable builders that put images into text, and store-channel checks. The two filter
 * methods share one matching rule and differ only in the collection they walk; both append to the
 * caller's list and use contactMatches for the number test. getSectionLetter routes through
 * getSectionKey when supportsImageSpan is set, so the API-level check made at class load also
 * changes how section letters are picked.
 */
package app.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import app.util.FileUtils;
import app.util.PinyinUtil;
import app.util.StringHelper;

import app.contact.Contact;
import app.contact.ContactDetails;
import app.contact.ContactList;
import app.contact.PhoneEntry;

public abstract class ContactSearchUtil {

    public static boolean supportsImageSpan;

    static {
        // Set when the API level parsed from Build.VERSION.SDK is above 17; otherwise it stays
        // false.
        int apiLevel = Integer.parseInt(Build.VERSION.SDK);
        if (apiLevel > 17) {
            supportsImageSpan = true;
        }
    }

    // The leading "%s" is replaced by an icon, the first "***" by an image that also carries the click span
    public static SpannableString buildLinkSpannable(String linkRawText, int image, int defImages, ClickableSpan clickSpan, Context context, TextView textView) {
        // Null is returned unless a context is given and the text is non-empty, starts with "%s"
        // and contains "***".
        if (!StringHelper.isEmpty(linkRawText) && context != null && linkRawText.startsWith("%s") && linkRawText.contains("***")) {
            SpannableString spannableString = new SpannableString(linkRawText);

            try {
                Drawable space = context.getResources().getDrawable(image);
                // The icon is scaled to a square as tall as one text line. Any failure here, such
                // as a missing resource, is swallowed and leaves "%s" as plain text.
                int lineHeight = textView.getLineHeight();
                space.setBounds(0, 0, lineHeight, lineHeight);
                ImageSpan imageSpan = new ImageSpan(space, ImageSpan.ALIGN_BASELINE);
                spannableString.setSpan(imageSpan, 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            } catch (Exception e) {
            }

            // Only the first "***" is used. For "%s Tap *** now", start is 7 and end is 10, so the
            // image and click span cover characters 7 to 9.
            int start = linkRawText.indexOf("***", 0);
            int end = start + 3;
            if (start != -1 && end != -1) {
                try {
                    ImageSpan imageSpan = new ImageSpan(context, defImages, ImageSpan.ALIGN_BASELINE);
                    spannableString.setSpan(imageSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    if (clickSpan != null) {
                        spannableString.setSpan(clickSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                } catch (Exception e1) {
                }
            }
            return spannableString;

        } else {
            return null;
        }
    }

    /**
     * Same icon step as buildLinkSpannable, without the "***" link; returns null unless a context
     * is given and the text is non-empty and starts with "%s".
     */
    public static SpannableString buildIconSpannable(String linkText, int iconRes, Context context, TextView textView) {
        if (!StringHelper.isEmpty(linkText) && context != null && linkText.startsWith("%s")) {
            SpannableString spannableString = new SpannableString(linkText);
            try {
                Drawable space = context.getResources().getDrawable(iconRes);
                int lineHeight = textView.getLineHeight();
                space.setBounds(0, 0, lineHeight, lineHeight);
                ImageSpan imageSpan = new ImageSpan(space, ImageSpan.ALIGN_BASELINE);
                spannableString.setSpan(imageSpan, 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            } catch (Exception e) {
            }
            return spannableString;
        } else {
            return null;
        }
    }

    /**
     * Appends every matching contact to contacts without clearing it first. Nothing is added when
     * allContacts or keyword is null, and an empty keyword matches every contact.
     */
    public static void filterContacts(List contacts, String keyword, List allContacts) {
        if (allContacts != null && keyword != null) {
            String matcherPattern = keyword.toUpperCase();
            Iterator iterator = allContacts.iterator();

            while (iterator.hasNext()) {
                // Each element is cast to ContactDetails, so allContacts must hold only that type.
                Contact contact = (ContactDetails) iterator.next();
                boolean matches = false;
                // For sortKey "zhang san" this gives initials "ZS" and joined words "ZHANGSAN", so
                // the keywords "zs" and "gsa" both match. displayName is tested with the keyword
                // as typed, so that test is case-sensitive.
                String keywordMatch = contact.sortKey.toUpperCase();
                String[] kids = keywordMatch.split(" ");
                String matchFirstletter = "";
                String matchPy = "";

                for (int i = 0; i < kids.length; ++i) {
                    if (!StringHelper.isEmpty(kids[i])) {
                        matchFirstletter = matchFirstletter + kids[i].charAt(0);
                        matchPy = matchPy + kids[i];
                    }
                }

                if (matchFirstletter.contains(matcherPattern)) {
                    matches = true;
                } else if (contact.displayName.contains(keyword)
                        || keywordMatch.contains(matcherPattern)
                        || matchPy.contains(matcherPattern)
                        || contactMatches(contact, keyword)) {
                    matches = true;
                }

                if (matches) {
                    contacts.add(contact);
                }
            }

        }
    }

    /**
     * Same matching rule as filterContacts, but walks a ContactList and casts each element only to
     * Contact.
     */
    public static void filterContactList(List contacts, String keyword, ContactList allContacts) {
        if (allContacts != null && keyword != null) {
            String matcherPattern = keyword.toUpperCase();
            Iterator iterator = allContacts.iterator();

            while (iterator.hasNext()) {
                Contact contact = (Contact) iterator.next();
                boolean matches = false;
                String keywordMatch = contact.sortKey.toUpperCase();
                String[] kids = keywordMatch.split(" ");
                String matchFirstletter = "";
                String matchPy = "";

                for (int i = 0; i < kids.length; ++i) {
                    if (!StringHelper.isEmpty(kids[i])) {
                        matchFirstletter = matchFirstletter + kids[i].charAt(0);
                        matchPy = matchPy + kids[i];
                    }
                }

                if (matchFirstletter.contains(matcherPattern)) {
                    matches = true;
                } else if (contact.displayName.contains(keyword)
                        || keywordMatch.contains(matcherPattern)
                        || matchPy.contains(matcherPattern)
                        || contactMatches(contact, keyword)) {
                    matches = true;
                }

                if (matches) {
                    contacts.add(contact);
                }
            }

        }
    }

    /**
     * Returns an uppercase ASCII letter or "#". Example: " bob" trims to "bob", 'b' is 98, and
     * minus 32 gives 66, returned as "B". A digit, a symbol or null gives "#".
     */
    public static String getSectionLetter(String s) {
        // With supportsImageSpan set, the first character is first mapped by getSectionKey, so a
        // non-Latin name can still yield a letter.
        String sectionText = supportsImageSpan ? getSectionKey(s) : s;
        if (sectionText != null) {
            String text = sectionText.trim();
            if (!"".equals(text)) {
                int firstCharInt = text.charAt(0);
                if (firstCharInt < 65 || firstCharInt > 90 && firstCharInt < 97 || firstCharInt > 122) {
                    return "#";
                }

                if (firstCharInt >= 97 && firstCharInt <= 122) {
                    firstCharInt -= 32;
                }

                return "" + (char) firstCharInt;
            }
        }

        return "#";
    }

    /**
     * Empty input gives "#", and an ASCII letter is uppercased and returned. Any other first
     * character goes through PinyinUtil.toPinyin, and the first character of the result is
     * returned, or "#" when that result is empty.
     */
    public static String getSectionKey(String s) {
        if (StringHelper.isEmpty(s)) {
            return "#";
        } else {
            String result = s.toUpperCase().substring(0, 1);
            if (!StringHelper.isEmpty(result) && result.charAt(0) >= 'A' && result.charAt(0) <= 'Z') {
                return result;
            } else {
                String pyName = PinyinUtil.toPinyin(result);
                return StringHelper.isEmpty(pyName) ? "#" : pyName.substring(0, 1);
            }
        }
    }

    /**
     * True for any channel other than exactly "GooglePlay" or "sanxing", including a null channel;
     * isOutsideStoreChannel computes the same test.
     */
    public static boolean isNotGooglePlay(Context context) {
        String channel = FileUtils.getStoreChannel(context);
        return !"GooglePlay".equals(channel) && !"sanxing".equals(channel);
    }

    /**
     * Returns true at the first phone number that contains keyword as a substring, and false when
     * numbers is empty or no number contains it.
     */
    public static boolean contactMatches(Contact contact, String keyword) {
        Iterator iterator = contact.numbers.iterator();

        PhoneEntry entry;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            entry = (PhoneEntry) iterator.next();
        } while (!entry.number.contains(keyword));

        return true;
    }

    public static boolean isOutsideStoreChannel(Context context) {
        String channel = FileUtils.getStoreChannel(context);
        return !"GooglePlay".equals(channel) && !"sanxing".equals(channel);
    }

}
