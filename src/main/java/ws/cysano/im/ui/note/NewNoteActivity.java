/*
 * Shows one note for viewing, creating or editing, with previous/next paging through the note list
 * that NoteTable returned when the screen opened, and with sharing and deletion handled by child
 * screens. onCreate builds the views, turns the intent's note id into a list position and a
 * record, and then refreshAll draws the buttons and the content. A null currentNote means new-note
 * mode. saveNote compares the trimmed editor text with originalText and then updates the open
 * note, inserts a draft on the first save, or updates that draft. A Timer task calls saveNote
 * every ten seconds after the editor gains focus, and onActivityResult handles the delete and
 * share screens after reading the current note again.
 */
package ws.cysano.im.ui.note;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.alerts.CloudAlertManager;
import app.analytics.Analytics;
import app.config.AppPaths;
import app.core2.AppSession;
import app.data.PhoneRecord;
import app.db2.NoteTable;
import app.guide2.GuideManager;
import app.notes.EncryptedFileWriter;
import app.premium.FeatureGate;
import ws.cysano.im.R;
import app.storage.MediaPathBuilder;
import app.util.CMTracer;
import app.util.DateUtil;
import app.util.FileUtils;
import app.util.PackageUtil;
import app.util.PathUtil2;
import app.util.StringHelper;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.group.GroupDeleteAcitivity;
import ws.cysano.im.ui.others.UpgradeFormalVersionActivity;
import ws.cysano.im.ui.user.ShareCysaNoActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * The gesture interfaces are implemented only so that a vertical fling over the editor can clear
 * its focus. Every other gesture callback either returns false or only logs.
 */
