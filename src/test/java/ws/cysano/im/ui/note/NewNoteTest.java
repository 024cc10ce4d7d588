package ws.cysano.im.ui.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.data.PhoneRecord;
import app.db2.DatabaseManager;

import ws.cysano.im.R;
import ws.cysano.im.ui.vault.Vault;

/** Notes from the vault: two are written and listed, one is edited; they are kept encrypted. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ws.cysano.im.ui.note") // a sandbox of its own: the app's singletons start afresh
public class NewNoteTest {

    @Test
    public void twoNotesAreWrittenListedAndOneIsEdited() throws Exception {
        NoteActivity notes = Vault.open(R.id.vaultNotes);
        for (String text : new String[] {"buy milk and bread", "call the plumber"}) {
            notes.findViewById(R.id.add_note_layout).performClick();
            write(notes, Vault.next(notes), text);
        }
        assertEquals(2, notes.noteAdapter.getCount());

        int row = ((PhoneRecord) notes.noteAdapter.getItem(0)).areaCode.equals("call the plumber") ? 0 : 1;
        notes.noteListView.performItemClick(notes.noteListView.getChildAt(row), row, row);
        write(notes, Vault.next(notes), "call the plumber at nine");
        assertEquals(2, notes.noteAdapter.getCount());
        assertEquals("call the plumber at nine", ((PhoneRecord) notes.noteAdapter.getItem(row)).areaCode);

        Cursor c = DatabaseManager.getInstance(notes).getReadableDatabase().rawQuery("select content from note", null);
        while (c.moveToNext()) assertFalse(c.getString(0).contains("plumber"));
        c.close();
    }

    @Test
    @Config(instrumentedPackages = "app.locale") // a sandbox of its own, apart from the other case's
    public void anEditIsKeptWhenTheNextNoteIsShown() throws Exception {
        NoteActivity notes = Vault.open(R.id.vaultNotes);
        for (String text : new String[] {"buy milk and bread", "call the plumber"}) {
            notes.findViewById(R.id.add_note_layout).performClick();
            write(notes, Vault.next(notes), text);
        }
        notes.noteListView.performItemClick(notes.noteListView.getChildAt(0), 0, 0);
        NewNoteActivity note = Vault.next(notes);
        String edit = note.editText.getText() + " today";
        note.editText.setText(edit);
        boolean first = note.nextButton.isEnabled(); // the other note lies after this one or before it
        note.findViewById(first ? R.id.new_note_button_next : R.id.new_note_button_prev).performClick();
        note.findViewById(first ? R.id.new_note_button_prev : R.id.new_note_button_next).performClick();
        assertEquals(edit, note.editText.getText().toString());
    }

    private static void write(NoteActivity notes, NewNoteActivity note, String text) throws Exception {
        note.editText.setText(text);
        note.findViewById(R.id.new_note_btn_back).performClick();
        Vault.back(notes, note);
    }
}
