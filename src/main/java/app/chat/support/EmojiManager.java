/*
 * Supplies the lookup data for an emoji picker panel and for finding emoji names in text.
 * resIdsThird is indexed like unicodeEscapes and is loaded into escapeToResId when the class
 * loads. resIdsFirst lays the 57 emoji out as three pages of 21 (20 emoji, then delete), padding
 * the last page with three zeros so its delete sits at index 62. resIdsSecond uses three pages of
 * 22, so 21 + 21 + 15 emoji plus six zeros end with delete at index 65. init must run once with a
 * Context before getInstance returns anything; that instance loads the emoji names from a string
 * array resource and compiles them into one alternation pattern.
 */
package app.chat.support;

import android.content.Context;

import java.util.HashMap;
import java.util.regex.Pattern;

import app.resources.ArrayIds;
import resources.DrawableIds;

public class EmojiManager {

    /**
     * Holds 59 entries: the 57 escapes plus the placeholder keys "delete1" at index 20 and
     * "delete2" at index 41, the same slots where resIdsThird holds the delete drawable, so
     * lookups by position stay aligned.
     */
    public static final String[] unicodeEscapes = {
            "\\ue415","\\ue056","\\ue057","\\ue414","\\ue405","\\ue106","\\ue418","\\ue417","\\ue40d",
            "\\ue40a","\\ue404","\\ue105","\\ue409","\\ue40e","\\ue402","\\ue108","\\ue403","\\ue058",
            "\\ue407","\\ue401","delete1","\\ue40f","\\ue411","\\ue416","\\ue05a","\\ue419","\\ue00e",
            "\\ue421","\\ue41c","\\ue022","\\ue023","\\ue034","\\ue10b","\\ue054","\\ue306","\\ue110",
            "\\ue305","\\ue04a","\\ue04c","\\ue04b","\\ue048","delete2","\\ue045","\\ue43f","\\ue120",
            "\\ue340","\\ue34b","\\ue046","\\ue047","\\ue345","\\ue348","\\ue30f","\\ue03c","\\ue445",
            "\\ue11b","\\ue448","\\ue329","\\ue01d","\\ue42e"
    };

    /**
     * Lists the same 57 codes in the same order, without the leading backslash and without the
     * delete placeholders.
     */
    public static final String[] unicodeKeys = {
            "ue415","ue056","ue057","ue414","ue405","ue106","ue418","ue417","ue40d","ue40a","ue404","ue105",
            "ue409","ue40e","ue402","ue108","ue403","ue058","ue407","ue401","ue40f","ue411",
            "ue416","ue05a","ue419","ue00e","ue421","ue41c","ue022","ue023","ue034","ue10b",
            "ue054","ue306","ue110","ue305","ue04a","ue04c","ue04b","ue048","ue045","ue43f",
            "ue120","ue340","ue34b","ue046","ue047","ue345","ue348","ue30f","ue03c","ue445",
            "ue11b","ue448","ue329","ue01d","ue42e"
    };

