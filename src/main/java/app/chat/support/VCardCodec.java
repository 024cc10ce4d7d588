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

/**
 * Writes a contact as an encrypted vCard 3.0 file and reads such files back. Parsing recognises
 * only the exact prefixes and TYPE spellings this class writes.
 */
public class VCardCodec {
    /**
     * readLine splits "\r\r\n" into the line plus an empty line. parseLine ignores that empty
     * line, as it matches no prefix.
     */
    public String lineEnd = "\r\r\n";
    public boolean ready = false;

    /**
     * Set from an IMAGE line during import. It is kept here, not on ContactDetails.
     */
    public byte[] photoBytes = null;
    public byte[] rawData = null;
    public StringBuffer buffer = new StringBuffer();

    /**
     * Only events with labelType 3 and a non-empty value become BDAY lines. parseBirthday reads
     * them back as labelType 3, index 5.
     */
    public final void appendBirthday(ContactDetails paramContactDetails, StringBuffer paramStringBuffer) {
        Iterator localIterator = paramContactDetails.events.iterator();
        for (; ; ) {
            if (!localIterator.hasNext()) {
                return;
            }

            PhoneEntry localPhoneEntry = (PhoneEntry) localIterator.next();
            if ((localPhoneEntry.labelType == 3) && (!"".equals(localPhoneEntry.number))) {
                paramStringBuffer.append("BDAY;");
                paramStringBuffer.append("value=date:");
                paramStringBuffer.append(localPhoneEntry.number);
                paramStringBuffer.append(this.lineEnd);
            }
        }
    }

    public final void appendEmails(ContactDetails paramContactDetails, StringBuffer paramStringBuffer) {
        Iterator localIterator = paramContactDetails.emails.iterator();
        for (; ; ) {
            if (!localIterator.hasNext()) {
                return;
            }

            PhoneEntry localPhoneEntry = (PhoneEntry) localIterator.next();
            // Entries with labelType 0 or below are skipped. Unknown positive types are written as
            // other.
            if (localPhoneEntry.labelType > 0) {
                paramStringBuffer.append("EMAIL;");
                switch (localPhoneEntry.labelType) {
                    default:
                        paramStringBuffer.append("TYPE=other:");
                        break;
                    case 1:
                        paramStringBuffer.append("TYPE=home:");
                        break;
                    case 2:
                        paramStringBuffer.append("TYPE=work:");
                        break;
                    case 3:
                        paramStringBuffer.append("TYPE=other:");
                        break;
                }
                paramStringBuffer.append(localPhoneEntry.number);
                paramStringBuffer.append(this.lineEnd);
            }
        }
    }

    public final void appendPhoto(ContactDetails paramContactDetails, StringBuffer paramStringBuffer, Context paramContext) {
        byte[] arrayOfByte = paramContactDetails.getPhotoBytes(paramContext);
        if (arrayOfByte != null) {
            paramStringBuffer.append("IMAGE:");
            // Flag 0 is Base64.DEFAULT, which wraps output with newlines. They are removed so the
            // photo stays on one line for the line-based import.
            paramStringBuffer.append(Base64.encodeToString(arrayOfByte, 0).replaceAll("\n", ""));
            paramStringBuffer.append(this.lineEnd);
        }
    }

    /**
     * N is written as family;given;middle;prefix;suffix; and FN as prefix given middle family
     * suffix. An empty given name is replaced by the nickname in both.
     */
    public final void appendName(ContactDetails paramContactDetails, StringBuffer paramStringBuffer) {
        ContactName localContactName = paramContactDetails.name;

        paramStringBuffer.append("N:");
        String familyName = localContactName.familyName;

        String givenName;
        if ("".equals(localContactName.givenName)) {
            givenName = paramContactDetails.displayName;
        } else {
            givenName = localContactName.givenName;
        }
        String middleName = localContactName.middleName;
        String prefix = localContactName.prefix;
        String suffix = localContactName.suffix;
        paramStringBuffer.append(familyName);
        paramStringBuffer.append(";");
        paramStringBuffer.append(givenName);
        paramStringBuffer.append(";");
        paramStringBuffer.append(middleName);
        paramStringBuffer.append(";");
        paramStringBuffer.append(prefix);
        paramStringBuffer.append(";");
        paramStringBuffer.append(suffix);
        paramStringBuffer.append(";");
        paramStringBuffer.append(this.lineEnd);
        paramStringBuffer.append("FN:");
        paramStringBuffer.append(prefix);
        paramStringBuffer.append(" ");
        paramStringBuffer.append(givenName);
        paramStringBuffer.append(" ");
        paramStringBuffer.append(middleName);
        paramStringBuffer.append(" ");
        paramStringBuffer.append(familyName);
        paramStringBuffer.append(" ");
        paramStringBuffer.append(suffix);
        paramStringBuffer.append(" ");
        paramStringBuffer.append(this.lineEnd);
        paramStringBuffer.append("NICKNAME:");
        paramStringBuffer.append(paramContactDetails.displayName);
        paramStringBuffer.append(this.lineEnd);
    }