public class NewNoteActivity extends BaseActivity implements View.OnClickListener,
        View.OnTouchListener, GestureDetector.OnGestureListener, View.OnLongClickListener,
        GestureDetector.OnDoubleTapListener {

    public EditText editText;
    public TextView titleView;
    public TextView dateView;
    public RelativeLayout existingLayout;
    public RelativeLayout addLayout;
    public ImageView shareButton;
    public ImageView deleteButton;

    public LinearLayout bottomLayout;
    public GestureDetector gestureDetector;
    /**
     * This is one Timer for the life of the activity. A cancelled TimerTask cannot be scheduled
     * again, so startAutoSave builds a fresh AutoSaveTask each time and schedules it on this
     * timer.
     */
    public Timer timer;
    public AutoSaveTask autoSaveTask;
    /**
     * Holds the text the editor was loaded with, or the text last saved by disposeBtnRightTop.
     * saveNote does nothing while the trimmed editor text equals this value.
     */
    public String originalText;

    /**
     * Holds the id of the shown note, or -1 in new-note mode. It is the value compared with each
     * record's phoneType, which carries the note id in this screen.
     */
    public int noteId;
    public PhoneRecord currentNote;
    public ImageView nextButton;
    public ImageView prevButton;
    /**
     * Holds PhoneRecord entries read at creation. They are read again only after
     * disposeBtnRightTop saves a new note, so other changes are not reflected here.
     */
    public List noteList;
    /**
     * Holds the position of currentNote in noteList, or -1 when the note is new or was not found
     * there.
     */
    public int currentIndex = -1;

    /**
     * draftNote is the record that every save fills and writes. draftSaved records whether
     * new-note text has been inserted yet, and draftId holds the id of that inserted row.
     */
    public PhoneRecord draftNote = new PhoneRecord();
    public boolean draftSaved = false;
    public int draftId = -1;

    public NewNoteActivity() {
        timer = new Timer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_note_activity_layout);
        findViewById(R.id.new_note_btn_back).setOnClickListener(this);
        // initViews must run first, because refreshAll reads the views, the list and currentNote
        // that it assigns.
        initViews();
        refreshAll();
    }

    private void initViews() {
        addLayout = (RelativeLayout) findViewById(R.id.new_note_layout_add); // 上面只有一个add按钮
        addLayout.setOnClickListener(this);
        addLayout.setVisibility(View.VISIBLE);
        TextView title = (TextView) findViewById(R.id.new_note_title_bar_middle_text);
        title.setText(getString(R.string.Note));
        existingLayout = (RelativeLayout) findViewById(R.id.new_note_layout_exist);
        existingLayout.setOnClickListener(this);
        existingLayout.setVisibility(View.VISIBLE);

        View view = findViewById(R.id.new_note_layout_top);
        view.setBackgroundResource(R.drawable.title_bar_bg);

        titleView = (TextView) findViewById(R.id.new_note_title_exist); // 显示标题
        dateView = (TextView) findViewById(R.id.new_note_date_exist); // 显示日期
        editText = (EditText) findViewById(R.id.new_note_edit_text); // 输入框

        // Passes this activity as the gesture listener. onTouch feeds the editor's touch events
        // into the detector.
        gestureDetector = new GestureDetector(this);
        editText.setOnTouchListener(this);
        editText.setOnClickListener(this);
        editText.addTextChangedListener(textWatcher);
        // Gaining focus switches to the add layout, shows the keyboard, starts auto-save and hides
        // the bottom bar. Losing focus hides the keyboard and shows the bottom bar again.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editText.setCursorVisible(true);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText,InputMethodManager.SHOW_FORCED);
                    existingLayout.setVisibility(View.GONE);
                    addLayout.setVisibility(View.VISIBLE);
                    startAutoSave();
                    // bottomLayout is assigned only further down in initViews. This line runs on a
                    // later focus event, by which time the field is set.
                    bottomLayout.setVisibility(View.GONE);
                } else {
                    editText.setCursorVisible(false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
                    imm.hideSoftInputFromWindow(editText.getWindowToken(),0);
                    bottomLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        //底部
        shareButton = (ImageView) findViewById(R.id.new_note_button_share);
        deleteButton = (ImageView) findViewById(R.id.new_note_button_delete);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        
        prevButton = (ImageView) findViewById(R.id.new_note_button_prev);
        nextButton = (ImageView) findViewById(R.id.new_note_button_next);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        
        bottomLayout = (LinearLayout) findViewById(R.id.new_note_bottom_layout);

        // 从notes传过来的id
        Intent intent = getIntent();
        // Defaults to -1 when the intent has no extra. In that case the search below normally
        // finds no match, so currentIndex stays -1.
        noteId = intent.getIntExtra("noteID", -1);

        // 准备list和对得到的currentNote进行赋值
        noteList = NoteTable.getNoteList2(NewNoteActivity.this);

        // Searches linearly for the first non-null record whose phoneType equals noteId. Null
        // entries are skipped.
        for (int i = 0; i < noteList.size(); i++) {
            PhoneRecord temp = (PhoneRecord) noteList.get(i);
            if (temp != null && temp.phoneType==noteId) {
                currentIndex = i;
                break;
            }
        }
        
        // 准备currentNote
        currentNote = NoteTable.getNote(noteId, NewNoteActivity.this);
    }

    private void refreshAll() {
        updateNavButtons();
        updateContent();
    }

    /**
     * Setting the editor text fires textWatcher, which writes a title taken from the content. The
     * stored title is set afterwards so it replaces that one. originalText is set to the loaded
     * text so that merely loading a note never counts as an edit.
     */
    public final void updateContent() {
        if (currentNote != null) {
            dateView.setText(formatTime(currentNote.phoneNumber));
            editText.setText(currentNote.areaCode);
            originalText = currentNote.areaCode;
            titleView.setText(currentNote.countryCode);
        } else {

            String date = DateUtil.nowDateTime();
            dateView.setText(formatTime(date));
            editText.setText("");
            originalText = "";
            // In new-note mode, requesting focus runs the focus listener, which shows the keyboard
            // and starts auto-save.
            editText.requestFocus();

            // This comes after setText(""), so the empty title the watcher wrote is replaced.
            titleView.setText(R.string.new_note);

        }
        // Picks the top-bar layout: the add layout for a new note, the existing layout for a
        // stored one.
        if (currentNote == null) {
            // add layout, only one button existing
            CMTracer.info("NewNoteActivity", "if(flag==NOTE_ADD)");
            existingLayout.setVisibility(View.GONE);
            addLayout.setVisibility(View.VISIBLE);
        } else { // edit layout, two buttons - add and back
            CMTracer.info("NewNoteActivity", "else if(flag==NOTE_EXIST)");
            existingLayout.setVisibility(View.VISIBLE);
            addLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the first 16 characters of the stored date string. It expects at least 16 characters,
     * because substring throws StringIndexOutOfBoundsException on shorter input.
     */
    public final String formatTime(String date) {
        return date.substring(0, 16);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The text is read and trimmed before the switch, so what is shared matches what saveNote
        // would store.
        String currentContent = editText.getText().toString().trim();
        
        CMTracer.info("NewNoteActivity", "onActivityResult() | noteID:" + noteId);
        // The note is read again so that the cases below see its stored title and remark,
        // including anything saved before the child screen opened.
        currentNote = NoteTable.getNote(noteId, NewNoteActivity.this);
        switch (requestCode) {
        // Request 1 comes from the delete confirmation screen. On RESULT_OK the row is removed if
        // it has an id, and the screen closes either way.
        case 1:
            if (resultCode == Activity.RESULT_OK) {
                if (noteId != -1) {
                    NoteTable.deleteNote(noteId, NewNoteActivity.this);
                }
                NewNoteActivity.this.finish();
            }
            break;

        // Request 2 comes from ShareNoteActivity, and its result code picks the channel: 10 copies
        // to the clipboard, 9 opens SMS, 8 opens a mail chooser and 7 shares to chat.
        case 2:
            if (resultCode == 10) {
                // copy to clip board
                ShareCysaNoActivity.copyToClipboard(currentContent,
                        NewNoteActivity.this);
            } else if (resultCode == 9) {
                // send to sms
                Uri smsUri = Uri.parse("smsto:");
                // The "smsto:" URI carries no number, so the compose screen opens with only the
                // body filled in.
                Intent sms = new Intent(Intent.ACTION_SENDTO, smsUri);
                sms.putExtra("sms_body", currentContent);
                startActivity(sms);
            } else if (resultCode == 8) {
                // send to mail
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain"); // set the file type
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        currentNote.countryCode);
                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                        currentContent);
                startActivity(Intent.createChooser(intent, getResources()
                        .getString(R.string.menu_share_notes)));
            } else if (resultCode == 7) {
                // When isVaultApp is true, nothing is shared to chat. An existing note only leads
                // to the upgrade screen, and only when needsUpgrade is true.
                if (PackageUtil.isVaultApp(this)) {
                    if (currentNote != null && FileUtils.needsUpgrade(this)) {
                        Intent intent11 = new Intent();
                        intent11.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent11.setClass(this, UpgradeFormalVersionActivity.class);
                        startActivity(intent11);
                    }
                    return;
                } else {
                    // share to chat
                    if (currentNote == null) {
                        return;
                    }
                    // On the first chat share, a file path under AppPaths.noteDir is built and
                    // stored in remark. Later shares of the same note then write to that same
                    // file.
                    if (StringHelper.isEmpty(currentNote.remark)) {
                        MediaPathBuilder pathBuilder = new MediaPathBuilder();
                        pathBuilder.initSourceDirPath(AppPaths.noteDir);
                        currentNote.remark = pathBuilder.sourceVideoPath;
                    }

                    // If the encrypted write fails, the method stops before the path is stored and
                    // before the friend chooser opens.
                    if (!EncryptedFileWriter.writeEncrypted(currentContent, currentNote.remark)) {
                        return;
                    }

                    // Stores the remark path so that the path sent in request 3 matches the stored
                    // record.
                    NoteTable.updateNote2(currentNote, NewNoteActivity.this);
                    Intent intent1 = new Intent(NewNoteActivity.this,
                            MsgChooseFriendActivity.class);
                    intent1.putExtra("from", "NewNoteActivity");
                    startActivityForResult(intent1, 3);
                }

            }
            break;
        // Request 3 comes from the friend chooser. Its result intent is redirected to the chat
        // screen, and groupType defaults to 0 when it is absent.
        case 3:
            if (data != null) {
                if (resultCode == Activity.RESULT_OK) {
                    data.setClass(this, ChatListViewActivity.class);
                    data.putExtra("message_params_note_share_type",
                            "note_share");
                    int groupType = data.getIntExtra("groupType", 0);
                    String groupId = data.getStringExtra("groupId");
                    String groupName = data.getStringExtra("groupName");
                    data.putExtra("groupType", groupType);
                    data.putExtra("groupId", groupId);
                    data.putExtra("groupName", groupName);

                    // content
                    data.putExtra("path",
                            PathUtil2.addPrefix(currentNote.remark));
                    data.putExtra("title",
                            currentNote.countryCode);
                    startActivity(data);
                    // Sets RESULT_OK for this screen's caller, and then the note screen closes.
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
            break;
        }
    }

    /**
     * For an open note, saveNote writes the text under that note's id. For a new note, the first
     * save inserts a row and later saves update that row by draftId.
     */
    public final void saveNote() {
        String currentContent = editText.getText().toString().trim();
        String date = DateUtil.nowDateTime();
        // The comparison uses trimmed text, so edits that only add leading or trailing whitespace
        // are not saved.
        if (originalText.equals(currentContent)) { // 若输入内容与原内容未变，则不处理
            return;
        }

        if (currentNote != null) {
                // The new values are written into draftNote, not currentNote. currentNote keeps
                // its loaded values until it is read again.
                updateNote(currentNote.phoneType, currentContent, date, draftNote);
                NoteTable.updateNote2(draftNote, NewNoteActivity.this);
        } else {
            if (!draftSaved) {//刚刚使用add note, 且不是从点击note进来的
                fillNoteFields(currentContent, date, draftNote); //draft开始准备填充
                // fillNoteFields sets no id, so the row's id comes from the insert.
                NoteTable.saveNote2(draftNote, NewNoteActivity.this);
                draftSaved = true; //刚刚使用add note，这是第一次在note下面insert draft
                //get全部, get第一个，获取id
                draftId = ((PhoneRecord) NoteTable.getNoteList2(NewNoteActivity.this).get(0)).phoneType;
            } else { //已经创建过draft，且不是edit的时候
                updateNote(draftId, currentContent, date, draftNote);
                NoteTable.updateNote2(draftNote, NewNoteActivity.this);
            }
        }
    }

    /**
     * Fills target in place. The title is the content when the content is at most 30 characters;
     * otherwise it is the first 30 characters plus "...". For example, 45 characters give a
     * 33-character title, while exactly 30 characters are kept unchanged.
     */
    public final void updateNote(int id, String content, String date,
            PhoneRecord target) {

        target.phoneType = id; // 放在这里nid也变化了
        target.phoneNumber = date;
        if (content.length() <= 30) {
            target.countryCode = content;
        } else {
            target.countryCode = content.substring(0, 30) + "...";
        }
        target.areaCode = content;
        target.expiryDays = AppSession.getInstance().getCurrentUserId(); // store userId
    }

    /**
     * Does the same as updateNote but leaves phoneType unset, for a record that is about to be
     * inserted.
     */
    public final void fillNoteFields(String content, String date, PhoneRecord target) {

        target.phoneNumber = date;
        if (content.length() <= 30) {
            target.countryCode = content;
        } else {
            target.countryCode = content.substring(0, 30) + "...";
        }
        target.areaCode = content;
        target.expiryDays = AppSession.getInstance().getCurrentUserId(); // store userId

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        // Back saves only if the trimmed text differs from originalText, then closes the screen.
        // onDestroy stops any auto-save that is still running.
        case R.id.new_note_btn_back: {
            String newText = editText.getText().toString().trim();
            if (originalText != null && !originalText.equals(newText)) {
                saveNote();
            }

            NewNoteActivity.this.finish();
        }
            break;

        // The add layout's button flips the top bar and then either saves the text or, when the
        // editor is empty, closes the screen.
        case R.id.new_note_layout_add: {
            existingLayout.setVisibility(View.VISIBLE);
            addLayout.setVisibility(View.GONE);
            disposeBtnRightTop();
        }
            break;

        // Starts a new note, unless the user lacks premium features and NoteTable reports no room
        // for another note. In that case the premium guide opens and the screen stays as it is.
        case R.id.new_note_layout_exist:
            if (!FeatureGate.hasPremiumFeatures()
                    && !NoteTable.hasRoomForNote(this, AppSession.getInstance().getCurrentUserId())) {
                GuideManager.startPremiumGuide("B5", this);
                break;
            }
            disposeBtnAddTop();
            break;

        // 底部
        case R.id.new_note_button_share: {
            Intent intent = new Intent();
            intent.setClass(NewNoteActivity.this, ShareNoteActivity.class);
            startActivityForResult(intent, 2);
        }
            break;
        case R.id.new_note_button_delete:
            // Opens the delete confirmation only when showCmnAlertIfDue returns false, meaning no
            // alert was shown. The result returns as request 1.
            if (!CloudAlertManager.getInstance().showCmnAlertIfDue(this)) {
                Intent intent = new Intent();
                intent.putExtra("type", 5);
                intent.setClass(NewNoteActivity.this, GroupDeleteAcitivity.class);
                startActivityForResult(intent, 1);
            }

            break;
        case R.id.new_note_button_prev: // 点前一个note按钮

            // The autosave task is stopped before switching notes so it does not keep running
            // across the swap. It restarts on the next focus gain. The edits since its last run
            // are saved first.
            cancelAutoSave();
            saveNote();
            // Index bounds rely on updateNavButtons disabling prev at 0 and next at the last
            // entry. The note is read again, as the list holds it as it was when the screen
            // opened.
            currentNote = (PhoneRecord) noteList.get(currentIndex - 1);
            noteId = currentNote.phoneType;
            currentNote = NoteTable.getNote(noteId, NewNoteActivity.this);
            currentIndex--;
            
            refreshAll();

            break;

        // Mirrors the previous-note case: stop auto-save, save, read the next record again, move
        // the index forward and redraw.
        case R.id.new_note_button_next: // 点下一个note按钮
            
            cancelAutoSave();
            saveNote();
            currentNote = (PhoneRecord) noteList.get(currentIndex + 1);
            noteId = currentNote.phoneType;
            currentNote = NoteTable.getNote(noteId, NewNoteActivity.this);
            currentIndex++;

            refreshAll();

            break;

        case R.id.new_note_edit_text: {
            CMTracer.info("NewNoteActivity", "onClick()--->case R.id.new_note_edit_text:");
            // Requesting focus runs the focus listener, which shows the keyboard and starts
            // auto-save.
            editText.requestFocus();
        }
            break;
        default:
            break;
        }

    }

    /**
     * Switches to new-note mode. refreshAll hides the paging, share and delete buttons and empties
     * the editor. The draft state is reset last, so the next save inserts a new row instead of
     * updating the previous draft.
     */
    public final void disposeBtnAddTop() {
        CMTracer.info("NewNoteActivity", "disposeBtnAddTop()");
        currentIndex = -1;
        currentNote = null;
        noteId = -1;
        
        refreshAll();

        draftSaved = false;
        draftId = -1;
        draftNote = new PhoneRecord();
    }
    
    /**
     * An empty editor closes the screen without saving. Otherwise auto-save stops, the text is
     * saved, and originalText becomes that text so that Back does not save it twice.
     */
    public final void disposeBtnRightTop() {
        CMTracer.info("NewNoteActivity", "disposeBtnRightTop()");
        String content = editText.getText().toString().trim();
        if (StringHelper.isEmpty(content)) { // 输入内容为空的情况
            NewNoteActivity.this.finish();
        } else {    // 输入内容不为空的情况
            cancelAutoSave();
            saveNote();
            originalText = content;
            
            // Entry 0 of the list read again is taken to be the note just inserted, which relies
            // on the same newest-first order as draftId.
            if (currentNote == null) { // select the first note of the refreshed list
                noteList = NoteTable.getNoteList2(NewNoteActivity.this);
                currentIndex = 0;
                currentNote = (PhoneRecord) noteList.get(0);
                noteId = currentNote.phoneType;
                
                updateNavButtons();
                CMTracer.info("NewNoteActivity", "disposeBtnRightTop() | noteID:" + noteId);
            }
            // Clearing focus runs the focus listener, which hides the keyboard and shows the
            // bottom bar again.
            editText.clearFocus();

            existingLayout.setVisibility(View.VISIBLE);
            addLayout.setVisibility(View.GONE);
            
            Analytics.trackEvent("Vault", "note_create_su");
        }
        // Resets the draft state so that later edits go through the currentNote branch of
        // saveNote.
        draftSaved = false;
        draftId = -1;
        draftNote = new PhoneRecord();
    }

    public final void startAutoSave() {
        autoSaveTask = new AutoSaveTask();
        // The first run comes after 10 000 ms, and the task then repeats every 10 000 ms until it
        // is cancelled.
        timer.schedule(autoSaveTask, 10000L, 10000L);
    }

    @Override
    public void onDestroy() {
        cancelAutoSave();
        // Cancelling the timer also discards any task still scheduled on it.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    /**
     * Safe to call more than once: the null check makes repeat calls do nothing.
     */
    public final void cancelAutoSave() {
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
            autoSaveTask = null;
        }
    }

    /**
     * Fires on the Timer's background thread and saves on the UI thread.
     */
    public class AutoSaveTask extends TimerTask {

        @Override
        public void run() {
            // saveNote reads and writes views, so the timer thread hands the save to the UI
            // thread.
            runOnUiThread(NewNoteActivity.this::saveNote);
        }
    }

    /**
     * Keeps the title in step with the typed text using the same 30-character rule as updateNote.
     * It also caps the content at 13000 UTF-8 bytes.
     */
    public TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {

            String s_content = s.toString().trim();
            if (s_content == null) {
                return;
            }
            int str_max_len = 30;
            if (s_content.length() <= str_max_len) {
                titleView.setText(s_content);
            } else {
                String str = s_content.substring(0, str_max_len);
                titleView.setText(str + "...");
            }
            int sStart = editText.getSelectionStart();
            Log.d("NewNoteActivity", "afterTextChanged()--->sStart:" + sStart);
            
            // The loop drops one character at a time until the text fits. For example, 13002 bytes
            // ending in a 3-byte character become 12999 bytes after one removal. The setText call
            // re-enters this watcher, which then finds the text within the cap and stops. The text
            // written back is the trimmed text.
            try {
                byte[] uft8Bytes = s_content.getBytes("UTF-8");
                if (uft8Bytes != null) {
                    if(uft8Bytes.length>13000){
                        uft8Bytes = s_content.getBytes("UTF-8");
                        while((uft8Bytes!=null && uft8Bytes.length>13000) ){
                            if (s_content.length() > 0) {
                                s_content = s_content.substring(0,s_content.length() - 1);
                            }
                            uft8Bytes = s_content.getBytes("UTF-8");
                        }
                        editText.setText(s_content);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            int sStart = editText.getSelectionStart();
            Log.d("NewNoteActivity", "beforeTextChanged()--->sStart:" + sStart);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }
    };

    /**
     * A null currentNote hides the paging, share and delete buttons. The enabled state depends on
     * the index. For example, with three notes, index 0 disables Previous, index 1 enables both
     * buttons, and index 2 disables Next. Disabled buttons show the pressed image.
     */
    public final void updateNavButtons() {
        if (currentNote == null) {
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        }
        // This also covers an empty list, since currentIndex is -1 whenever no entry was matched.
        if (currentIndex == -1 || noteList.size() == 1) { //only one or no note including draft, disable 2 prev|nextBtn
            nextButton.setEnabled(false);
            nextButton.setClickable(false);
            nextButton.setImageResource(R.drawable.tool_bar_btn_next_pressed);

            prevButton.setEnabled(false);
            prevButton.setClickable(false);
            prevButton.setImageResource(R.drawable.tool_bar_btn_before_pressed);            
            
        } else if (currentIndex == 0) { // current is first and there are more than one note
            
            prevButton.setEnabled(false);
            prevButton.setClickable(false);
            prevButton.setImageResource(R.drawable.tool_bar_btn_before_pressed);
            
            nextButton.setEnabled(true);
            nextButton.setClickable(true);
            nextButton.setImageResource(R.drawable.tool_bar_btn_next_normal);
            
        } else if (currentIndex >= noteList.size() - 1) {// current is last and there are more than one note
            
            prevButton.setEnabled(true);
            prevButton.setClickable(true);
            prevButton.setImageResource(R.drawable.tool_bar_btn_before_normal);            
            
            nextButton.setEnabled(false);
            nextButton.setClickable(false);
            nextButton.setImageResource(R.drawable.tool_bar_btn_next_pressed);
        } else { // current is not first and there are more than one note

            prevButton.setEnabled(true);
            prevButton.setClickable(true);
            prevButton.setImageResource(R.drawable.tool_bar_btn_before_normal);            
            
            nextButton.setEnabled(true);
            nextButton.setClickable(true);
            nextButton.setImageResource(R.drawable.tool_bar_btn_next_normal);
        }
    }

    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's result is returned, so only a fling it handles consumes the touch. All
        // other touches still reach the EditText.
        return this.gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        Log.d("NewNoteActivity", "onFling()--->e1:(" + e1.getX() + "," + e1.getY()
                + ") ,e2:(" + e2.getX() + "," + e2.getY() + ")");
        // A vertical travel over 15 pixels with any vertical speed clears focus. For example, a
        // drag from y=100 to y=140 travels 40 pixels and counts. The focus listener then hides the
        // keyboard.
        if (Math.abs(e1.getY() - e2.getY()) > 15 && Math.abs(velocityY) > 0) {
            editText.clearFocus();
            return true;
        }
        // A mostly horizontal fling returns false, so the EditText still receives the event.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Log.d("NewNoteActivity", "onLongPress()--->");
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        Log.d("NewNoteActivity", "onScroll()--->e1:(" + e1.getX() + "," + e1.getY()
                + ") ,e2:(" + e2.getX() + "," + e2.getY() + ")");
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.d("NewNoteActivity", "onSingleTapUp()--->");
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        Log.d("NewNoteActivity", "onLongClick()--->");
        return false;
    }
}