    // panel pages of 21 slots, the last slot of each page is the delete key
    public static final int[] resIdsFirst = {
            DrawableIds.panelUe415,DrawableIds.panelUe056,DrawableIds.panelUe057,DrawableIds.panelUe414,DrawableIds.panelUe405,
            DrawableIds.panelUe106,DrawableIds.panelUe418,DrawableIds.panelUe417,DrawableIds.panelUe40d,DrawableIds.panelUe40a,
            DrawableIds.panelUe404,DrawableIds.panelUe105,DrawableIds.panelUe409,DrawableIds.panelUe40e,DrawableIds.panelUe402,
            DrawableIds.panelUe108,DrawableIds.panelUe403,DrawableIds.panelUe058,DrawableIds.panelUe407,DrawableIds.panelUe401,
            DrawableIds.panelDelete,
            DrawableIds.panelUe40f,DrawableIds.panelUe411,DrawableIds.panelUe416,DrawableIds.panelUe05a,DrawableIds.panelUe419,
            DrawableIds.panelUe00e,DrawableIds.panelUe421,DrawableIds.panelUe41c,DrawableIds.panelUe022,DrawableIds.panelUe023,
            DrawableIds.panelUe034,DrawableIds.panelUe10b,DrawableIds.panelUe054,DrawableIds.panelUe306,DrawableIds.panelUe110,
            DrawableIds.panelUe305,DrawableIds.panelUe04a,DrawableIds.panelUe04c,DrawableIds.panelUe04b,DrawableIds.panelUe048,
            DrawableIds.panelDelete,
            DrawableIds.panelUe045,DrawableIds.panelUe43f,DrawableIds.panelUe120,DrawableIds.panelUe340,DrawableIds.panelUe34b,
            DrawableIds.panelUe046,DrawableIds.panelUe047,DrawableIds.panelUe345,DrawableIds.panelUe348,DrawableIds.panelUe30f,
            DrawableIds.panelUe03c,DrawableIds.panelUe445,DrawableIds.panelUe11b,DrawableIds.panelUe448,DrawableIds.panelUe329,
            DrawableIds.panelUe01d,DrawableIds.panelUe42e,0,0,0,DrawableIds.panelDelete
    };

    // panel pages of 22 slots, the last slot of each page is the delete key
    public static final int[] resIdsSecond = {
            DrawableIds.panelUe415,DrawableIds.panelUe056,DrawableIds.panelUe057,DrawableIds.panelUe414,DrawableIds.panelUe405,
            DrawableIds.panelUe106,DrawableIds.panelUe418,DrawableIds.panelUe417,DrawableIds.panelUe40d,DrawableIds.panelUe40a,
            DrawableIds.panelUe404,DrawableIds.panelUe105,DrawableIds.panelUe409,DrawableIds.panelUe40e,DrawableIds.panelUe402,
            DrawableIds.panelUe108,DrawableIds.panelUe403,DrawableIds.panelUe058,DrawableIds.panelUe407,DrawableIds.panelUe401,
            DrawableIds.panelUe40f,DrawableIds.panelDelete,
            DrawableIds.panelUe411,DrawableIds.panelUe416,DrawableIds.panelUe05a,DrawableIds.panelUe419,DrawableIds.panelUe00e,
            DrawableIds.panelUe421,DrawableIds.panelUe41c,DrawableIds.panelUe022,DrawableIds.panelUe023,DrawableIds.panelUe034,
            DrawableIds.panelUe10b,DrawableIds.panelUe054,DrawableIds.panelUe306,DrawableIds.panelUe110,DrawableIds.panelUe305,
            DrawableIds.panelUe04a,DrawableIds.panelUe04c,DrawableIds.panelUe04b,DrawableIds.panelUe048,DrawableIds.panelUe045,
            DrawableIds.panelUe43f,DrawableIds.panelDelete,
            DrawableIds.panelUe120,DrawableIds.panelUe340,DrawableIds.panelUe34b,DrawableIds.panelUe046,DrawableIds.panelUe047,
            DrawableIds.panelUe345,DrawableIds.panelUe348,DrawableIds.panelUe30f,DrawableIds.panelUe03c,DrawableIds.panelUe445,
            DrawableIds.panelUe11b,DrawableIds.panelUe448,DrawableIds.panelUe329,DrawableIds.panelUe01d,DrawableIds.panelUe42e,
            0,0,0,0,0,0,DrawableIds.panelDelete
    };

