package ws.cysano.im.ui.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.data.PhoneRecord;
import app.db2.DatabaseManager;
import app.db2.NoteTable;

import ws.cysano.im.ui.login_registe.Accounts;

/** A note written on the note screen is kept encrypted, listed decrypted, and a second save updates it. */
@RunWith(RobolectricTestRunner.class)
public class NewNoteTest {

    @Test
    public void aNoteIsStoredEncryptedAndListedAsWritten() {
        Accounts.setUpMain("main1234");
        NewNoteActivity screen = Robolectric.buildActivity(NewNoteActivity.class).setup().get();
        screen.editText.setText("buy milk and bread");
        screen.saveNote();
        screen.editText.setText("buy milk, bread and eggs");
        screen.saveNote();

        List<PhoneRecord> notes = NoteTable.getNoteList2(screen);
        assertEquals(1, notes.size());
        assertEquals("buy milk, bread and eggs", notes.get(0).areaCode);
        Cursor c = DatabaseManager.getInstance(screen).getReadableDatabase().rawQuery("select content from note", null);
        c.moveToFirst();
        assertFalse(c.getString(0).contains("milk"));
        c.close();
    }
}
