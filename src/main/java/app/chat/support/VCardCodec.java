/*
 * Converts a contact to and from vCard 3.0 text kept in an encrypted file. Export builds the card
 * in a StringBuffer through the append methods in a fixed order: photo, name, birthday, phones,
 * emails. It then encrypts the bytes with LocalCrypto keyed by the given authority id and writes
 * them to the path MediaPathBuilder provides. Import decrypts a file with the current user's id
 * and reads it line by line, routing each line by its prefix to a parse method that fills a new
 * ContactDetails. fillDisplayName then supplies a name if none was read. The parse methods map the
 * label codes written by the append methods back to numbers.
 */
package app.chat.support;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;

import app.storage.MediaPathBuilder;
import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.util.CMTracer;
import app.contact.Contact;
import app.contact.ContactDetails;
import app.contact.ContactName;
import app.contact.PhoneEntry;

public class VCardCodec {
    public String lineEnd = "\r\r\n";
    public boolean ready = false;

    /**
     * Set by parseLine from an IMAGE line during import; the photo is kept here, not in the
     * ContactDetails.
     */
    public byte[] photoBytes = null;
    public byte[] rawData = null;
    public StringBuffer buffer = new StringBuffer();

    /**
     * Writes one BDAY line for each event with labelType 3 and a non-empty number; other events
     * are skipped.
     */
    public final void appendBirthday(ContactDetails details, StringBuffer vcard) {
        Iterator iterator = details.events.iterator();
        for (; ; ) {
            if (!iterator.hasNext()) {
                return;
            }

            PhoneEntry entry = (PhoneEntry) iterator.next();
            if ((entry.labelType == 3) && (!"".equals(entry.number))) {
                vcard.append("BDAY;");
                vcard.append("value=date:");
                vcard.append(entry.number);
                vcard.append(this.lineEnd);
            }
        }
    }

    /**
     * Writes one EMAIL line per entry with a positive labelType: 1 is home, 2 is work, and 3 or
     * any other positive value is written as other. Entries at 0 or below are left out.
     */
    public final void appendEmails(ContactDetails details, StringBuffer vcard) {
        Iterator iterator = details.emails.iterator();
        for (; ; ) {
            if (!iterator.hasNext()) {
                return;
            }

            PhoneEntry entry = (PhoneEntry) iterator.next();
            if (entry.labelType > 0) {
                vcard.append("EMAIL;");
                switch (entry.labelType) {
                    default:
                        vcard.append("TYPE=other:");
                        break;
                    case 1:
                        vcard.append("TYPE=home:");
                        break;
                    case 2:
                        vcard.append("TYPE=work:");
                        break;
                    case 3:
                        vcard.append("TYPE=other:");
                        break;
                }
                vcard.append(entry.number);
                vcard.append(this.lineEnd);
            }
        }
    }

    /**
     * Base64 flag 0 (DEFAULT) breaks the output into lines. Those breaks are removed because
     * import reads the card one line at a time and would cut the photo apart.
     */
    public final void appendPhoto(ContactDetails details, StringBuffer vcard, Context context) {
        byte[] arrayOfByte = details.getPhotoBytes(context);
        if (arrayOfByte != null) {
            vcard.append("IMAGE:");
            vcard.append(Base64.encodeToString(arrayOfByte, 0).replaceAll("\n", ""));
            vcard.append(this.lineEnd);
        }
    }

    /**
     * Writes N with the five name parts separated and ended by semicolons, FN as the parts joined
     * with spaces, and NICKNAME as the display name. An empty given name is replaced by the
     * display name in both N and FN.
     */
    public final void appendName(ContactDetails details, StringBuffer vcard) {
        ContactName contactName = details.name;

        vcard.append("N:");
        String familyName = contactName.familyName;

        String givenName;
        if ("".equals(contactName.givenName)) {
            givenName = details.displayName;
        } else {
            givenName = contactName.givenName;
        }
        String middleName = contactName.middleName;
        String prefix = contactName.prefix;
        String suffix = contactName.suffix;
        vcard.append(familyName);
        vcard.append(";");
        vcard.append(givenName);
        vcard.append(";");
        vcard.append(middleName);
        vcard.append(";");
        vcard.append(prefix);
        vcard.append(";");
        vcard.append(suffix);
        vcard.append(";");
        vcard.append(this.lineEnd);
        vcard.append("FN:");
        vcard.append(prefix);
        vcard.append(" ");
        vcard.append(givenName);
        vcard.append(" ");
        vcard.append(middleName);
        vcard.append(" ");
        vcard.append(familyName);
        vcard.append(" ");
        vcard.append(suffix);
        vcard.append(" ");
        vcard.append(this.lineEnd);
        vcard.append("NICKNAME:");
        vcard.append(details.displayName);
        vcard.append(this.lineEnd);
    }