    // index-aligned with unicodeEscapes
    public static final int[] resIdsThird = {
            DrawableIds.emojiUe415,DrawableIds.emojiUe056,DrawableIds.emojiUe057,DrawableIds.emojiUe414,DrawableIds.emojiUe405,
            DrawableIds.emojiUe106,DrawableIds.emojiUe418,DrawableIds.emojiUe417,DrawableIds.emojiUe40d,DrawableIds.emojiUe40a,
            DrawableIds.emojiUe404,DrawableIds.emojiUe105,DrawableIds.emojiUe409,DrawableIds.emojiUe40e,DrawableIds.emojiUe402,
            DrawableIds.emojiUe108,DrawableIds.emojiUe403,DrawableIds.emojiUe058,DrawableIds.emojiUe407,DrawableIds.emojiUe401,
            DrawableIds.emojiDelete,
            DrawableIds.emojiUe40f,DrawableIds.emojiUe411,DrawableIds.emojiUe416,DrawableIds.emojiUe05a,DrawableIds.emojiUe419,
            DrawableIds.emojiUe00e,DrawableIds.emojiUe421,DrawableIds.emojiUe41c,DrawableIds.emojiUe022,DrawableIds.emojiUe023,
            DrawableIds.emojiUe034,DrawableIds.emojiUe10b,DrawableIds.emojiUe054,DrawableIds.emojiUe306,DrawableIds.emojiUe110,
            DrawableIds.emojiUe305,DrawableIds.emojiUe04a,DrawableIds.emojiUe04c,DrawableIds.emojiUe04b,DrawableIds.emojiUe048,
            DrawableIds.emojiDelete,
            DrawableIds.emojiUe045,DrawableIds.emojiUe43f,DrawableIds.emojiUe120,DrawableIds.emojiUe340,DrawableIds.emojiUe34b,
            DrawableIds.emojiUe046,DrawableIds.emojiUe047,DrawableIds.emojiUe345,DrawableIds.emojiUe348,DrawableIds.emojiUe30f,
            DrawableIds.emojiUe03c,DrawableIds.emojiUe445,DrawableIds.emojiUe11b,DrawableIds.emojiUe448,DrawableIds.emojiUe329,
            DrawableIds.emojiUe01d,DrawableIds.emojiUe42e
    };


    /**
     * Resource id of the string array whose items become emojiNames; the constructor reads it.
     */
    public static final int stringArrayResId = ArrayIds.emojiNames;

    public static EmojiManager instance;
    /**
     * Returns null until init runs; each init call replaces the previous instance.
     */
    public static EmojiManager getInstance() {
        return instance;
    }

    /**
     * Raw map from escape string, including the delete placeholders, to an Integer drawable id;
     * callers must cast what they get back.
     */
    public static HashMap escapeToResId;

    static {
        escapeToResId = new HashMap<>(unicodeEscapes.length);

        // Built at class load, independent of init; the loop indexes resIdsThird by
        // unicodeEscapes' index, so both arrays must keep 59 entries in the same order.
        for (int i = 0; i < unicodeEscapes.length; i++) {
            escapeToResId.put(unicodeEscapes[i], resIdsThird[i]);
        }
    }

    /**
     * Must be called before getInstance is used; resources are read through the given context.
     */
    public static void init(Context context) {
        instance = new EmojiManager(context);
    }

    public final String[] emojiNames;
    public final Pattern emojiPattern;
    public final Context appContext;

    public EmojiManager (Context context) {
        // Keeping the application context rather than the caller's avoids holding on to a
        // short-lived context such as an Activity.
        appContext = context.getApplicationContext();
        emojiNames = appContext.getResources().getStringArray(stringArrayResId);
        // buildPattern reads emojiNames, so it must run after that field is assigned.
        emojiPattern = buildPattern();
    }


    /**
     * Joins every quoted name with '|' inside one group: names "a" and "b" give (\Qa\E|\Qb\E).
     * Alternatives are tried left to right, so when one name is a prefix of another, the one
     * earlier in the resource array wins.
     */
    public final Pattern buildPattern () {
        final StringBuilder sb = new StringBuilder(emojiNames.length * 3);
        sb.append('(');
        for (String name: emojiNames) {
            sb.append(Pattern.quote(name)).append('|');
        }
        // Overwrites the trailing '|' with the closing parenthesis; with an empty name array this
        // replaces the opening '(' instead, leaving ")", which Pattern.compile rejects.
        sb.replace(sb.length()-1, sb.length(), ")");
        return Pattern.compile(sb.toString());
    }
}
