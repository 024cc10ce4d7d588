/*
 * Filters a mixed list of TaggedValue entries by keyword, keeping friends (type 1) and contacts
 * (type 6) that match. A match is found in their names, their sortKey words or, for contacts,
 * their phone numbers. The rule follows the contact filters in ContactSearchUtil, and also handles
 * null sortKeys and friend reserve names.
 */
package app.search;

import android.os.Build;

import app.circle.TaggedValue;

import java.util.Iterator;
import java.util.List;

import app.util.StringHelper;

import ws.cysano.im.model.friends.Friend;

import app.contact.Contact;
import app.contact.PhoneEntry;

public abstract class FriendSearchUtil {


    /**
     * Set at class load when the parsed API level is above 17.
     */
    public static boolean supportsImageSpan;

    static {
        int apiLevel = Integer.parseInt(Build.VERSION.SDK);
        if (apiLevel > 17) {
            supportsImageSpan = true;
        }
    }

    /**
     * Matches are appended to displayFriends1, which is not cleared. Entries of any type other
     * than 1 or 6 are never added, and nothing happens when friendList or keyword is null.
     */
    public static void filterFriends(List displayFriends1, String keyword, List friendList) {
        if (friendList != null && keyword != null) {
            String matcherPattern = keyword.toUpperCase();
            Iterator iterator = friendList.iterator();

            while (iterator.hasNext()) {
                TaggedValue taggedFriend = (TaggedValue) iterator.next();
                boolean matches = false;
                String matchFirstletter = "";
                String matchPy = "";
                if (taggedFriend.type == 1) {
                    Friend friend = (Friend) taggedFriend.payload;
                    // A null sortKey leaves both the initials and the joined words empty, so only
                    // the name, reserve-name or number tests can match.
                    if (friend.sortKey != null) {
                        String keywordMatch = friend.sortKey.toUpperCase();
                        String[] kids = keywordMatch.split(" ");

                        for (String kid : kids) {
                            if (!StringHelper.isEmpty(kid)) {
                                matchFirstletter = matchFirstletter + kid.charAt(0);
                                matchPy = matchPy + kid;
                            }
                        }
                    }

                    // Initials are tried first. Otherwise a friend matches when nickName or a
                    // non-empty reserveName contains the keyword as typed, when the stored sortKey
                    // contains the uppercased keyword, or when the joined words do.
                    if (matchFirstletter != null && matchFirstletter.contains(matcherPattern)) {
                        matches = true;
                    } else if (!friend.nickName.contains(keyword)
                            && (friend.sortKey == null || !friend.sortKey.contains(matcherPattern))
                            && !matchPy.contains(matcherPattern)
                            && (StringHelper.isEmpty(friend.reserveName) || !friend.reserveName.contains(keyword))) {
                        matches = false;
                    } else {
                        matches = true;
                    }
                } else if (taggedFriend.type == 6) {
                    Contact contact = (Contact) taggedFriend.payload;
                    if (contact.sortKey != null) {
                        String keywordMatch = contact.sortKey.toUpperCase();
                        String[] kids = keywordMatch.split(" ");

                        for (String kid : kids) {
                            if (!StringHelper.isEmpty(kid)) {
                                matchFirstletter = matchFirstletter + kid.charAt(0);
                                matchPy = matchPy + kid;
                            }
                        }
                    }

                    // Same order for contacts, with the reserve-name test replaced by a
                    // phone-number search through matchesGroup.
                    if (matchFirstletter != null && matchFirstletter.contains(matcherPattern)) {
                        matches = true;
                    } else if (!contact.displayName.contains(keyword)
                            && (contact.sortKey == null || !contact.sortKey.contains(matcherPattern))
                            && !matchPy.contains(matcherPattern)
                            && !matchesGroup(contact, keyword)) {
                        matches = false;
                    } else {
                        matches = true;
                    }
                }

                if (matches) {
                    displayFriends1.add(taggedFriend);
                }
            }
        }
    }

    /**
     * Searches the contact's phone numbers: returns true at the first number containing keyword,
     * and false when none does or the list is empty.
     */
    public static boolean matchesGroup(Contact contact, String keyword) {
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

}
