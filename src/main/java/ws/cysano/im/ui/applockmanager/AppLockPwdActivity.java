/*
 * A lock screen that covers another app until the user enters a password that unlocks that app's
 * package. initViews picks one of three layouts from lockType: a PIN layout, a hint layout for
 * types 9 and 10 whose password field stays hidden, or an animated overlay for types 7 and 8 whose
 * input field is hidden. Gestures reveal the hidden input. A double tap in a bottom corner, or a
 * long press held two more seconds, sends a message to messageHandler, which switches views on the
 * main thread. Each path checks the password through checkPasswordFor, and all paths share one
 * failure counter that leads to doubling lockout waits.
 */
package ws.cysano.im.ui.applockmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import app.applock.AppLockManager;
import app.crypto2.HashChecker;
import app.db2.AppPreferences;
import app.db2.LockAppTable;
import app.dialog2.MessageDialog;
import app.profile.MediaRecord;
import app.resources.ColorRes;
import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;
import resources.ViewIds;
import app.util.ClickGuard;
import app.util.LoadingDialog;
import util.LogTracer;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.model.applockmanager.LockAppData;
import ws.cysano.im.service.CMCoreService;

/**
 * The activity is started with a "packageName" extra naming the locked app. The
 * "applock_pwdstatus" preference is set to true while the activity is resumed, and set to false
 * only just before a successful unlock finishes it.
 */
public class AppLockPwdActivity extends Activity {
    /**
     * Background image decoded for the PIN layout in showPinMode; onDestroy recycles it, so
     * nothing else may keep drawing it after that.
     */
    public Bitmap bitmap = null;
    public RelativeLayout pinLayout; // 数字键盘布局
    public RelativeLayout hintLayout; // 样式9，10的提示布局
    public Button pinButton; // 数字键盘解锁按钮

    public EditText pinInput, passwordInput;
    /**
     * Static, so it is shared by every instance; it is set in initViews and read later by
     * startCoreService's delayed task and by checkPasswordFor.
     */
    public static String lockedPackageName = ""; // 当前的app包名
    public ImageView iconView; // 动画图标
    public Button passwordButton;
    public TextView hintText;
    /**
     * Starts at 0, which falls into the PIN layout branch. It changes only when a per-app record
     * supplies a value, and is compared with the SCREEN_TYPE constants of AppLockScreenActivity.
     */
    public int lockType; //根据这个变量选择不同类型的界面
    public RelativeLayout overlayLayout; // 样式7，8的输入布局
    public EditText inputField;
    /**
     * Counts icon taps in types 7 and 8; getAttemptMessage increments it before reading it and
     * clamps it at 12, so it picks hint 1 through 12.
     */
    public int attemptCount = 0; //提示语序号
    /**
     * Becomes true once SHOW_INPUT_MODE has revealed the field in types 7 and 8. Before that, an
     * icon tap shows a hint instead of checking a password, and tapping the field does nothing.
     */
    public boolean inputEnabled = false;
    public AppLockManager lockHelper = null;

    public int screenWidth, screenHeight;
    /**
     * Shared by every input mode and only ever increased here; the first three wrong answers just
     * warn, and every later one starts a lockout.
     */
    public int failCount = 0;
    public LoadingDialog waitDialog;  //等待提示框
    /**
     * Lockout length in seconds, computed from failCount and capped at 600; the SHOW_LOAD_MODE
     * worker thread sleeps this many one-second steps.
     */
    public long waitTime; //锁定等待的秒数

    /**
     * A java.util.Timer cannot be reused after cancel, so cancelIdleTimer nulls both fields and
     * startIdleTimer builds new ones each time.
     */
    public Timer idleTimer = null;
    public TimerTask idleTask = null;

    public GestureDetector gestureDetector = null;
    /**
     * Created without a Looper argument in onCreate, so it runs on the main thread; timer and
     * worker threads send messages here instead of touching views directly.
     */
    public Handler messageHandler;
    public OnBackInvokedCallback backInvokedCallback;