    /**
     * Writes a TEL line for each entry with labelType 0 or above.
     */
    public final void appendPhones(ContactDetails details, StringBuffer vcard) {

        Iterator iterator = details.numbers.iterator();
        for (; ; ) {
            if (!iterator.hasNext()) {
                return;
            }
            PhoneEntry entry = (PhoneEntry) iterator.next();
            if (entry.labelType < 0) {
                continue;
            }
            vcard.append("TEL;");
            // The listed labels get only "TEL;" before the number, with no colon. On import,
            // parsePhone then finds no type, reads them back as 7 and takes everything after
            // "TEL;" as the number. Label 0 and unlisted labels also come back as 7.
            switch (entry.labelType) {
                // these types are written without a TYPE parameter
                case 8:
                case 9:
                case 11:
                case 14:
                case 19:
                case 20:
                    break;
                default:
                    vcard.append("TYPE=other,VOICE:");
                    break;
                case 1:
                    vcard.append("TYPE=home,VOICE:");
                    break;
                case 2:
                    vcard.append("TYPE=mobile:");
                    break;
                case 3:
                    vcard.append("TYPE=work,VOICE:");
                    break;
                case 4:
                    vcard.append("TYPE=work fax:");
                    break;
                case 5:
                    vcard.append("TYPE=home fax:");
                    break;
                case 6:
                    vcard.append("TYPE=pager:");
                    break;
                case 7:
                    vcard.append("TYPE=other,VOICE:");
                    break;
                case 10:
                    vcard.append("TYPE=main:");
                    break;
            }
            vcard.append(entry.number);
            vcard.append(this.lineEnd);
        }

    }

    /**
     * Fills displayName only when it is null or blank, by joining family, middle and given name
     * with no separator, so parts "F", "M", "G" give "FMG".
     */
    public final void fillDisplayName(ContactDetails details) {
        String str = details.displayName;
        if ((str != null) && (!"".equals(str.trim()))) {
            return;
        }
        details.displayName = details.name.familyName + details.name.middleName + details.name.givenName;
    }

    public final void parseBirthday(String line, ContactDetails details) {
        // Drops the 16 characters of "BDAY;value=date:" and keeps the rest as the date text.
        String str = line.substring("BDAY;".length() + "value=date:".length(), line.length());

        // Tagged index 5 with labelType 3, the label appendBirthday selects, and added to
        // allItems.
        PhoneEntry entry = new PhoneEntry();
        entry.index = 5;
        entry.labelType = 3;
        entry.number = str;

        details.allItems.add(entry);
    }

    public final void parseEmail(String line, ContactDetails details) {
        String str = line.substring("EMAIL;".length(), line.length());

        int i = str.indexOf(":");
        // typeText holds the TYPE text including its colon. Any other text leaves labelType as
        // PhoneEntry sets it.
        String typeText = str.substring(0, i + 1);

        PhoneEntry entry = new PhoneEntry();
        entry.index = 1;
        if ("TYPE=home:".equals(typeText)) {
            entry.labelType = 1;

        } else if ("TYPE=work:".equals(typeText)) {
            entry.labelType = 2;

        } else if ("TYPE=other:".equals(typeText)) {
            entry.labelType = 3;
        }

        // For "EMAIL;TYPE=work:xyz", str is "TYPE=work:xyz" and the colon is at 9, so typeText
        // "TYPE=work:" gives labelType 2. The number is line.substring(9 + 1 + 6) = "xyz".
        entry.number = line.substring(i + 1 + "EMAIL;".length(), line.length());

        details.allItems.add(entry);
    }

    /**
     * Each test is a prefix check, and the first matching prefix wins; any other line, such as
     * BEGIN, VERSION, FN or END, is ignored. "N:" cannot catch NICKNAME lines, because those do
     * not start with it.
     */
    public final void parseLine(String line, ContactDetails details, Context context) {

        if (line.indexOf("IMAGE:") == 0 && line.contains("IMAGE:")) {
            this.photoBytes = Base64.decode(line.substring(5, line.length()), 0);
            return;
        }
        if (line.indexOf("N:") == 0 && line.contains("N:")) {
            parseName(line, details);
            return;
        }
        if (line.indexOf("NICKNAME:") == 0 && line.contains("NICKNAME:")) {
            parseNickname(line, details);
            return;
        }
        if (line.indexOf("BDAY;") == 0 && line.contains("BDAY;")) {
            parseBirthday(line, details);
            return;
        }
        if (line.indexOf("TEL;") == 0 && line.contains("TEL;")) {
            parsePhone(line, details);
            return;
        }
        if (line.indexOf("EMAIL;") == 0 && line.contains("EMAIL;")) {
            parseEmail(line, details);
        }

    }

    public final void parseName(String line, ContactDetails details) {
        String str = line.substring("N:".length(), line.length());
        // Padding each semicolon with a space keeps empty fields from being dropped by split.
        // "F;;G;;" becomes "F ; ;G ; ;" and splits into five parts instead of three, and trim
        // removes the padding. Parts past the fifth are ignored.
        String[] arrayOfString = str.replaceAll(";", " ;").split(";");

        for (int i = 0; ; ++i) {
            if (i >= arrayOfString.length) {
                return;
            }
            if (i == 0) {
                details.name.familyName = arrayOfString[0].trim();
            } else if (i == 1) {
                details.name.givenName = arrayOfString[1].trim();
            } else if (i == 2) {
                details.name.middleName = arrayOfString[2].trim();
            } else if (i == 3) {
                details.name.prefix = arrayOfString[3].trim();
            } else if (i == 4) {
                details.name.suffix = arrayOfString[4].trim();
            }
        }
    }

