/*
 * Reads contact data from the Android contacts provider through ContentResolver queries, and
 * deletes raw contacts by contact id. Each query method first checks the contacts permission
 * through PermissionManager. When the permission is missing or the query fails, most methods
 * return an empty result such as null, 0, false or "" and log the error through CMTracer. Some
 * methods return an open Cursor, which the caller must close. The others walk the cursor
 * themselves, turn its rows into Contact, ContactDetails or PhoneEntry objects and close it in a
 * finally block. getFullContact chains getSimpleContactById, fillContactFromCursor and
 * copyContactFields, then runs the ContactDetails loaders; the class has no state of its own.
 */
package app.contact;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;

import app.permission.PermissionManager;
import app.util.CMTracer;
import app.util.StringHelper;

/**
 * Utility class for reading and deleting contact information through the contacts provider of Android.
 * Permissions android.permission.READ_CONTACTS and android.permission.WRITE_CONTACTS are required.
 */
public abstract class SystemContactsAccess
{
    /**
     * Returns whatever insertNew on the given ContactDetails returns, but only when the context
     * and details are non-null and read permission is granted; otherwise it returns 0 and
     * insertNew is never called.
     */
    public static long getCountFor(Context context, ContactDetails firstContactId)
    {
        if (context != null && firstContactId != null && hasReadContactsPermission(context))
        {
            return firstContactId.insertNew(context);
        }
        return 0;
    }

    /**
     * True when READ_CONTACTS is not reported missing. Every read method here calls this before it
     * queries.
     */
    public static boolean hasReadContactsPermission(Context context)
    {
        return !PermissionManager.isPermissionMissing(context, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Requires READ_CONTACTS and WRITE_CONTACTS together, because one missing permission already
     * fails the check; deleteRawContacts uses this stricter test.
     */
    public static boolean hasContactsPermission(Context context)
    {
        return !PermissionManager.anyPermissionMissing(context, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS});
    }

    /**
     * Checks the RawContacts table, not Contacts, so the result is true as soon as at least one
     * raw contact row points at the aggregate contact id.
     */
    public static boolean contactExists(Context context, long contactId)
    {
        if (context != null && hasReadContactsPermission(context))
        {
            boolean b = false;
            Cursor cursor = null;
            // The id is a long, so joining it straight into the selection yields plain SQL, for
            // example "contact_id = 42", with no selection arguments needed.
            StringBuilder selection = new StringBuilder(ContactsContract.RawContacts.CONTACT_ID + " = " + contactId);
            try
            {
                cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{BaseColumns._ID}, selection.toString(), null, null);
                // Only the row count matters, which is why the projection asks for the _ID column
                // alone.
                if (cursor != null && cursor.getCount() > 0)
                {
                    b = true;
                }
            } catch (Throwable e)
            {
                CMTracer.error("SystemContactsAccess", "contactExist query error! message:" + e.getMessage());

                // A failed query reads as "does not exist", just like a missing permission, so
                // callers cannot tell the two apart.
                return false;
            } finally
            {
                if (cursor != null && !cursor.isClosed())
                {
                    cursor.close();
                }
            }
            return b;
        }
        return false;
    }

    /**
     * Copies only local, displayName, contactId and photoId; sortKey and any number or email lists
     * on target are left untouched. A null source or target turns the call into a no-op, which
     * getFullContact relies on when the simple lookup returns null.
     */
    public static void copyContactFields(Contact source, ContactDetails target)
    {
        if (source == null || target == null)
        {
            return;
        }
        target.local = source.local;
        target.displayName = source.displayName;
        target.contactId = source.contactId;
        target.photoId = source.photoId;
    }