    public final void appendPhones(ContactDetails paramContactDetails, StringBuffer paramStringBuffer) {

        Iterator localIterator = paramContactDetails.numbers.iterator();
        for (; ; ) {
            if (!localIterator.hasNext()) {
                return;
            }
            PhoneEntry localPhoneEntry = (PhoneEntry) localIterator.next();
            // Negative types are skipped. Type 0 falls to the default other,VOICE.
            if (localPhoneEntry.labelType < 0) {
                continue;
            }
            paramStringBuffer.append("TEL;");
            switch (localPhoneEntry.labelType) {
                // these types are written without a TYPE parameter
                case 8:
                case 9:
                case 11:
                case 14:
                case 19:
                case 20:
                    break;
                default:
                    paramStringBuffer.append("TYPE=other,VOICE:");
                    break;
                case 1:
                    paramStringBuffer.append("TYPE=home,VOICE:");
                    break;
                case 2:
                    paramStringBuffer.append("TYPE=mobile:");
                    break;
                case 3:
                    paramStringBuffer.append("TYPE=work,VOICE:");
                    break;
                case 4:
                    paramStringBuffer.append("TYPE=work fax:");
                    break;
                case 5:
                    paramStringBuffer.append("TYPE=home fax:");
                    break;
                case 6:
                    paramStringBuffer.append("TYPE=pager:");
                    break;
                case 7:
                    paramStringBuffer.append("TYPE=other,VOICE:");
                    break;
                case 10:
                    paramStringBuffer.append("TYPE=main:");
                    break;
            }
            paramStringBuffer.append(localPhoneEntry.number);
            paramStringBuffer.append(this.lineEnd);
        }

    }

    /**
     * Fills the nickname only when it is null or blank, joining family, middle and given names
     * without separators. For example, "Doe", "" and "Jane" give "DoeJane".
     */
    public final void fillDisplayName(ContactDetails paramContactDetails) {
        String str = paramContactDetails.displayName;
        if ((str != null) && (!"".equals(str.trim()))) {
            return;
        }
        paramContactDetails.displayName = paramContactDetails.name.familyName + paramContactDetails.name.middleName + paramContactDetails.name.givenName;
    }

    public final void parseBirthday(String paramString, ContactDetails paramContactDetails) {
        // Skips 5 + 11 = 16 characters, so the line must carry the exact prefix appendBirthday
        // writes.
        String str = paramString.substring("BDAY;".length() + "value=date:".length(), paramString.length());

        PhoneEntry localPhoneEntry = new PhoneEntry();
        localPhoneEntry.index = 5;
        localPhoneEntry.labelType = 3;
        localPhoneEntry.number = str;

        paramContactDetails.allItems.add(localPhoneEntry);
    }

    public final void parseEmail(String paramString, ContactDetails paramContactDetails) {
        String str = paramString.substring("EMAIL;".length(), paramString.length());

        int i = str.indexOf(":");
        // typeText holds the TYPE text including its colon. Any other text leaves labelType as
        // PhoneEntry sets it.
        String typeText = str.substring(0, i + 1);

        PhoneEntry localPhoneEntry = new PhoneEntry();
        localPhoneEntry.index = 1;
        if ("TYPE=home:".equals(typeText)) {
            localPhoneEntry.labelType = 1;

        } else if ("TYPE=work:".equals(typeText)) {
            localPhoneEntry.labelType = 2;

        } else if ("TYPE=other:".equals(typeText)) {
            localPhoneEntry.labelType = 3;
        }

        // i indexes into str, so the prefix length is added back. For "EMAIL;TYPE=home:x@y", 9 + 1
        // + 6 = 16 gives "x@y".
        localPhoneEntry.number = paramString.substring(i + 1 + "EMAIL;".length(), paramString.length());

        paramContactDetails.allItems.add(localPhoneEntry);
    }

    public final void parseLine(String paramString, ContactDetails paramContactDetails, Context paramContext) {

        // Lines matching none of these prefixes are ignored, for example BEGIN, VERSION, FN, END
        // and empty lines.
        if (paramString.indexOf("IMAGE:") == 0 && paramString.contains("IMAGE:")) {
            this.photoBytes = Base64.decode(paramString.substring(5, paramString.length()), 0);
            return;
        }
        if (paramString.indexOf("N:") == 0 && paramString.contains("N:")) {
            parseName(paramString, paramContactDetails);
            return;
        }
        if (paramString.indexOf("NICKNAME:") == 0 && paramString.contains("NICKNAME:")) {
            parseNickname(paramString, paramContactDetails);
            return;
        }
        if (paramString.indexOf("BDAY;") == 0 && paramString.contains("BDAY;")) {
            parseBirthday(paramString, paramContactDetails);
            return;
        }
        if (paramString.indexOf("TEL;") == 0 && paramString.contains("TEL;")) {
            parsePhone(paramString, paramContactDetails);
            return;
        }
        if (paramString.indexOf("EMAIL;") == 0 && paramString.contains("EMAIL;")) {
            parseEmail(paramString, paramContactDetails);
        }

    }