    /**
     * Takes the text after "NICKNAME:" as displayName; fillDisplayName keeps it unless it is
     * blank.
     */
    public final void parseNickname(String line, ContactDetails details) {
        details.displayName = line.substring("NICKNAME:".length(), line.length());
    }

    public final void parsePhone(String line, ContactDetails details) {
        String str1 = line.substring("TEL;".length(), line.length());
        int i = str1.indexOf(":");
        String typeText = str1.substring(0, i + 1);

        PhoneEntry entry = new PhoneEntry();

        entry.index = 0;
        if ("TYPE=mobile:".equals(typeText)) {
            entry.labelType = 2;

        } else if ("TYPE=home,VOICE:".equals(typeText)) {
            entry.labelType = 1;

        } else if ("TYPE=work,VOICE:".equals(typeText)) {
            entry.labelType = 3;

        } else if ("TYPE=home fax:".equals(typeText)) {
            entry.labelType = 5;

        } else if ("TYPE=work fax:".equals(typeText)) {
            entry.labelType = 4;

        } else if ("TYPE=other,VOICE:".equals(typeText)) {
            entry.labelType = 7;

        } else if ("TYPE=main:".equals(typeText)) {
            entry.labelType = 10;

        } else if ("TYPE=pager:".equals(typeText)) {
            entry.labelType = 6;
            // default
        } else {
            entry.labelType = 7;
        }

        // For "TEL;TYPE=mobile:123", the colon is at 11 in str1, and typeText "TYPE=mobile:" sets
        // labelType 2. The number is line.substring(11 + 1 + 4) = "123".
        entry.number = line.substring(i + 1 + "TEL;".length(), line.length());

        details.allItems.add(entry);
    }

    public final void reserved() {
    }

    public String exportVCard(Contact contact, Context context, int authorityId) throws IOException {
        StringBuffer vcard = new StringBuffer();
        vcard.append("BEGIN:VCARD");
        vcard.append(this.lineEnd);
        vcard.append("VERSION:3.0");
        vcard.append(this.lineEnd);

        // Loads the contact's stored details; the append calls below read its name, events,
        // numbers, emails and photo from it.
        ContactDetails details = new ContactDetails(contact.contactId, contact.local, context);

        appendPhoto(details, vcard, context);
        appendName(details, vcard);
        appendBirthday(details, vcard);
        appendPhones(details, vcard);
        appendEmails(details, vcard);
        appendReserved(details, vcard);
        reserved();
        vcard.append("END:VCARD");

        MediaPathBuilder mediaPathBuilder = new MediaPathBuilder();
        mediaPathBuilder.initDocPath();
        String imageDestPath = mediaPathBuilder.docPath;

        // Opening the stream creates or replaces the file at docPath; the finally closes it even
        // if encryption or the write throws.
        FileOutputStream fout = new FileOutputStream(imageDestPath);
        try {
            // getBytes uses the platform default charset, which on Android is UTF-8, matching the
            // UTF-8 reader in importVCard.
            byte[] enc = vcard.toString().getBytes();
            // Encrypted with the given authorityId, while importVCard decrypts with the current
            // user's id rather than a passed-in one.
            enc = new LocalCrypto().encryptBytesWithIndex(enc, authorityId);
            fout.write(enc);
            fout.flush();
        } finally {
            fout.close();
        }

        return imageDestPath;
    }

    public final void appendReserved(ContactDetails details, StringBuffer vcard) {
    }

    public ContactDetails importVCard(String sourcePath, Context context) throws IOException {
        // Returns null when decryption gives null; errors while reading the file are thrown to the
        // caller.
        int authorityId = AppSession.getInstance().getCurrentUserId();

        // read and decrypt
        byte[] fileBytes = readFileBytes(sourcePath);
        fileBytes = new LocalCrypto().decryptBytesWithIndex(fileBytes, authorityId);
        if (null == fileBytes) {
            CMTracer.info("Vcard decrypt Failed", "Img Decrypt Null  authorityId = " + authorityId);
            return null;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(fileBytes), "UTF-8"));

        // parse to ContactDetails
        ContactDetails details = new ContactDetails();

        while (true) {
            String line = reader.readLine();
            if (line == null)
                break;

            parseLine(line, details, context);
        }

        // Runs after all lines, so a NICKNAME line anywhere in the card takes precedence over the
        // joined name parts.
        fillDisplayName(details);

        reader.close();
        return details;
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks; the input stream is closed even when a
     * read fails.
     */
    public final byte[] readFileBytes(String sourcePath) throws IOException {
        BufferedInputStream fin = new BufferedInputStream(new FileInputStream(sourcePath));

        ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);

        int readed = 0;
        byte[] bytes = new byte[1024];
        try {
            while ((readed = fin.read(bytes)) != -1) {
                bout.write(bytes, 0, readed);
            }
        } finally {
            fin.close();
        }

        return bout.toByteArray();
    }
}