    /**
     * Before API 33 the back key goes to the home screen instead of finishing, so the locked app
     * stays covered.
     */
    @Override
    public void onBackPressed() {
        // 1. Differentiate behavior based on Android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 (API 33) and higher, your callback handles it.
            // Do NOT call the super method.
        } else {
            // On versions older than Android 13, the old method is the only option.
            goHome();
        }
    }

    /**
     * The order matters: the back callback is registered first, then the views are set up, the
     * service start is scheduled, and the gesture detector and handler are created. The handler is
     * only needed once touch or timer events arrive.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same goHome target as onBackPressed, registered through the API 33 dispatcher;
        // onDestroy unregisters it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backInvokedCallback = () -> {
                // Your custom back navigation logic
                goHome();
            };
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                backInvokedCallback
            );
        }

        LogTracer.info("#### UI SWITCH #### onCreate", this.getLocalClassName() + "," + this.getPackageName());
        setContentView(LayoutIds.appLockPwd);
        initViews(); //初始化UI控件

        //启动服务，并开启applock检测
        startCoreService();
        // Touches reach this detector from dispatchTouchEvent, so gestures are seen before any
        // child view consumes them.
        gestureDetector = new GestureDetector(AppLockPwdActivity.this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            // Long press arms a two-second timer; lifting the finger cancels it in
            // dispatchTouchEvent, so the input appears only if the press is held that long.
            @Override
            public void onLongPress(MotionEvent event) {
                startIdleTimer(); //开启计时器
            }

            @Override
            public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float diffX, float diffY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent arg0) {
                return;
            }

            // Only types 7 and 8 react to single taps. A tap inside the icon's bounds asks for a
            // hint or a password check, and a tap inside the input field's bounds clears it for
            // typing.
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                if (lockType == AppLockScreenActivity.SCREEN_TYPE_7 || lockType == AppLockScreenActivity.SCREEN_TYPE_8) {
                    float tpPsX = event.getX();
                    float tpPsY = event.getY();
                    int imagePsX0 = iconView.getLeft(); //动画图标的坐标区域
                    int imagePsY0 = iconView.getTop();
                    int imagePsX1 = iconView.getRight();
                    int imagePsY1 = iconView.getBottom();
                    int inputPsX0 = inputField.getLeft(); //输入框的坐标区域
                    int inputPsY0 = inputField.getTop();
                    int inputPsX1 = inputField.getRight();
                    int inputPsY1 = inputField.getBottom();
                    // The two bounds checks are independent, so a point inside both rectangles
                    // sends both messages.
                    if (tpPsX >= imagePsX0 && tpPsX <= imagePsX1 && tpPsY >= imagePsY0 && tpPsY <= imagePsY1) {
                        //如果点击了动画图标
                        AppLockPwdActivity.this.messageHandler.sendEmptyMessage(SHOW_DETAILS_MODE);
                    }
                    if (tpPsX >= inputPsX0 && tpPsX <= inputPsX1 && tpPsY >= inputPsY0 && tpPsY <= inputPsY1) {
                        //如果点击了输入框
                        AppLockPwdActivity.this.messageHandler.sendEmptyMessage(SHOW_ORIGIN_MODE);
                    }
                }
                return false;
            }
        });

        // A double tap in either bottom corner reveals the hidden password input for whatever
        // layout is active.
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                float tpPsX = event.getX();
                float tpPsY = event.getY();
                // Left corner: x in (0, width/6], y in (height*8/9, height]. For a 1080x1920
                // screen that is x up to 180 and y above 1706 (integer division of 15360 by 9).
                if (tpPsX > 0 && tpPsX <= screenWidth / 6 && tpPsY > screenHeight * 8 / 9 && tpPsY <= screenHeight) {
                    //检测左下角的坐标双击
                    AppLockPwdActivity.this.messageHandler.sendEmptyMessage(SHOW_INPUT_MODE);
                }
                // Right corner: x above width*5/6, which is 900 on a 1080-wide screen, with the
                // same bottom band.
                if (tpPsX > screenWidth * 5 / 6 && tpPsX <= screenWidth && tpPsY > screenHeight * 8 / 9 && tpPsY <= screenHeight) {
                    //检测右下角的坐标双击
                    AppLockPwdActivity.this.messageHandler.sendEmptyMessage(SHOW_INPUT_MODE);
                }
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent arg0) {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent arg0) {
                return false;
            }
        });
        // Dispatches on the private message codes declared near the end of the class. Every view
        // change requested from gestures, timers and the lockout thread happens here.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Reveals the input for the active layout. Types 7 and 8 show and fill the
                    // field once; types 9 and 10 swap the hint text for the password field; types
                    // below 7 show the PIN field and button.
                    case SHOW_INPUT_MODE: {
                        if (lockType == AppLockScreenActivity.SCREEN_TYPE_7 || lockType == AppLockScreenActivity.SCREEN_TYPE_8) {
                            inputField.setVisibility(View.VISIBLE);
                            // Guarded so that repeated reveals do not overwrite text the user has
                            // already started typing.
                            if (!AppLockPwdActivity.this.inputEnabled) {
                                AppLockPwdActivity.this.inputEnabled = true;

                                inputField.setEnabled(true);

                                String wordInput = getString(StringIds.lockInputPrompt);
                                inputField.setText(wordInput);
                            }
                        } else if (lockType == AppLockScreenActivity.SCREEN_TYPE_9 || lockType == AppLockScreenActivity.SCREEN_TYPE_10) { //其他动画模式
                            // Focus and the soft keyboard are requested half a second later, after
                            // the views just made visible have been laid out.
                            passwordInput.setVisibility(View.VISIBLE);
                            passwordButton.setVisibility(View.VISIBLE);
                            hintText.setVisibility(View.GONE);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    passwordInput.setFocusable(true);
                                    passwordInput.setFocusableInTouchMode(true);
                                    passwordInput.requestFocus();
                                    InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    im.showSoftInput(passwordInput, 0);
                                }

                            }, 500);
                        } else if (lockType < AppLockScreenActivity.SCREEN_TYPE_7) {
                            // Covers lockType values below 7; the type 9/10 branch comes first,
                            // and any other value falls through with no view change.
                            pinButton.setVisibility(View.VISIBLE);
                            pinInput.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    pinInput.setFocusable(true);
                                    pinInput.setFocusableInTouchMode(true);
                                    pinInput.requestFocus();
                                    InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    im.showSoftInput(pinInput, 0);
                                }

                            }, 500);
                        }
                        break;
                    }
                    // Tapping the field clears the prompt and switches to a hidden-text password
                    // input.
                    case SHOW_ORIGIN_MODE: {
                        if (AppLockPwdActivity.this.inputEnabled) {
                            inputField.setText("");
                            // 129 is TYPE_CLASS_TEXT (1) combined with
                            // TYPE_TEXT_VARIATION_PASSWORD (128), so the typed characters are
                            // masked.
                            inputField.setInputType(129);
                        }
                        break;
                    }
                    // Before input is enabled, an icon tap only shows the next hint. Afterwards,
                    // the icon acts as the submit button for types 7 and 8.
                    case SHOW_DETAILS_MODE: {
                        inputField.setVisibility(View.VISIBLE);
                        if (!AppLockPwdActivity.this.inputEnabled) {
                            showErrorMessage();
                        } else {
                            SoftKeyboardUtil.hideKeyboard(AppLockPwdActivity.this);
                            // Input type 1 is plain TYPE_CLASS_TEXT, so the field shows result
                            // messages unmasked after a check.
                            inputField.setInputType(1);
                            verifyInput();
                        }
                        break;
                    }
                    // Starts a lockout: the non-cancelable dialog blocks input while a background
                    // thread waits waitTime seconds.
                    case SHOW_LOAD_MODE: {
                        if (AppLockPwdActivity.this.waitDialog != null) {
                            AppLockPwdActivity.this.waitDialog.show();
                            AppLockPwdActivity.this.waitDialog.setCancelable(false);
                        }
                        // The wait runs off the main thread so the UI stays responsive. When it
                        // ends, ENABLE_LOCK_BUTTON is sent only if the dialog is still showing, so
                        // a dialog already closed by onDestroy sends nothing.
                        new Thread() {
                            @Override
                            public void run() {
                                // The wait is counted in whole one-second sleeps, and waitTime
                                // is read again on every pass of the loop.
                                for (int i = 0; i < AppLockPwdActivity.this.waitTime; i++) {
                                    try {
                                        sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Copied into a local so the null check and the dismiss use the
                                // same reference even if onDestroy clears the field meanwhile.
                                LoadingDialog dialog = AppLockPwdActivity.this.waitDialog;
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                    AppLockPwdActivity.this.messageHandler.sendEmptyMessage(ENABLE_LOCK_BUTTON);
                                }
                            }
                        }.start();
                        break;
                    }
                    // After a lockout, types 7 and 8 put the input prompt back in the field so the
                    // user can retry; other types need no change.
                    case ENABLE_LOCK_BUTTON: {
                        if (lockType == AppLockScreenActivity.SCREEN_TYPE_7 || lockType == AppLockScreenActivity.SCREEN_TYPE_8) {
                            if (AppLockPwdActivity.this.inputEnabled) {
                                String wordInput = getString(StringIds.lockInputPrompt);
                                inputField.setText(wordInput);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }

            }
        };
    }
    /**
     * Sends the user to the launcher instead of closing the lock, so leaving never reveals the
     * locked app. Any failure to start the home activity is ignored.
     */
    public final void goHome() {
        SoftKeyboardUtil.hideKeyboard(AppLockPwdActivity.this); //隐藏键盘
        try{
            Intent localIntent = new Intent(Intent.ACTION_MAIN);
            localIntent.addCategory(Intent.CATEGORY_HOME);
            // NEW_TASK is needed because the home activity runs in its own task, outside this
            // activity's task.
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            this.startActivity(localIntent);
        }catch (Throwable e) {

        }
    }
    //启动服务，
    public final void startCoreService() {
        // The loading dialog is built here because SHOW_LOAD_MODE only shows it if it already
        // exists.
        waitDialog = new LoadingDialog(AppLockPwdActivity.this);

        // Runs one second later, so lockedPackageName has been set by initViews; the service
        // starts only when AppLockManager.isRootGranted is true.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The extras tell the service why it was started and which package is locked.
                if (AppLockManager.isRootGranted(AppLockPwdActivity.this)) {
                    Intent intent = new Intent(AppLockPwdActivity.this, CMCoreService.class);

                    Bundle bundle = new Bundle();
                    bundle.putString("startReason", "startOnAppLock");
                    bundle.putString("packageName", lockedPackageName);
                    bundle.putBoolean("isCheck", true);
                    intent.putExtras(bundle);

                    startService(intent);
                }
            }
        }, 1000);
    }

    /**
     * Called from both onCreate and onResume, so each resume re-reads the intent and the lock
     * record, and re-applies the layout choice and listeners.
     */
    public final void initViews() {
        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        // These dimensions come from the default display and set the double-tap corner zones.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        //获取传递过来的包名
        Bundle bundleExtras = this.getIntent().getExtras();
        // Assumes the intent carries extras; the package name selects the per-app record and is
        // used by every unlock check.
        lockedPackageName = bundleExtras.getString("packageName");
        // A null record leaves lockType unchanged and makes showPinMode show its input and button.
        LockAppData lockData = LockAppTable.getLockAppByPackage(lockedPackageName);
        //如果lockData不为空，再通过单个auth界面设置界面
        if (lockData != null) {
            // lockType is taken from the record's password string only when lockDelay is 1 and
            // that string is not empty; Integer.parseInt fails on a non-numeric value.
            if (lockData.getLockDelay() == 1 && !StringHelper.isEmpty(lockData.getPassword())) {
                //如果设置了单应用，则展示单应用锁屏样式
                lockType = Integer.parseInt(lockData.getPassword());
            }
        }

        //初始化输入页面
        pinLayout = (RelativeLayout) findViewById(ViewIds.lockPinLayout);
        // All three layouts' views are looked up every time, because the mode methods below hide
        // the two unused layouts.
        pinButton = (Button) findViewById(ViewIds.lockPinButton);
        pinInput = (EditText) findViewById(ViewIds.lockPinInput);

        //初始化提示界面（样式9，10使用）
        hintLayout = (RelativeLayout) findViewById(ViewIds.lockHintLayout);
        passwordButton = (Button) findViewById(ViewIds.lockPasswordButton);
        passwordInput = (EditText) findViewById(ViewIds.lockPasswordInput);
        hintText = (TextView) findViewById(ViewIds.lockHintText);
        // A fixed multi-line text is shown in the hint layout of types 9 and 10 until a corner
        // double tap replaces it with the password field.
        String content = "E/AndroidRuntime( 5196): FATAL EXCEPTION: main\nE/AndroidRuntime( 5196): java.lang.StackOverflowError\nE/AndroidRuntime( 5196):    at android.text.Styled.measureText(Styled.java:430)\nE/AndroidRuntime( 5196):    at android.view.View.draw(View.java:6740)\nE/AndroidRuntime( 5196):    at android.view.View.draw(View.java:6743)\nE/AndroidRuntime( 5196):    at android.view.ViewGroup.dispatchDraw(ViewGroup.java:1367)\nE/AndroidRuntime( 5196):    at android.view.View.draw(View.java:6743)\nW/ActivityManager(   71):   Force finishing activity com.baidu.test/.CloudDemActivity\nW/WindowManager(   71): No window to dispatch pointer action 1";
        hintText.setText(content);

        overlayLayout = (RelativeLayout) findViewById(ViewIds.lockOverlayLayout);
        iconView = (ImageView) findViewById(ViewIds.lockIcon);
        inputField = (EditText) findViewById(ViewIds.lockInputField);
        // Types 7 and 8 start with no taps counted and input disabled, so the first icon taps show
        // hints.
        if (lockType == AppLockScreenActivity.SCREEN_TYPE_9 || lockType == AppLockScreenActivity.SCREEN_TYPE_10) { //9,10动画模式
            showHintMode();
        } else if (lockType == AppLockScreenActivity.SCREEN_TYPE_7 || lockType == AppLockScreenActivity.SCREEN_TYPE_8) { //7,8动画模式
            attemptCount = 0; //错误次数，用于数组索引，动画提示语
            inputEnabled = false;
            inputField.setInputType(1);
            showInputMode();
        } else { //别的模式
            showPinMode(lockData);
        }
        // Must be set before any unlock attempt, since checkPasswordFor calls into it.
        lockHelper = AppLockManager.getInstance(this);
    }

    /**
     * 显示提示模式
     */
    public void showHintMode() {
        // Types 9 and 10: only the hint layout stays visible, and the password field and button
        // start hidden until SHOW_INPUT_MODE.
        hintLayout.setVisibility(View.VISIBLE);
        pinLayout.setVisibility(View.GONE);
        overlayLayout.setVisibility(View.GONE);

        // Taps on empty space or on the hint text hide the keyboard instead of passing focus
        // elsewhere.
        hintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击空白处，隐藏键盘
                SoftKeyboardUtil.hideKeyboard(AppLockPwdActivity.this);
            }
        });
        hintText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击提示文字，隐藏键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
            }
        });

        //点击解锁按钮，读取输入框数值
        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Presses closer than 1000 ms apart are dropped, so one tap cannot count as two
                // wrong attempts.
                if (ClickGuard.isFastClickWithin(1000)) return;//判断点击时间间隔,过快直接拦截
                String password = passwordInput.getText().toString().trim();

                if (StringHelper.isEmpty(password)) {
                    AppLockPwdActivity.this.showInvalidDialog();
                    passwordInput.setText("");
                } else {
                    // On success the status flag is cleared before finish; on failure
                    // handleWrongInput clears the fields and counts the attempt.
                    if (AppLockPwdActivity.this.checkPasswordFor(password)) {
                        LogTracer.info("AppLockTask", "AppLockPwdActivity: UnLock:" + lockedPackageName);

                        SoftKeyboardUtil.hideKeyboard(AppLockPwdActivity.this);
                        AppPreferences.putBoolean2("applock_pwdstatus", false, AppLockPwdActivity.this);
                        finish();
                    } else {
                        AppLockPwdActivity.this.handleWrongInput();
                    }
                }
            }
        });

        //修改字体
        passwordInput.setTypeface(Typeface.SANS_SERIF);

        passwordInput.requestFocus();

        // addTextChangedListener:Add a new TextWatcher to the list of those watching this text
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text is centered once anything is typed and left-aligned when the field is
                // empty.
                if (passwordInput.getText().toString().length() > 0) {
                    //如果有密码，设置为中间显示
                    passwordInput.setGravity(Gravity.CENTER);
                } else {
                    passwordInput.setGravity(Gravity.LEFT);//否则，设置为左边显示

                }
            }

        });

        //根据类型，设置不同的颜色
        if (lockType == AppLockScreenActivity.SCREEN_TYPE_9) {
            // Type 9 uses the primary background with secondary text; type 10 uses its own pair of
            // colours.
            hintLayout.setBackgroundColor(getResources().getColor(ColorRes.lockPrimary));
            hintText.setTextColor(getResources().getColor(ColorRes.lockSecondary));
        }
        if (lockType == AppLockScreenActivity.SCREEN_TYPE_10) {
            hintLayout.setBackgroundColor(getResources().getColor(ColorRes.lockAltBackground));
            hintText.setTextColor(getResources().getColor(ColorRes.lockAltText));
        }
        // Hidden again here even though focus was requested above; the hint text takes focus, and
        // SHOW_INPUT_MODE later brings the field back.
        passwordInput.setVisibility(View.GONE);
        passwordButton.setVisibility(View.GONE);
        hintText.setVisibility(View.VISIBLE);
        hintText.requestFocus();
        SoftKeyboardUtil.hideKeyboard(this);
    }

    /**
     * Set the message and icon
     *
     * @param message
     */
    public void setMessageWithIcon(String message) {
        // Picks the heart image for type 7 or 8; this method is reached only from those types'
        // icon taps.
        int resource = 0; //资源
        if (lockType == AppLockScreenActivity.SCREEN_TYPE_7) {
            resource = ResourceIds.loveIconStyle7;
        }
        if (lockType == AppLockScreenActivity.SCREEN_TYPE_8) {
            resource = ResourceIds.loveIconStyle8;
        }
        // return a Drawable object associated with a particular resource ID
        Drawable drawable = getResources().getDrawable(resource);
        //以图片边界框作为基础来设置矩形框
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Baseline-aligned so the image sits on the text line like a character.
        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        SpannableString spannableString;
        //如果文字中没有[love]，则在末尾添加爱心图片
        if (!message.contains("[love]")) {
            // Appends six placeholder characters and covers exactly them with the image. For "hi "
            // the span runs from 3 to 9.
            spannableString = new SpannableString(message + "[love]");
            spannableString.setSpan(span, message.length(), message.length() + 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
            spannableString = new SpannableString(message);
            // When the message already contains the marker, the span covers the final six
            // characters of the message.
            spannableString.setSpan(span, message.length() - 6, message.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        inputField.setText(spannableString);
    }

    /*
     * Pop lockout dialog
     */
    public void showLockoutDialog(int flag, Bundle bundle) { // 锁定时间对话框
        // Only flag 0 is handled: a non-cancelable dialog showing the wait from the bundle in
        // seconds. Any other flag shows nothing.
        switch (flag) {
            case 0:
                StringBuffer strBuf = new StringBuffer();
                // The value is the waitTime that startLockout just computed and stored under this
                // key.
                long lockTime = bundle.getLong("waitTime");
                strBuf = strBuf.append(getResources().getString(StringIds.lockoutMessage, lockTime));

                MessageDialog messageDialog = new MessageDialog(this);
                messageDialog.setTitle(StringIds.lockoutTitle);
                messageDialog.showMessageText(strBuf.toString());
                messageDialog.setExtraButton(StringIds.lockoutButton, null);
                messageDialog.show();
                messageDialog.setCancelable(false);
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false because touches are already fed to the gesture detector in
        // dispatchTouchEvent.
        return false;
    }

    //response to user's moving touch
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any finger lift cancels a pending long-press timer, so the input is revealed only after
        // an unbroken hold.
        if (event.getAction() == MotionEvent.ACTION_UP) { //如果动画手指抬起，手指不再需要计时
            if (idleTimer != null) {
                cancelIdleTimer();
            }
        }
        // The detector only watches the event; super still delivers it, so buttons and fields keep
        // working.
        gestureDetector.onTouchEvent(event);// 让监听器处理手势
        return super.dispatchTouchEvent(event);
    }

    /**
     * Each call moves to the next hint, up to the twelfth, and adds a space before the heart
     * image.
     */
    public void showErrorMessage() {
        String errorMessage = getAttemptMessage();
        setMessageWithIcon(errorMessage + " "); //显示带爱心图标的提示语
    }

    /**
     * Checks the type 7/8 field. On success it shows a message and finishes after one second. On
     * failure it counts the attempt, and from the fourth failure on it starts a lockout and shows
     * the wait.
     */
    public final void verifyInput() {
        // An empty or whitespace-only entry clears the field and is not counted as a failure.
        String password = inputField.getText().toString().trim();
        if (StringHelper.isEmpty(password)) {
            inputField.setText("");
        } else {
            if (checkPasswordFor(password)) {
                String wordInput0 = getString(StringIds.lockUnlockSuccess);
                inputField.setText(wordInput0);
                // The one-second delay keeps the success text visible before the activity closes.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        AppPreferences.putBoolean2("applock_pwdstatus", false, AppLockPwdActivity.this);
                        AppLockPwdActivity.this.finish();
                    }
                }, 1000);
            } else {
                failCount++;
                // Failures 1 to 3 only show the wrong-password text; the fourth and later failures
                // compute the same doubling wait as startLockout.
                if (failCount <= 3) {
                    String wordInput = getString(StringIds.lockWrongPassword);
                    inputField.setText(wordInput);
                } else {
                    // 超过3次后锁定，等待时间逐次翻倍，最长600秒
                    waitTime = (long) (Math.pow(2, failCount - 3 - 1) * 6.0);
                    if (600L <= waitTime) {
                        waitTime = 600L;
                    }

                    // The wait message is written right after the lockout starts;
                    // ENABLE_LOCK_BUTTON replaces it with the prompt when the wait ends.
                    messageHandler.sendEmptyMessage(SHOW_LOAD_MODE);
                    String wordInput00 = getString(StringIds.lockWaitFormat, waitTime);
                    inputField.setText(wordInput00);
                }
            }
        }
    }

    //校验密码能否解锁当前应用
    public final boolean checkPasswordFor(String password) {
        //创建密码工具类
        HashChecker utilVerifyPwd = new HashChecker();
        // resolveEntry maps the password to a record or null. Unlocking also requires lockHelper
        // to confirm that the record's id covers this package, so a valid password for another
        // level is rejected.
        MediaRecord user = utilVerifyPwd.resolveEntry(password);
        if (user != null && lockHelper.containsAppAtLevel(user.recordId, lockedPackageName)) {
            return true;
        } else {
            return false;
        }
    }

    //动画模式下每次点击图标的提示语
    public String getAttemptMessage() { // 解锁失败的个性化提示语
        // Incremented first, so the first tap gives 1. Any count past 12 is held at 12, and the
        // default case also returns the last hint.
        attemptCount++;
        if (attemptCount > 12) {
            attemptCount = 12;
        }
        switch (attemptCount) {
            case 1:
                return getString(StringIds.lockHint1);
            case 2:
                return getString(StringIds.lockHint2);
            case 3:
                return getString(StringIds.lockHint3);
            case 4:
                return getString(StringIds.lockHint4);
            case 5:
                return getString(StringIds.lockHint5);
            case 6:
                return getString(StringIds.lockHint6);
            case 7:
                return getString(StringIds.lockHint7);
            case 8:
                return getString(StringIds.lockHint8);
            case 9:
                return getString(StringIds.lockHint9);
            case 10:
                return getString(StringIds.lockHint10);
            case 11:
                return getString(StringIds.lockHint11);
            case 12:
                return getString(StringIds.lockHint12);
            default:
                return getString(StringIds.lockHint12);
        }
    }

    /**
     * Show the wrong password dialog
     */
    public final void showInvalidDialog() {
        // Used both for an empty submission and for the first three wrong answers; it does not
        // change failCount.
        MessageDialog messageDialog = new MessageDialog(AppLockPwdActivity.this);
        messageDialog.setTitle(StringIds.invalidPasswordTitle);
        messageDialog.showMessage(StringIds.invalidPasswordMessage);
        messageDialog.setExtraButton(StringIds.invalidPasswordButton, null);
        messageDialog.show();
    }

    public final void startLockout() { //计算等待时间并锁定
        // Wait = 2^(failCount-4) * 6 seconds. Failure 4 gives 6, failure 5 gives 12, failure 6
        // gives 24, and failure 10 gives 384. Failure 11 would give 768, which is capped to 600.
        waitTime = (long) (Math.pow(2, failCount - 3 - 1) * 6.0);
        if (600L <= waitTime) {
            waitTime = 600L;
        }

        Bundle bundle = new Bundle();
        bundle.putLong("waitTime", waitTime);
        // The lockout dialog is shown right after the loading dialog starts its timed wait.
        messageHandler.sendEmptyMessage(SHOW_LOAD_MODE);

        // 弹出锁定时间对话框
        showLockoutDialog(0, bundle);
    }

    /**
     * Shared by the PIN and password layouts; both fields are cleared whichever one was used.
     */
    public final void handleWrongInput() { // 密码输入错误: 3次以内弹出提示，超过则锁定
        pinInput.setText("");
        passwordInput.setText("");
        failCount++;
        // Failures 1 to 3 show the invalid dialog; from the fourth on, every failure starts a
        // longer lockout.
        if (failCount <= 3) {
            // 弹出对话框提示密码输入错误
            showInvalidDialog();
        } else {
            startLockout();
        }
    }

    //长按后开启计时器，2秒后显示输入框
    public final void startIdleTimer() {
        // Any earlier timer is stopped first, so a second long press restarts the two seconds
        // instead of scheduling twice.
        cancelIdleTimer();
        if (idleTimer == null) {
            idleTimer = new Timer();
        }

        // The task runs on the Timer's thread, so it only posts a message and lets the handler
        // change views on the main thread.
        if (idleTask == null) {
            idleTask = new TimerTask() {
                @Override
                public void run() {
                    AppLockPwdActivity.this.messageHandler.sendEmptyMessage(SHOW_INPUT_MODE);
                }
            };
        }

        if (idleTimer != null && idleTask != null)
            idleTimer.schedule(idleTask, 2000); //最后开启线程
    }

    /**
     * Called on finger lift and before each new schedule; nulling both fields lets the next start
     * build new objects.
     */
    public final void cancelIdleTimer() {
        if (idleTimer != null) { //之前已经开启计时器，将其停止，避免重复
            idleTimer.cancel();
            idleTimer = null;
        }
        if (idleTask != null) {
            idleTask.cancel();
            idleTask = null;
        }
    }

    private static final int SHOW_LOAD_MODE = 1; // 超过三次后显示等待框并计时
    private static final int SHOW_INPUT_MODE = 2; // 显示密码输入框
    private static final int ENABLE_LOCK_BUTTON = 3; // 等待结束，恢复输入提示
    private static final int SHOW_DETAILS_MODE = 4; // 点击动画图标，显示提示语或校验密码
    private static final int SHOW_ORIGIN_MODE = 5; // 点击输入框，清空并切换为密码输入

    //显示动画输入模式（样式7，8）
    public void showInputMode() {
        // Types 7 and 8: only the overlay stays visible, and the input field is hidden until a
        // corner double tap or a long hold.
        overlayLayout.setVisibility(View.VISIBLE);
        hintLayout.setVisibility(View.GONE); //去掉其他框
        pinLayout.setVisibility(View.GONE);

        overlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftKeyboardUtil.hideKeyboard(AppLockPwdActivity.this);
            }
        });

        // Type 8 reverses type 7's colour pair for both the background and the field's text.
        if (lockType == AppLockScreenActivity.SCREEN_TYPE_8) {
            overlayLayout.setBackgroundColor(getResources().getColor(ColorRes.lockSecondary));
            inputField.setBackgroundResource(ResourceIds.inputBackgroundStyle8);
            inputField.setTextColor(getResources().getColor(ColorRes.lockPrimary));
        }
        if (lockType == AppLockScreenActivity.SCREEN_TYPE_7) {
            overlayLayout.setBackgroundColor(getResources().getColor(ColorRes.lockPrimary));
            inputField.setBackgroundResource(ResourceIds.inputBackgroundStyle7);
            inputField.setTextColor(getResources().getColor(ColorRes.lockSecondary));
        }
        inputField.setVisibility(View.GONE);
    }

    /**
     * The default layout for any type other than 7 to 10. The record's level decides whether the
     * PIN field and button are shown at all.
     */
    public void showPinMode(LockAppData lockData) {
        pinLayout.setVisibility(View.VISIBLE);
        hintLayout.setVisibility(View.GONE); //去掉其他框
        overlayLayout.setVisibility(View.GONE);

        // Tapping the layout background dismisses the keyboard.
        pinLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
            }
        });

        // Same flow as the password button: throttle fast taps, reject empty input with a dialog,
        // unlock on a match, otherwise count the failure.
        pinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断点击时间间隔,过快直接拦截
                if (ClickGuard.isFastClickWithin(1000)) {
                    return;
                }

                String password = pinInput.getText().toString().trim();
                if (StringHelper.isEmpty(password)) { // 密码为空
                    AppLockPwdActivity.this.showInvalidDialog();
                    pinInput.setText("");
                } else {
                    if (AppLockPwdActivity.this.checkPasswordFor(password)) {
                        LogTracer.info("AppLockTask", "AppLockPwdActivity: UnLock:" + lockedPackageName);

                        SoftKeyboardUtil.hideKeyboard(AppLockPwdActivity.this); //隐藏键盘
                        AppPreferences.putBoolean2("applock_pwdstatus", false, AppLockPwdActivity.this);

                        finish();
                    } else {
                        AppLockPwdActivity.this.handleWrongInput();
                    }
                }
            }
        });

        pinInput.setTypeface(Typeface.SANS_SERIF); //修改字体

        // addTextChangedListener:Add a new TextWatcher to the list of those watching this text
        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (pinInput.getText().toString().length() > 0) {
                    //如果有密码，设置为中间显示
                    pinInput.setGravity(Gravity.CENTER);
                } else {
                    pinInput.setGravity(Gravity.LEFT);//否则，设置为左边显示
                }
            }

        });

        // The background image is chosen by lockType through AppLockScreenActivity.
        int drawableId = AppLockScreenActivity.getLockImageResId(lockType);

        // Decoding failures are ignored; the layout then keeps its default background.
        try {
            bitmap = AppLockManager.loadSampledBitmap(this, drawableId, 2);
            if (bitmap != null) {
                pinLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
            }
        } catch (Exception e) {
        }

        //级别为1时隐藏输入框和按钮
        if(lockData!=null&&lockData.getLevel()==1){
            // Level 1 hides the PIN input. It can still be shown by a corner double tap or a long
            // hold, since SHOW_INPUT_MODE makes both visible for types below 7.
            pinInput.setVisibility(View.GONE);
            pinButton.setVisibility(View.GONE);
        }else{
            pinInput.setVisibility(View.VISIBLE);
            pinInput.setFocusable(true);
            pinInput.setFocusableInTouchMode(true);
            pinInput.requestFocus();
            pinButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The back callback is unregistered first, then the dialog is dismissed and dropped so a
     * running lockout thread sends no follow-up message.
     */
    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backInvokedCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backInvokedCallback);
        }

        super.onDestroy();
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
            waitDialog = null;
        }

        //回收背景图片
        if (bitmap != null) {
            // The bitmap was set as the PIN layout's background in showPinMode; recycling frees
            // its pixel memory once the views are gone.
            bitmap.recycle();
        }
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the lock screen as showing each time it resumes; only a successful unlock sets
        // this back to false.
        AppPreferences.putBoolean2("applock_pwdstatus", true, AppLockPwdActivity.this);

        //初始化UI控件
        initViews();
        // After initViews rebuilds the layout, the keyboard is hidden for the active mode's input,
        // so the user must reveal or tap the field again.
        if (lockType == AppLockScreenActivity.SCREEN_TYPE_9 || lockType == AppLockScreenActivity.SCREEN_TYPE_10) { //9,10动画模式
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
        } else if (lockType == AppLockScreenActivity.SCREEN_TYPE_7 || lockType == AppLockScreenActivity.SCREEN_TYPE_8) { //7,8动画模式
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
        } else { //别的模式
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
        }
    }
}