    /**
     * @param contactId system id of one contact
     * @return number of raw contacts deleted
     */
    public static int deleteRawContacts(Context context, long contactId)
    {
        // Needs both read and write permission; without them nothing is deleted and 0 is returned.
        if (context != null && hasContactsPermission(context))
        {
            int rowsDeleted = 0;
            try
            {
                // Deletes every raw contact whose contact_id matches, so an aggregate built from
                // three linked raw contacts returns 3. Any exception is logged and 0 is returned.
                rowsDeleted = context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, "contact_id = " + contactId, null);
            } catch (Throwable e)
            {
                CMTracer.error("SystemContactsAccess", "getContactIdsByPhoneNumber error message:" + e.getMessage());
            }
            return rowsDeleted;
        }
        return 0;
    }

    /**
     * Returns an open cursor over the aggregate contacts, sorted by the primary sort key with
     * localized collation. The caller owns the cursor and must close it; null means no permission
     * or a failed query.
     */
    public static Cursor getContactDisplayCursor(Context context, String selection)
    {
        if (context != null && hasReadContactsPermission(context))
        {
            Cursor cursor = null;
            // The selection is raw SQL without arguments, so any literal values in it must already
            // be quoted by the caller; null selects all contacts.
            String filter = selection != null ? selection : null;
            String[] projection = new String[]{BaseColumns._ID, ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.SORT_KEY_PRIMARY};
            try
            {
                cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, filter, null, ContactsContract.Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC");
            } catch (Throwable e)
            {
                CMTracer.error("SystemContactsAccess", "getContactDisplayDataCursor error message:" + e.getMessage());
            }
            return cursor;
        }
        return null;
    }

    /**
     * Returns the first data row whose stored number equals the argument exactly, so "+1 555 0100"
     * and "15550100" do not match each other. Null means no permission, no match or an error.
     */
    public static Contact getContactByPhoneNumber(Context context, String number)
    {
        if (!hasReadContactsPermission(context))
        {
            return null;
        }
        Cursor cursor = null;
        // The index-based reads below depend on this order: column 0 is the display name and
        // column 2 is the contact id.
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.DATA1, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.PHOTO_ID};
        String selection = ContactsContract.CommonDataKinds.Phone.DATA1 + " = ?";
        try
        {
            // The number is passed as a selection argument, so the provider escapes it and it
            // cannot change the SQL.
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, new String[]{number}, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    // When several contacts share the number, only the first row returned is used,
                    // and the provider's default order decides which one that is.
                    String name = cursor.getString(0);
                    long id = cursor.getLong(2);
                    Contact contact = new Contact();
                    contact.displayName = name;
                    contact.contactId = id;
                    contact.photoId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                    return contact;
                }
            } else
            {
                CMTracer.debug("SystemContactsAccess", "getPeople null");
            }
            return null;

        } catch (Throwable e)
        {
            // Exceptions are swallowed without logging here and simply turn into a null result.
            return null;
        } finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
    }

    /**
     * Works like getContactByPhoneNumber but returns only the display name. The empty string
     * stands for no permission, no exact match, a null cursor or an exception.
     */
    public static String getNameByPhoneNumber(Context context, String number)
    {
        if (!hasReadContactsPermission(context))
        {
            return "";
        }

        Cursor cursor = null;
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.DATA1};
        String selection = ContactsContract.CommonDataKinds.Phone.DATA1 + " = ?";

        try
        {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, new String[]{number}, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    // Returns from inside the try block; the finally block below still closes the
                    // cursor first.
                    return cursor.getString(0);
                }
            } else
            {
                CMTracer.debug("SystemContactsAccess", "getPeople null");
            }
            return "";
        } catch (Throwable e)
        {
            return "";
        } finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
    }

    /**
     * Same query as getContactDisplayCursor with the display name and photo id columns swapped in
     * the projection. Callers that read by position must use this column order, and they must
     * close the returned cursor.
     */
    public static Cursor getContactsCursor(Context context, String selection)
    {
        if (context != null && hasReadContactsPermission(context))
        {
            Cursor cursor = null;
            String filter = selection != null ? selection : null;
            String[] projection = new String[]{BaseColumns._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.SORT_KEY_PRIMARY};
            try
            {
                cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, filter, null, ContactsContract.Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC");
            } catch (Throwable e)
            {
                CMTracer.error("SystemContactsAccess", "getContactsForImport query error! message:" + e.getMessage());
            }
            return cursor;
        }
        return null;
    }

    /**
     * Builds a ContactDetails from the aggregate row and then fills its detail lists. If the
     * simple lookup fails or finds no row, the result keeps its default fields but the loaders
     * still run. Null is returned only when the context is null or read permission is missing.
     */
    public static ContactDetails getFullContact(Context context, long contactId)
    {
        if (context != null && hasReadContactsPermission(context))
        {
            ContactDetails result = new ContactDetails();
            Contact simpleContact = SystemContactsAccess.getSimpleContactById(context, contactId);
            // The identity fields are copied onto result before any loader runs on it.
            copyContactFields(simpleContact, result);
            // allItems here is the still empty list of the freshly built result.
            result.collectNumbers(context, result.allItems);
            result.loadEmails(context);
            result.loadIms(context);
            result.loadNotes(context);
            result.loadAddresses(context);
            result.loadEvents(context);
            return result;
        }
        return null;
    }

    /**
     * Fills the caller's map with display name to photo id, one query over all aggregate contacts.
     * When two contacts share a display name, the row read later overwrites the earlier one. Rows
     * with an empty name are skipped. The map is left unchanged on a missing permission and may be
     * partly filled if an error stops the loop.
     */
    public static void fillDisplayNamePhotoMap(Context context, HashMap map)
    {
        if (context == null || map == null || !hasReadContactsPermission(context))
        {
            return;
        }
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID}, null, null, null);
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // A contact without a photo has a null PHOTO_ID, and Cursor.getLong normally
                    // returns 0 for that.
                    long photoId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
                    if (!StringHelper.isEmpty(displayName))
                    {
                        map.put(displayName, photoId);
                    }
                }
            }
        } catch (Throwable e)
        {
            CMTracer.error("SystemContactsAccess", "getDisplayNameAndPhotoId error message:" + e.getMessage());
        } finally
        {
            // errors while closing are ignored
            try
            {
                if (cursor != null && !cursor.isClosed())
                {
                    cursor.close();
                }
            } catch (Throwable ignored)
            {
            }
        }
    }

    /**
     * Returns an open cursor over email data rows whose address is neither null nor empty, in the
     * provider's default order because no sort order is given. The caller must close it.
     */
    public static Cursor getEmailInviteCursor(Context context, String selection)
    {
        if (context != null && hasReadContactsPermission(context))
        {
            Cursor cursor = null;
            StringBuilder sb = new StringBuilder(ContactsContract.CommonDataKinds.Email.DATA);
            // With selection "display_name like 'A%'" the final clause becomes "data1 not null and
            // data1 != ''  and display_name like 'A%'".
            sb.append(" not null and ").append(ContactsContract.CommonDataKinds.Email.DATA).append(" != '' ");
            if (selection != null)
            {
                // AND binds tighter than OR in SQL, so a caller selection containing a top-level
                // OR must be wrapped in parentheses, or the non-empty filter applies only to its
                // first branch.
                sb.append(" and ").append(selection);
            }
            String[] projection = new String[]{BaseColumns._ID, ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.SORT_KEY_PRIMARY, ContactsContract.CommonDataKinds.Email.PHOTO_ID};
            try
            {
                cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, sb.toString(), null, null);
            } catch (Throwable e)
            {
                CMTracer.error("SystemContactsAccess", "getEmailInviteDataCursor error message:" + e.getMessage());
            }
            return cursor;
        }
        return null;
    }

    /**
     * Builds one Contact per phone data row, sorted by the primary sort key. A person with two
     * numbers therefore appears twice, each time with one number. contactId is not set on these
     * objects.
     */
    public static ArrayList getPhoneInviteList(Context context)
    {
        if (context != null && hasReadContactsPermission(context))
        {
            Cursor cursor = null;
            ArrayList<Contact> phoneInvites = new ArrayList<Contact>();
            // The SQL excludes null numbers; empty strings are dropped in the loop below instead.
            StringBuilder sb = new StringBuilder(ContactsContract.CommonDataKinds.Phone.DATA).append(" not null ");
            String[] projection = new String[]{BaseColumns._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.DATA,
                    ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY, ContactsContract.CommonDataKinds.Phone.PHOTO_ID};
            try
            {
                cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, sb.toString(), null, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC");
                if (cursor != null)
                {
                    while (cursor.moveToNext())
                    {
                        String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                        if (StringHelper.isEmpty(number))
                        {
                            continue;
                        }
                        Contact p = new Contact();
                        p.local = false;
                        p.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        p.sortKey = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY));
                        // The two leading arguments are 0 for every phone entry built by this
                        // method, so the label type of the number is not recorded.
                        p.numbers.add(new PhoneEntry(0, 0, number));
                        p.photoId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                        phoneInvites.add(p);
                    }
                }
            } catch (Throwable e)
            {
                CMTracer.error("SystemContactsAccess", "getPhoneInviteDataCursor error message:" + e.getMessage());
                // On an error the rows collected so far are returned rather than null, so a short
                // list does not prove the table was fully read.
                return phoneInvites;
            } finally
            {
                if (cursor != null && !cursor.isClosed())
                {
                    cursor.close();
                }
            }
            return phoneInvites;
        }
        return null;
    }

    /**
     * Gets the phone contacts, with the numbers of each contact grouped under its contact id.
     *
     * @param context The app context.
     * @return The list of contacts, one entry per contact id.
     */
    public static ArrayList getPhoneContactsGrouped(Context context)
    {
        if (context != null && hasReadContactsPermission(context))
        {
            Cursor cursor = null;
            ArrayList<Contact> phoneInvites = new ArrayList<Contact>();
            HashMap<Long, Contact> contacts = new HashMap<Long, Contact>();
            StringBuilder sb = new StringBuilder(ContactsContract.CommonDataKinds.Phone.DATA).append(" not null ");
            String[] projection = new String[]{
                    BaseColumns._ID,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.DATA,
                    ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_ID
            };
            try
            {
                cursor = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        projection,
                        sb.toString(),
                        null,
                        ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC"
                );
                if (cursor != null)
                {
                    while (cursor.moveToNext())
                    {
                        String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                        if (StringHelper.isEmpty(number))
                        {
                            continue;
                        }

                        long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                        // Grouping by contact id: rows (7, "555-1"), (7, "555-2"), (9, "555-3")
                        // become two Contacts, id 7 with two numbers and id 9 with one. List order
                        // follows each id's first row in sort-key order.
                        if (!contacts.containsKey(contactId))
                        {
                            Contact p = new Contact();
                            p.contactId = contactId;
                            p.local = false;
                            p.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            p.sortKey = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY));
                            p.numbers.add(new PhoneEntry(0, 0, number));
                            p.photoId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                            phoneInvites.add(p);
                            contacts.put(contactId, p);
                        } else
                        {
                            // Later rows for a known id add only their number; the name, sort key
                            // and photo come from the first row seen for that id.
                            Contact p = contacts.get(contactId);
                            p.numbers.add(new PhoneEntry(0, 0, number));
                        }
                    }
                }
            } catch (Throwable e)
            {
                CMTracer.error("SystemContactsAccess", "getPhoneInviteDataCursor error message:" + e.getMessage());

                return phoneInvites;
            } finally
            {
                if (cursor != null && !cursor.isClosed())
                {
                    cursor.close();
                }
            }
            return phoneInvites;
        }
        return null;
    }

    /**
     * Runs two passes that share keyMap: first phone numbers, then email addresses. Contacts found
     * by phone come first in sort-key order. Contacts that have only an email follow in the
     * provider's default email order. Null is returned only when the context is null or read
     * permission is missing.
     */
    public static ArrayList getInviteContacts(Context context)
    {
        if (context != null && hasReadContactsPermission(context))
        {
            Cursor cursor = null;
            ArrayList<Contact> inviteContacts = new ArrayList<Contact>();
            // Maps contact id to the object already in the result, so each contact appears once
            // across both passes.
            HashMap<Long, Contact> keyMap = new HashMap<Long, Contact>();
            try
            {
                StringBuilder sb = new StringBuilder(ContactsContract.CommonDataKinds.Phone.DATA).append(" not null ");
                String[] projection = new String[]{BaseColumns._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.DATA, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY, ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
                        ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP, ContactsContract.CommonDataKinds.Phone.TYPE
                };
                cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, sb.toString(),
                        null, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC");
                if (cursor != null)
                {
                    while (cursor.moveToNext())
                    {
                        String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                        int inGroup = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP));
                        // Rows from contacts outside any visible group are skipped, so hidden
                        // contacts never reach the invite list.
                        if (!StringHelper.isEmpty(phoneNumber) && inGroup != 0)
                        {
                            long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                            int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            if (!keyMap.containsKey(contactId))
                            {
                                Contact p = new Contact();
                                p.contactId = contactId;
                                p.local = false;
                                p.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                p.sortKey = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY));
                                // Unlike the other phone builders, this one keeps the provider's
                                // phone TYPE on each entry.
                                p.numbers.add(new PhoneEntry(0, type, phoneNumber));
                                p.photoId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                                inviteContacts.add(p);
                                keyMap.put(contactId, p);
                            } else
                            {
                                keyMap.get(contactId).numbers.add(new PhoneEntry(0, type, phoneNumber));
                            }
                        }
                    }
                }
            } catch (Throwable e)
            {
                CMTracer.error("SystemContactsAccess", "getPhoneInviteDataCursor error message:" + e.getMessage());
                // A failure in the phone pass returns the phone contacts gathered so far and skips
                // the email pass entirely.
                return inviteContacts;
            } finally
            {
                if (cursor != null && !cursor.isClosed())
                {
                    cursor.close();
                }
            }
            // The first cursor is already closed; resetting the variable keeps the second finally
            // block from acting on it if the email query throws before assigning.
            cursor = null;
            try
            {
                // No selection or sort order is given here, so the empty, unnamed and hidden rows
                // are filtered in the loop instead of by the provider.
                cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        new String[]{
                                BaseColumns._ID,
                                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                                ContactsContract.CommonDataKinds.Email.DATA,
                                ContactsContract.CommonDataKinds.Email.SORT_KEY_PRIMARY,
                                ContactsContract.CommonDataKinds.Email.PHOTO_ID,
                                ContactsContract.CommonDataKinds.Email.IN_VISIBLE_GROUP,
                        }, null, null, null);
                if (cursor != null)
                {
                    while (cursor.moveToNext())
                    {
                        String emailAddress = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                        int inGroup = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.IN_VISIBLE_GROUP));
                        // Email-only contacts also need a non-empty display name, a check the
                        // phone pass does not make.
                        if (!StringHelper.isEmpty(emailAddress) && !StringHelper.isEmpty(displayName) && inGroup != 0)
                        {
                            long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                            // A new id creates a ContactDetails, since only that type carries an
                            // emails list, marked with 1 as its first PhoneEntry argument where
                            // phones use 0.
                            if (!keyMap.containsKey(contactId))
                            {
                                ContactDetails d = new ContactDetails();
                                d.contactId = contactId;
                                d.local = false;
                                d.displayName = displayName;
                                d.sortKey = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.SORT_KEY_PRIMARY));
                                d.emails.add(new PhoneEntry(1, 0, emailAddress));
                                d.photoId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.PHOTO_ID));
                                inviteContacts.add(d);
                                keyMap.put(contactId, d);
                            } else
                            {
                                Contact d = keyMap.get(contactId);
                                // A contact first created by the phone pass is a plain Contact, so
                                // this check fails and its emails are not added; only contacts
                                // created in this email pass collect further addresses.
                                if (d instanceof ContactDetails)
                                {
                                    ((ContactDetails) d).emails.add(new PhoneEntry(1, 0, emailAddress));
                                }
                            }
                        }
                    }
                }
            } catch (final Throwable ex)
            {
                CMTracer.error("SystemContactsAccess", "getEmailInviteData error message:" + ex.getMessage());

                return inviteContacts;
            } finally
            {
                if (cursor != null && !cursor.isClosed())
                {
                    cursor.close();
                }
                // keyMap is only a lookup aid, so it is cleared on every exit path; the Contact
                // objects stay in inviteContacts.
                keyMap.clear();
            }
            return inviteContacts;
        }
        return null;
    }

    /**
     * Phone-number version of getEmailInviteCursor: non-null numbers, optional raw selection
     * joined with AND, sorted by the primary sort key. It does not exclude empty strings, and the
     * caller must close the cursor.
     */
    public static Cursor getPhoneInviteCursor(Context context, String selection)
    {
        if (context != null && hasReadContactsPermission(context))
        {
            Cursor cursor = null;
            StringBuilder sb = new StringBuilder(ContactsContract.CommonDataKinds.Phone.DATA);
            sb.append(" not null ");
            if (selection != null)
            {
                // As with the email cursor, a selection containing OR needs parentheses to keep
                // the non-null filter.
                sb.append(" and ").append(selection);
            }
            String[] projection = new String[]{BaseColumns._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.DATA, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY, ContactsContract.CommonDataKinds.Phone.PHOTO_ID};
            try
            {
                cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, sb.toString(), null, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC");
            } catch (Throwable e)
            {
                CMTracer.error("SystemContactsAccess", "getPhoneInviteDataCursor error message:" + e.getMessage());
            }
            return cursor;
        }
        return null;
    }

    /**
     * Collects the non-empty number strings of one contact. An empty list means the contact has no
     * numbers. Null means no permission, a null cursor or a failed query.
     */
    public static ArrayList getPhoneNumbersByContactId(Context context, long contactId)
    {
        if (context == null || !hasReadContactsPermission(context))
        {
            return null;
        }
        Cursor cursor = null;
        ArrayList<String> phones = null;
        try
        {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.DATA}, "contact_id = " + contactId, null, null);
            if (cursor != null)
            {
                phones = new ArrayList<String>();
                while (cursor.moveToNext())
                {
                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                    if (!StringHelper.isEmpty(number))
                    {
                        phones.add(number);
                    }
                }
            }
        } catch (Throwable e)
        {
            CMTracer.error("SystemContactsAccess", "getPhoneNumbersByContactId error message:" + e.getMessage());
            // The partly filled list is discarded, so on error callers see null, not a truncated
            // list.
            phones = null;
        } finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return phones;
    }

    /**
     * Like getPhoneNumbersByContactId but keeps each number's TYPE in a PhoneEntry. A null context
     * is not checked here before the permission test.
     */
    public static ArrayList getPhoneDataByContactId(Context context, long contactId)
    {
        if (hasReadContactsPermission(context))
        {
            Cursor cursor = null;
            ArrayList<PhoneEntry> phones = null;
            try
            {
                cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.DATA}, "contact_id = " + contactId, null, null);
                if (cursor != null)
                {
                    phones = new ArrayList<PhoneEntry>();
                    while (cursor.moveToNext())
                    {
                        // The entry is built before the empty check, and entries with an empty
                        // number are dropped rather than added.
                        PhoneEntry entry = new PhoneEntry();
                        entry.index = 0;
                        entry.labelType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        entry.number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                        if (!StringHelper.isEmpty(entry.number))
                        {
                            phones.add(entry);
                        }
                    }
                }
            } catch (Throwable e)
            {
                CMTracer.error("SystemContactsAccess", "getPhoneNumbersContactsDataByContactId error message:" + e.getMessage());
                return null;
            } finally
            {
                if (cursor != null && !cursor.isClosed())
                {
                    cursor.close();
                }
            }
            return phones;
        }
        return null;
    }

    /**
     * Returns the photo id of one aggregate contact. A missing permission, no matching row, no
     * photo and a failed query all return 0.
     */
    public static long getPhotoIdByContactId(Context context, long contactId)
    {
        if (hasReadContactsPermission(context))
        {
            Cursor cursor = null;
            String[] projection = new String[]{ContactsContract.Contacts.PHOTO_ID};
            String selection = BaseColumns._ID + " = " + contactId;
            long photoId = 0;
            try
            {
                cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, selection, null, null);
                if (cursor != null && cursor.moveToFirst())
                {
                    photoId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
                }
            } catch (Throwable e)
            {
                CMTracer.error("SystemContactsAccess", "getPhotoIdByContactId error message:" + e.getMessage());
                return 0;
            } finally
            {
                if (cursor != null && !cursor.isClosed())
                {
                    cursor.close();
                }
            }
            return photoId;
        }
        return 0;
    }

    /**
     * Looks up one aggregate contact by id and returns a Contact marked not local. If no row
     * matches, the object still comes back with only local set, so a non-null result does not
     * prove the contact exists. Null is returned on a query error or a missing permission.
     */
    public static Contact getSimpleContactById(Context context, long contactId)
    {
        if (context != null && hasReadContactsPermission(context))
        {
            Contact contact = new Contact();
            contact.local = false;
            Cursor cursor = null;
            String[] projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID};
            try
            {
                cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, BaseColumns._ID + " = " + contactId, null, null);
                // Must run before the finally block closes the cursor, since the fields are read
                // from it here.
                fillContactFromCursor(contact, cursor);
            } catch (Throwable e)
            {
                CMTracer.error("SystemContactsAccess", "getSimpleContactByContactId query error! message:" + e.getMessage());
                return null;
            } finally
            {
                if (cursor != null && !cursor.isClosed())
                {
                    cursor.close();
                }
            }
            return contact;
        }
        return null;
    }

    /**
     * Copies display name, id and photo id from the first row of a cursor that must contain the
     * DISPLAY_NAME, _ID and PHOTO_ID columns; a missing column would make getColumnIndex return -1
     * and the read fail. Any later rows are ignored.
     */
    public static void fillContactFromCursor(Contact contact, Cursor cursor)
    {
        // A null contact, a null cursor or an empty result leaves the contact unchanged.
        // moveToFirst also moves the cursor, so a caller reading it afterwards starts from the
        // first row.
        if (contact == null || cursor == null || !cursor.moveToFirst())
        {
            return;
        }
        contact.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        contact.contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        contact.photoId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
    }
}