    public final void parseName(String paramString, ContactDetails paramContactDetails) {
        String str = paramString.substring("N:".length(), paramString.length());
        // Padding each ';' keeps empty fields, since split drops trailing empty strings.
        // "Doe;Jane;;;;" becomes five parts, the last three trimming to "". Parts after the fifth
        // are ignored.
        String[] arrayOfString = str.replaceAll(";", " ;").split(";");

        for (int i = 0; ; ++i) {
            if (i >= arrayOfString.length) {
                return;
            }
            if (i == 0) {
                paramContactDetails.name.familyName = arrayOfString[0].trim();
            } else if (i == 1) {
                paramContactDetails.name.givenName = arrayOfString[1].trim();
            } else if (i == 2) {
                paramContactDetails.name.middleName = arrayOfString[2].trim();
            } else if (i == 3) {
                paramContactDetails.name.prefix = arrayOfString[3].trim();
            } else if (i == 4) {
                paramContactDetails.name.suffix = arrayOfString[4].trim();
            }
        }
    }

    public final void parseNickname(String paramString, ContactDetails paramContactDetails) {
        paramContactDetails.displayName = paramString.substring("NICKNAME:".length(), paramString.length());
    }

    /**
     * This mirrors appendPhones. Types written without TYPE, and any unknown text, become 7.
     */
    public final void parsePhone(String paramString, ContactDetails paramContactDetails) {
        String str1 = paramString.substring("TEL;".length(), paramString.length());
        int i = str1.indexOf(":");
        String typeText = str1.substring(0, i + 1);

        PhoneEntry localPhoneEntry = new PhoneEntry();

        localPhoneEntry.index = 0;
        if ("TYPE=mobile:".equals(typeText)) {
            localPhoneEntry.labelType = 2;

        } else if ("TYPE=home,VOICE:".equals(typeText)) {
            localPhoneEntry.labelType = 1;

        } else if ("TYPE=work,VOICE:".equals(typeText)) {
            localPhoneEntry.labelType = 3;

        } else if ("TYPE=home fax:".equals(typeText)) {
            localPhoneEntry.labelType = 5;

        } else if ("TYPE=work fax:".equals(typeText)) {
            localPhoneEntry.labelType = 4;

        } else if ("TYPE=other,VOICE:".equals(typeText)) {
            localPhoneEntry.labelType = 7;

        } else if ("TYPE=main:".equals(typeText)) {
            localPhoneEntry.labelType = 10;

        } else if ("TYPE=pager:".equals(typeText)) {
            localPhoneEntry.labelType = 6;
            // default
        } else {
            localPhoneEntry.labelType = 7;
        }

        // As in parseEmail, the "TEL;" length is added back because i indexes into str1.
        localPhoneEntry.number = paramString.substring(i + 1 + "TEL;".length(), paramString.length());

        paramContactDetails.allItems.add(localPhoneEntry);
    }

    public final void reserved() {
    }

    /**
     * Overwrites the file at MediaPathBuilder's doc path with the vCard encrypted under
     * authorityId, then returns that path. getBytes uses the platform default charset, which on
     * Android is UTF-8, matching the decoding in importVCard.
     */
    public String exportVCard(Contact paramContact, Context paramContext, int authorityId) throws IOException {
        StringBuffer localStringBuffer = new StringBuffer();
        localStringBuffer.append("BEGIN:VCARD");
        localStringBuffer.append(this.lineEnd);
        localStringBuffer.append("VERSION:3.0");
        localStringBuffer.append(this.lineEnd);

        ContactDetails details = new ContactDetails(paramContact.contactId, paramContact.local, paramContext);

        appendPhoto(details, localStringBuffer, paramContext);
        appendName(details, localStringBuffer);
        appendBirthday(details, localStringBuffer);
        appendPhones(details, localStringBuffer);
        appendEmails(details, localStringBuffer);
        // These hooks do nothing.
        appendReserved(details, localStringBuffer);
        reserved();
        localStringBuffer.append("END:VCARD");

        MediaPathBuilder mediaPathBuilder = new MediaPathBuilder();
        mediaPathBuilder.initDocPath();
        String imageDestPath = mediaPathBuilder.docPath;

        FileOutputStream fout = new FileOutputStream(imageDestPath);
        try {
            byte[] enc = localStringBuffer.toString().getBytes();
            enc = new LocalCrypto().encryptBytesWithIndex(enc, authorityId);
            fout.write(enc);
            fout.flush();
        } finally {
            fout.close();
        }

        return imageDestPath;
    }

    public final void appendReserved(ContactDetails details, StringBuffer paramStringBuffer) {
    }

    /**
     * Decrypts with the current user's id. Returns null when decryption gives null.
     */
    public ContactDetails importVCard(String sourcePath, Context context) throws IOException {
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

        // This runs after all lines, so a NICKNAME line takes precedence over the built name.
        fillDisplayName(details);

        reader.close();
        return details;
    }

    /**
     * Reads the whole file into memory in 1 KB chunks.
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
