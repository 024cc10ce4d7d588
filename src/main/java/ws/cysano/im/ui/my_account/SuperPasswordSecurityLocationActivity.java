/*
 * Lets the user confirm a security location on a map and then sends a super password change whose
 * secure cookie is built from keys tied to that location. Setup shows a loading dialog with a five
 * second timeout and asks for the map; onMapReady starts network location updates, or in search
 * mode centres on coordinates from the intent, and the first fix is turned into grid indexes
 * stored on the application object. Confirm leads, through a dialog, to
 * SuperPasswordInputAlertContentActivity, whose OK result closes this screen. The broadcast
 * receiver drives the server steps: GET_SPACEURL builds and sends the change command,
 * MODIFY_SUPERPASSWORD saves keys or sets the space URL, and SET_SPACEURL finishes. The receiver
 * and client callback are registered in onResume and removed in onPause, and timeoutHandler
 * carries both the location timeout and connection indications.
 */
package ws.cysano.im.ui.my_account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import app.db2.AppPreferences;
import app.db2.SettingDao;
import app.db2.UserInfoStore;

import app.core2.AppSession;
import app.crypto.AesCipher;
import app.crypto.KeyedAesCipher;
import app.crypto2.LocalKeyChain;
import app.dialog2.MessageDialog;
import app.lorrovel.KeyUploadThread;
import app.superpassword.SuperPasswordUtils;
import app.util.ClickGuard;
import app.util.CMTracer;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.LoginSupport;
import app.util.PackageUtil;
import app.util.PhoneSmsUtil;
import app.util.PhoneUtils;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;
import app.util.ToastUtil;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.config.AppPaths;
import app.config.AppRuntime;
import app.config.FilePaths;
import crypto.AESKeyManager;
import app.storage.CloudFileReader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ChangeSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.my_account.view.MapRectView;
import ws.cysano.im.ui.view.BaseGoogleMapActivity;

public class SuperPasswordSecurityLocationActivity extends
        BaseGoogleMapActivity implements OnClickListener, OnMapReadyCallback {
    public TextView titleView;
    public RelativeLayout loadingLayout;
    public RelativeLayout contentLayout;
    public RelativeLayout bottomLayout;
    public LoadingDialog progressDialog;
    public MapRectView zoomRectView;
    public MapRectView distanceRectView;

    /**
     * Filled in onCreate with the English name of the SIM country.
     */
    public String userName = "";
    /**
     * Attempts value from the lockout broadcast; three or more picks the stateLockedHours dialog,
     * anything lower picks stateTimeout.
     */
    public int leftTime;
    /**
     * Whole hours, rounded up, from the seconds in extra_left_hour; 5400 seconds gives 1.5 and
     * then 2, and a missing extra (-1) gives a tiny negative that rounds up to 0.
     */
    public int leftHours;
    /**
     * Bound email read from settings; it is the first field of the recovery string and the owner
     * name for the cloud upload.
     */
    public String accountName;
    /**
     * Set in requestNetworkLocation and cleared in onDestroy; it is null until the map is ready.
     */
    public LocationManager locationManager;
    /**
     * Null until onMapReady, so the location listener checks it before drawing.
     */
    public GoogleMap googleMap;
    public CameraPosition cameraPosition;
    public Jucore jucore;
    public IClientInstance clientInstance;
    public AppSession securityConfig;
    /**
     * The first network fix; later fixes are ignored because firstFix is cleared.
     */
    public Location lastLocation;

    /**
     * The "from" extra; the value "modifypwd" is passed on to the next screen.
     */
    public String fromSource;
    /**
     * Dot-separated cookie from the GET_SPACEURL broadcast; its version field and field count
     * decide which key path changeSuperPassword takes.
     */
    public String secureCookie;
    /**
     * URL-safe Base64 wrap of the random key under the password-derived key; filled by
     * generateKeyFiles or deriveSecureKeys and stays null until one of them runs.
     */
    public String encryptedPassword;
    /**
     * URL-safe Base64 wrap of the random key under the location-derived recovery key; set
     * alongside encryptedPassword.
     */
    public String encryptedToken;
    /**
     * Lets a successful connection indication (message 100000) trigger changeSuperPassword.
     */
    public boolean verifying;

    /**
     * Only the first non-null fix in normal mode stores a location, stops updates and draws the
     * map.
     */
    public boolean firstFix = true;
    /**
     * Counts connection failures; the third failure gives up with dialog 8.
     */
    public int retryCount = 0;
    /**
     * When true, network fixes only reveal the confirm button and the map centres on
     * searchLatitude and searchLongitude from the intent.
     */
    public boolean searchMode;
    public double searchLatitude;
    public double searchLongitude;

    /**
     * Dialog codes for showDialogByType; codes 7, 8 and 10 are passed as literals, and a code with
     * no case shows nothing.
     */
    public final int stateNone = 0;

    public final int stateVerifyFailed = 2;
    public final int stateLockedTimed = 3;
    public final int stateLockedHours = 4;
    public final int stateTimeout = 5;
    public final int stateNetworkError = 6;
    public final int stateNoLocation = 9;
    /**
     * Set only after keys.txt is written in generateKeyFiles; on success it chooses between
     * setting the space URL, which then uploads that file, and finishing at once with a key upload
     * thread.
     */
    public boolean keysSaved = false;
    public boolean followCamera = true;
    /**
     * One-shot guard in search mode, so the confirm button is revealed on the first fix only.
     */
    public boolean locationPending = true;
    /**
     * Receives what 1 after 5000 ms from showProgressDialog, or at once on the first fix, and what
     * 100000 from the client callback registered in onResume.
     */
    public Handler timeoutHandler = new ActivityHandler(this);
    /**
     * Registered in onResume and unregistered in onPause, so results that arrive while paused are
     * not handled here.
     */
    public BroadcastReceiver passwordReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD"
                    .equals(intent.getAction())) {
                // Every result ends the spinner first, whatever its code.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A missing code reads as -1, which matches no case, so the screen just stays
                // open.
                int errCode = intent.getIntExtra("errCode",
                        -1);
                switch (errCode) {
                    case 0:// 验证成功
                        // Stores the new cookie that changeSuperPassword put into
                        // AppSession.signature, so the local copy matches what was sent.
                        LoginSupport.writeSecureString(SuperPasswordSecurityLocationActivity.this,
                                AppSession.getInstance().signature);
                        // If a key file was just written, the space URL is set first and
                        // SET_SPACEURL finishes later; otherwise the activity finishes now and the
                        // keys are uploaded in the background.
                        if (keysSaved) {
                            setupSpaceUrl(context);
                        } else {
                            saveAndFinish();
                            // The account name is read again from settings right before the upload
                            // thread gets it.
                            accountName = SettingDao.getStringSetting(
                                    AppPreferences.bindedEmailKey,
                                    SuperPasswordSecurityLocationActivity.this);
                            KeyUploadThread keyUploadThread = new KeyUploadThread(
                                    SuperPasswordSecurityLocationActivity.this,
                                    AppSession.getInstance().region, accountName);
                            keyUploadThread.start();
                        }
                        break;
                    // The dialog depends on leftTime, and the failure toast is shown in every
                    // case; for example leftTime 1 shows the stateTimeout dialog plus the toast.
                    case 80853:// 次数过多，被限制
                        leftTime = intent.getIntExtra("extra_left_time", -1);
                        if (leftTime >= 3) {
                            showDialogByType(stateLockedHours);
                        } else if (leftTime >= 1) {
                            showDialogByType(stateTimeout);
                        } else {
                            showDialogByType(stateTimeout);
                        }
                        showDialogByType(stateVerifyFailed);
                        break;
                    case 80865:
                        // Casting to double before dividing keeps the fraction so that ceil can
                        // round up; 3601 seconds becomes 2 hours.
                        leftHours = (int) Math
                                .ceil((double) intent.getIntExtra(
                                        "extra_left_hour", -1) / 3600);
                        showDialogByType(stateLockedTimed);
                        break;
                }
            } else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(intent
                    .getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Only success finishes; any other code leaves the user on the map with the
                // spinner gone.
                if (intent.getIntExtra("errCode", -1) == 0) {
                    saveAndFinish();
                }
            } else if ("ws.cysano.im.model.constant.GET_SPACEURL".equals(intent
                    .getAction())) {
                // On success the space URL is saved if present and the returned cookie is stored
                // before the new one is built from it, because changeSuperPassword reads
                // secureCookie.
                if (intent.getIntExtra("errCode", -1) == 0) {
                    secureCookie = intent.getStringExtra("extra_user_secure_cookie");
                    String spaceurl = intent.getStringExtra("extra_user_space_url");
                    if (spaceurl != null) {
                        SettingDao.saveSetting(FilePaths.cloudSpaceUrlKey,  spaceurl, context);
                    }
                    LoginSupport.writeSecureString(SuperPasswordSecurityLocationActivity.this, secureCookie);
                    changeSuperPassword();
                }
            }
        }
    };

    /**
     * Holds the activity through a SoftReference so queued messages do not keep it strongly
     * reachable, and drops messages once the activity is gone or finishing.
     */
    public static class ActivityHandler extends Handler {
        public SoftReference activityRef;

        public ActivityHandler(SuperPasswordSecurityLocationActivity activity) {
            this.activityRef = new SoftReference(activity);
        }

        @Override
        public void handleMessage(Message message) {
            SuperPasswordSecurityLocationActivity activity =
                    (SuperPasswordSecurityLocationActivity) this.activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            int msgType = message.what;
            switch (msgType) {
                // Connection indication stored under "connect"; only result 0 with verifying set
                // sends the change command again.
                case 100000:
                    Bundle data = message.getData();
                    ClientConnectedIndication client =
                            (ClientConnectedIndication) data.getSerializable("connect");
                    switch (client.result) {
                        case 0:
                            if (activity.verifying) {
                                activity.changeSuperPassword();
                            }
                            break;
                    }
                    break;
                // Location timeout, posted with a delay by showProgressDialog or at once by the
                // first fix.
                case 1:
                    activity.onLocationTimeout();
                    break;
            }

        }

    }

    /**
     * Splits the key path for cookies that already carry a wrapped key: sessionId comes from one
     * cookie field and the wrap key is derived by keychain.pbkdf2Bytes from the double MD5 of
     * settings.language, with sessionId plus primaryKey as bytes and primaryPort and 256 as
     * further arguments. It then Base64-decodes another field and decrypts it into sessionKey.
     * When decryption yields null a fresh 128-bit key is generated, so sessionKey is never null
     * afterwards, which deriveSecureKeys relies on.
     */
    private void restoreRandomKey(AppSession settings, String[] data,
                                  LocalKeyChain keychain) {
        settings.sessionId = data[AppRuntime.statusFailed];
        String loginHash = clientInstance.MD5Digest(clientInstance
                .MD5Digest(settings.language));
        byte[] saltHash = keychain.pbkdf2Bytes(loginHash, (settings.sessionId +
                        settings.primaryKey).getBytes(),
                settings.primaryPort, 256);
        byte[] raw = Base64.decode(data[AppRuntime.statusDone], Base64.URL_SAFE | Base64.NO_WRAP);

        AesCipher cipher = new AesCipher();
        settings.sessionKey = cipher.decryptAes(raw, saltHash);
        if (settings.sessionKey == null) {
            AESKeyManager keyutil = new AESKeyManager();
            settings.sessionKey = keyutil.generateKey128();
        }
        CMTracer.error("randomkey", settings.sessionKey.toString());
    }

    /**
     * Used for version1 cookies with three fields, which carry no wrapped key: makes a new 128-bit
     * random key and a new 16-character salt that becomes sessionId, then wraps the key twice,
     * under a key from the double MD5 of lastErrorMessage and under a key from the recovery
     * string. A separate 256-bit file key is encrypted under a key derived from the Base64 random
     * key and written to keys.txt.
     */
    private void generateKeyFiles(AppSession settings,
                                  ChangeSuperPasswordCmd command, LocalKeyChain keychain) {
        AESKeyManager keyutil = new AESKeyManager();
        byte[] randomkey = keyutil.generateKey128();
        String salt = StringHelper.randomString(16);
        settings.sessionId = salt;
        String loginHash = clientInstance.MD5Digest(clientInstance
                .MD5Digest(AppSession.lastErrorMessage));
        // The salt bytes are the new salt followed by primaryKey, so the same salt must travel in
        // the cookie for the wrap to be undone.
        byte[] saltHash = keychain.pbkdf2Bytes(loginHash, (salt + settings.primaryKey).getBytes(),
                settings.primaryPort, 256);

        encryptedPassword = Base64.encodeToString(
                new AesCipher().encryptAesWithIv(randomkey, saltHash), Base64.URL_SAFE | Base64.NO_WRAP);

        StringBuilder recover = new StringBuilder();
        recover.append(accountName);
        recover.append("_");
        recover.append(command.latitude);
        recover.append("_");
        recover.append(command.longitude);
        recover.append("_");
        recover.append(settings.email);
        recover.append("_");
        recover.append(settings.phoneNumber);
        // The MD5 of the recovery string is kept on the session as fallbackKey and is the input to
        // the second derivation.
        settings.fallbackKey = clientInstance.MD5Digest(recover.toString());
        byte[] checkHash = keychain.pbkdf2Bytes(settings.fallbackKey, (salt + settings.secondaryKey).getBytes(),
                settings.secondaryPort, 256);
        encryptedToken = Base64.encodeToString(
                new AesCipher().encryptAesWithIv(randomkey, checkHash), Base64.URL_SAFE | Base64.NO_WRAP);

        byte[] filekey = keyutil.generateKey256();
        // The file key's wrap key comes from the random key itself, so keys.txt can only be opened
        // once the random key is unwrapped.
        byte[] fileHash = keychain.pbkdf2Bytes(Base64.encodeToString(randomkey, Base64.NO_WRAP),
                (salt + settings.tertiaryKey).getBytes(), settings.tertiaryPort, 256);
        String encfilekey = Base64.encodeToString(new AesCipher().encryptAes(filekey, fileHash),
                Base64.NO_WRAP);
        CloudFileReader downloader = new CloudFileReader();
        try {
            downloader.writeFile(AppPaths.keysDir,
                    "keys.txt", encfilekey);
            // Reached only if writeFile returns without throwing; a failed write leaves keysSaved
            // false and the flow finishes without a cloud upload.
            keysSaved = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // encrypts the session key with keys derived from the password and the location
    private void deriveSecureKeys(AppSession settings,
                                  ChangeSuperPasswordCmd command, LocalKeyChain keychain) {
        // Reuses the sessionId set by restoreRandomKey as the salt, so it must run after that
        // method; the recovery string matches generateKeyFiles field for field, so both paths give
        // cookies of the same shape.
        String loginHash = clientInstance.MD5Digest(clientInstance
                .MD5Digest(AppSession.lastErrorMessage));
        byte[] saltHash = keychain.pbkdf2Bytes(loginHash,
                (settings.sessionId + settings.primaryKey).getBytes(),
                settings.primaryPort, 256);

        encryptedPassword = Base64.encodeToString(
                new AesCipher().encryptAesWithIv(settings.sessionKey, saltHash),
                Base64.URL_SAFE | Base64.NO_WRAP);

        StringBuilder recover = new StringBuilder();
        recover.append(accountName);
        recover.append("_");
        recover.append(command.latitude);
        recover.append("_");
        recover.append(command.longitude);
        recover.append("_");
        recover.append(settings.email);
        recover.append("_");
        recover.append(settings.phoneNumber);
        settings.fallbackKey = clientInstance.MD5Digest(recover.toString());
        byte[] checkHash = keychain.pbkdf2Bytes(settings.fallbackKey,
                (settings.sessionId + settings.secondaryKey).getBytes(),
                settings.secondaryPort, 256);

        encryptedToken = Base64.encodeToString(
                new AesCipher().encryptAesWithIv(settings.sessionKey, checkHash),
                Base64.URL_SAFE | Base64.NO_WRAP);

    }

    /**
     * Fine accuracy, low power and no cost; the result is only logged, and updates are always
     * requested from the network provider.
     */
    private Criteria buildLocationCriteria() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }

    private String buildSecureQAs() {
        // security question and answer, each hashed twice
        AppSession securityConfig = AppSession.getInstance();
        // Produces a one-element array such as [{"q":"<md5>","a":"<md5>"}], the email standing for
        // the question and the phone number for the answer; an exception returns null, which is
        // then sent as command.secureQAs.
        try {
            JSONObject json = new JSONObject();
            json.put("q", clientInstance
                    .MD5Digest(clientInstance.MD5Digest(securityConfig.email)));
            json.put("a",
                    clientInstance.MD5Digest(clientInstance
                            .MD5Digest(securityConfig.phoneNumber)));

            List entry = new ArrayList();
            entry.add(json);
            org.json.simple.JSONArray json2 = new org.json.simple.JSONArray();
            json2.addAll(entry);
            return json2.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Listens for the three result actions with a receiver that is not exported, so only
     * broadcasts from inside the app arrive; called from onResume and paired with the unregister
     * in onPause.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter(
                "ws.cysano.im.model.constant.SET_SPACEURL");
        intentFilter
                .addAction("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD");
        intentFilter.addAction("ws.cysano.im.model.constant.GET_SPACEURL");
        PhoneUtils.registerNotExportedReceiver(this, passwordReceiver,
                intentFilter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, as the platform needs window features set before
        // content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题栏

        setContentView(ResourceIdsGroupG.activitySuperPasswordSecurityLocation);
        findViewById(ResourceIds2.confirmButton).setOnClickListener(this);
        findViewById(ResourceIds2.backButton).setOnClickListener(this);
        ((TextView) findViewById(ResourceIds2.headerTitle))
                .setText(ResourceIds3.securityLocationTitle);

        userName = PhoneSmsUtil.getSimCountry(this).englishName;

        // findViews must run before initFromIntent, which toggles loadingLayout and contentLayout.
        findViews();
        initFromIntent();
    }

    private void initFromIntent() {
        Intent intent = getIntent();
        // Search coordinates default to 0.0 when the extras are missing.
        fromSource = intent.getStringExtra("from");
        searchMode = intent.getBooleanExtra("search", false);

        if (searchMode) {
            searchLatitude = intent.getDoubleExtra("latitude", 0.0);
            searchLongitude = intent.getDoubleExtra("longitude", 0.0);
        }
        securityConfig = AppSession.getInstance();

        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();

        accountName = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this);
        loadingLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        // getMapAsync calls onMapReady later, and location updates start there, not here.
        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(ResourceIds2.mapFragment);
        mapFragment.getMapAsync(this);
        // The dialog's five second timer fires onLocationTimeout even if no fix ever arrives.
        showProgressDialog();
        FileUtils.checkLocationPermission(this);
    }

    private void showProgressDialog() {
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.show();
        // Message what 1 ends in onLocationTimeout, which dismisses this dialog and shows the
        // no-location dialog if nothing was stored.
        timeoutHandler.sendEmptyMessageDelayed(1, 5000);
    }

    private void findViews() {
        loadingLayout = (RelativeLayout) findViewById(ResourceIds2.loadingLayout);
        contentLayout = (RelativeLayout) findViewById(ResourceIds2.contentLayout);
        bottomLayout = (RelativeLayout) findViewById(ResourceIds2.bottomLayout);
        titleView = (TextView) findViewById(ResourceIds2.titleText);
        titleView
                .setText(ResourceIds3.locationHint);

        zoomRectView = (MapRectView) findViewById(ResourceIds2.zoomRectView);
        distanceRectView = (MapRectView) findViewById(ResourceIds2.distanceRectView);
    }

    /**
     * Builds and sends the change command: region is a triple MD5 of lastErrorMessage and serves
     * as passwordToken, while coordinates are sent as grid indexes cast to long, so 55556.0
     * becomes "55556". The cookie's version and field count pick the key path: version2, or
     * version1 with six fields, restore and rewrap the existing key, version1 with three fields
     * makes new keys, and any other shape or a null cookie derives nothing.
     */
    private void changeSuperPassword() {
        KexinApp application = (KexinApp) getApplication();
        AppSession securityConfig = AppSession.getInstance();
        ChangeSuperPasswordCmd command = new ChangeSuperPasswordCmd();
        String region = clientInstance
                .MD5Digest(clientInstance.MD5Digest(clientInstance
                        .MD5Digest(AppSession.lastErrorMessage)));
        String pls_login_pwd = clientInstance
                .MD5Digest(clientInstance.MD5Digest(AppSession.lastErrorMessage));

        command.deviceId = clientInstance.GetDeviceID(null, 0);
        command.userId = clientInstance.GetUserID();
        command.token = clientInstance.GetLoginToken();
        command.emailMd5 = clientInstance.MD5Digest(accountName);
        command.oldPasswordToken = clientInstance
                .MD5Digest(securityConfig.title);
        command.latitude = String.valueOf((long) application.lastLatitude);
        command.longitude = String.valueOf((long) application.lastLongitude);
        command.radius = 1;// 半径
        command.gpsHint = Base64.encodeToString(new AesCipher()
                .encryptAesWithIv(securityConfig.countryCode.getBytes(),
                        KexinApp.keyBytes), Base64.URL_SAFE | Base64.NO_WRAP);
        AppSession.getInstance().region = region;
        if (secureCookie != null) {
            // Splitting on dots works because every Base64 field uses the URL-safe alphabet with
            // no wrapping, which never produces a dot.
            String[] data = secureCookie.split("\\.");
            String version = data[AppRuntime.currentState];
            String method = data[AppRuntime.statusBusy];
            LocalKeyChain keychain = new LocalKeyChain();
            if ("version2".equals(version)) {
                restoreRandomKey(securityConfig, data, keychain);
                deriveSecureKeys(securityConfig, command, keychain);
            } else if ("version1".equals(version)) {
                if (data.length == 3) {
                    generateKeyFiles(securityConfig, command, keychain);
                } else if (data.length == 6) {
                    restoreRandomKey(securityConfig, data, keychain);
                    deriveSecureKeys(securityConfig, command, keychain);
                }
            }
        }

        try {
            StringBuilder chain = new StringBuilder();
            // The new cookie has seven dot-separated fields: version2, 200, the wrapped login
            // hash, algver1, sessionId, encryptedPassword and encryptedToken.
            chain.append("version2.200.");
            chain.append(Base64.encodeToString(new AesCipher()
                    .encryptAesWithIv(pls_login_pwd.getBytes(), KexinApp.keyBytes), Base64.URL_SAFE | Base64.NO_WRAP));
            chain.append(".algver1.");
            chain.append(securityConfig.sessionId);
            chain.append(".");
            chain.append(encryptedPassword);
            chain.append(".");
            chain.append(encryptedToken);
            command.secureCookie = chain.toString();

            CMTracer.info("SuperPasswordSecurityLocationActivity",
                    "change superpassword new secureCookie created");

            // Saved as the session signature; the MODIFY_SUPERPASSWORD success branch writes it to
            // secure storage.
            securityConfig.signature = command.secureCookie;
        } catch (Exception e) {
            e.printStackTrace();
        }

        command.passwordToken = region;
        command.secureQAs = buildSecureQAs();

        clientInstance.ChangeSuperPassword(0, 7, command, 0);
    }

    /**
     * Stores the session title encrypted with the local key, then encrypted again using the double
     * MD5 of lastErrorMessage, and finishes with RESULT_OK; the success screen opens only when
     * notifications are on.
     */
    private void saveAndFinish() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        KeyedAesCipher crypto = new KeyedAesCipher();
        byte[] testval = crypto.encrypt(AppSession.getInstance().title,
                UserInfoStore.getLocalKey(this));

        String password = clientInstance
                .MD5Digest(clientInstance.MD5Digest(AppSession.lastErrorMessage));
        byte[] encbytes = crypto.encryptBytes(password, testval);
        UserInfoStore.putEncryptedKey(this, encbytes);

        if (AppSession.getInstance().isNotificationOn) {
            Intent intent2 = new Intent(SuperPasswordSecurityLocationActivity.this,
                    SetSuperPasswordSuccessActivity.class);
            startActivity(intent2);
        }

        setResult(RESULT_OK);
        FileUtils.release(this);
        finish();
    }

    /**
     * ping the server
     */
    private void pingServer() {
        // userStatus is 3 during the ping, 1 after connecting and 0 on codes -1 or -2; other codes
        // leave it at 3 with the spinner showing.
        progressDialog.show();
        AppSession.getInstance().userStatus = 3;
        PingRespond respond = clientInstance.Ping(10000);
        int errorCode = respond.errorCode;
        if (errorCode == 0) {
            clientInstance.Connect(respond.bestServerPing, respond.nPort);
            AppSession.getInstance().userStatus = 1;
        } else if (errorCode == -1
                || errorCode == -2) {
            AppSession.getInstance().userStatus = 0;
            handleConnectFailure();
        }
    }

    /**
     * Ignored once finishing; failures one and two show retry dialog 7, whose OK pings again, and
     * the third shows dialog 8 and sets userStatus 4.
     */
    private void handleConnectFailure() {
        if (isFinishing()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (++retryCount > 2) {
            AppSession.getInstance().userStatus = 4;
            showDialogByType(8);
            return;
        }
        showDialogByType(7);
    }

    /**
     * Prefers a saved space URL and otherwise asks the storage instance to create one for the
     * account; an empty result shows a toast and nothing is sent. The password token is the same
     * triple MD5 as region, URL-encoded before setSpaceUrl.
     */
    private void setupSpaceUrl(Context context) {
        String savedUrl = SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey, context);
        String spaceUrl = StringHelper.isEmpty(savedUrl)
                ? Jucore.getInstance().getS3StorageInstance().CreateStorageSpaceRootUrl(accountName)
                : savedUrl;
        if (!StringHelper.isEmpty(spaceUrl)) {
            SettingDao.saveSetting(FilePaths.cloudSpaceUrlKey, spaceUrl, context);
            String passwordToken = clientInstance
                    .MD5Digest(clientInstance.MD5Digest(clientInstance
                            .MD5Digest(AppSession.lastErrorMessage)));
            String emailMd5 = clientInstance.MD5Digest(accountName);
            try {
                String encodedToken = URLEncoder.encode(passwordToken, "utf-8");
                Jucore.getInstance().getClientInstance().setSpaceUrl(0L, 14, emailMd5, encodedToken, spaceUrl, 0L);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new AESKeyManager().generateKey256();
                        // The upload call sits in the loop condition, so the empty loop stops at
                        // the first completed attempt.
                        String url = SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey,
                                SuperPasswordSecurityLocationActivity.this);
                        // up to three upload attempts
                        for (int i = 0; i < 3 && !Jucore.getInstance().getS3StorageInstance()
                                .UploadSmallFileToCloud(AppPaths.keysDir + "keys.txt", "keys.txt", null, null, null,
                                        "text/plain", accountName, url).completed; i++) {
                        }
                        SettingDao.saveBooleanSetting("uploadCloud", true, SuperPasswordSecurityLocationActivity.this);
                    }
                }).start();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return;
        }
        ToastUtil.showToast(this, "\u83b7\u53d6 spaceUrl\u5931\u8d25");
    }

    /**
     * Only the network provider is used, with a 500 ms minimum interval and no minimum distance;
     * if it is absent or disabled no fix arrives and the timeout shows the no-location dialog.
     */
    private void requestNetworkLocation() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        String bestProvider = locationManager.getBestProvider(buildLocationCriteria(), true);
        CMTracer.info("requestLocationUpdates provider", "provider = " + bestProvider);
        List<String> listProviders = locationManager.getAllProviders();
        if (listProviders.contains(LocationManager.NETWORK_PROVIDER)
                && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, locationListener);
        } else {
            CMTracer.info("SuperPasswordSecurityLocationActivity", "no register");
        }
    }

    /**
     * register for network provider
     */
    public final LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // In search mode a fix only reveals the confirm button once, and its coordinates are
            // ignored.
            if (searchMode) {
                if (locationPending) {
                    locationPending = false;
                    showConfirmButton();
                }
                return;
            }

            if (location != null) {
                // The first fix stops further updates and replaces the pending five second timeout
                // with an immediate message; the message is handled after this callback returns,
                // when storeLocationInApp has already stored a non-zero index.
                if (firstFix) {
                    showConfirmButton();
                    firstFix = false;
                    lastLocation = location;
                    CMTracer.info("log", "Location changed : Lat: "
                            + location.getLatitude() + " Lng: "
                            + location.getLongitude());
                    if (lastLocation != null && locationManager != null) {
                        locationManager.removeUpdates(locationListener);
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        if (timeoutHandler.hasMessages(1)) {
                            timeoutHandler.removeMessages(1);
                        }
                        timeoutHandler.sendEmptyMessage(1);
                    }
                    storeLocationInApp(location);
                    // The fix may arrive before onMapReady, in which case it is stored but not
                    // drawn.
                    if (googleMap != null) {
                        showLocationIfValid(lastLocation);
                    }
                }

            }

        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String arg0) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Every status change re-requests network updates with the same 500 ms interval.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, locationListener);
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    System.out.println("Network location out of service\n");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    System.out.println("Network location temporarily unavailable\n");
                    break;
                case LocationProvider.AVAILABLE:
                    System.out.println("Network location available again\n");
                    break;
            }

        }
    };

    /**
     * Start at 15 but onMapReady resets both to 14; targetZoom is where the camera snaps back when
     * zoom leaves 13 to 16.
     */
    public float zoomLevel = 15f;
    public float targetZoom = 15f;

    private void resetZoomLevels() {
        zoomLevel = 14f;
        targetZoom = 14f;
    }

    private void storeLocationInApp(Location location) {
        KexinApp application = (KexinApp) getApplication();
        // Stores grid indexes: degrees are shifted to be non-negative and divided into
        // 0.0018-degree cells, rounding up; latitude 10.0 gives 100/0.0018 = 55555.6, so 55556.
        // Only latitude -90 gives 0, the value other methods read as no location.
        application.lastLatitude = (Math.ceil((location.getLatitude() + 90) / 0.0018));
        application.lastLongitude = (Math.ceil((location.getLongitude() + 180) / 0.0018));// 180度

    }

    /**
     * Distances of 25 pixels or less are ignored, leaving the view's earlier value.
     */
    private void showDistance(int disrance, MapRectView mapRectView) {
        if (mapRectView != null) {
            if (disrance > 25) {
                mapRectView.setDistance(disrance);
                mapRectView.invalidate();
            }
        }
    }

    /**
     * Builds a Location from the intent coordinates; the "gps" provider name is only a label.
     */
    private void locateSearchedPoint() {
        Location location = new Location("gps");
        location.setLatitude(searchLatitude);
        location.setLongitude(searchLongitude);
        showLocationOnMap(location);
    }

    /**
     * Only the north-east and south-west screen points are used: half their vertical pixel gap
     * goes to distanceRectView, so y 200 and 600 give 200. Requires googleMap to be set.
     */
    private void updateRectangles(LatLng northeast, LatLng southwest,
                                  LatLng south, LatLng west) {
        Projection projection = googleMap.getProjection();

        if (projection != null) {
            Point point1 = projection.toScreenLocation(northeast);
            Point point2 = projection.toScreenLocation(southwest);
            projection.toScreenLocation(south);
            projection.toScreenLocation(west);
            int distance = (point2.y - point1.y) / 2;
            showDistance(distance, distanceRectView);
            CMTracer.info("SuperPasswordSecurityLocationActivity", "show google map rect y1 = " + point2.y + " y2 = " + point1.y);
        } else
            CMTracer.info("SuperPasswordSecurityLocationActivity", "projection null");
    }

    /**
     * Offsets that keep the grid arithmetic non-negative, matching the shifts in
     * storeLocationInApp.
     */
    private static final double baseLatitude = 90;
    private static final double baseLongitude = 180;

    private void showLocationOnMap(Location location) {
        if (location == null) {
            Toast.makeText(SuperPasswordSecurityLocationActivity.this,
                    "Location Failed", Toast.LENGTH_SHORT).show();
            return;
        }

        // Clears earlier drawings so each redraw starts empty.
        googleMap.clear();

        double lng = 0;
        double lat = 0;
        if (location != null) {
            // Snaps to the upper edge of the location's cell; latitude 10.0 becomes 55556 × 0.0018
            // − 90, about 10.0008.
            lng = (Math.ceil((location.getLongitude() + baseLongitude) / 0.0018) * 0.0018)
                    - baseLongitude;
            lat = (Math.ceil((location.getLatitude() + baseLatitude) / 0.0018) * 0.0018)
                    - baseLatitude;
        }
        // Stores the indexes again so a searched or debug-mode point, not only a network fix, is
        // what the command sends.
        storeLocationInApp(location);
        // Clearing debugMode stops the camera listener from redrawing when this camera move lands.
        MapRectView.debugMode = false;
        // Subtracting half a cell aims the camera at the cell centre, about 9.9999 for latitude
        // 10.0.
        cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(lat - 0.0009, lng - 0.0009)).zoom(zoomLevel)
                .bearing(0).tilt(30).build();

        googleMap.animateCamera(CameraUpdateFactory
                .newCameraPosition(cameraPosition));

        // The frame runs from one cell above the snapped edge to two cells below it, three cells
        // in all; for 10.0008 that is about 10.0026 down to 9.9972.
        double lat1 = lat + 0.0018;
        double lng1 = lng + 0.0018;
        double lat2 = lat - 0.0036;
        double lng2 = lng - 0.0036;
        updateRectangles(new LatLng(lat1, lng1), new LatLng(lat2, lng1),
                new LatLng(lat2, lng2), new LatLng(lat1, lng2));
    }

    private void showConfirmButton() {
        findViewById(ResourceIds2.confirmButton).setVisibility(View.VISIBLE);
    }

    /**
     * Wrapper used by the first fix and the camera listener; null shows a toast instead of
     * drawing.
     */
    private void showLocationIfValid(Location location) {
        if (location == null) {
            Toast.makeText(SuperPasswordSecurityLocationActivity.this,
                    "Location Failed", Toast.LENGTH_SHORT).show();
            return;
        }

        showLocationOnMap(location);
    }

    /**
     * Shows the message for a code; stateVerifyFailed is a toast, not a dialog, and code 10 is the
     * only one that continues the flow.
     */
    public void showDialogByType(int specialtype) {
        switch (specialtype) {
            case stateNone:
                MessageDialog infoDialog0 = new MessageDialog(this);
                infoDialog0
                        .setTitle(
                                ResourceIds3.tipTitle);
                infoDialog0.showMessage(ResourceIds3.generalErrorMessage);
                infoDialog0.setExtraButton(ResourceIds3.okButton, null);
                infoDialog0.show();
                break;
            case stateVerifyFailed:
                ToastUtil.showToast(this, "password verify fail");
                break;
            case stateLockedTimed:
                MessageDialog infoDialog1 = new MessageDialog(this);
                infoDialog1.setTitle(ResourceIds3.lockedTitle);
                infoDialog1.showMessageText(getString(ResourceIds3.lockedHoursMessage, leftHours+""));
                infoDialog1.setExtraButton(ResourceIds3.cancelButton, null);
                infoDialog1.show();
                break;
            case stateLockedHours:
                MessageDialog infoDialog2 = new MessageDialog(this);
                if (SuperPasswordUtils.isSpecialEdition()) {
                    infoDialog2.setTitle(ResourceIds3.specialEditionTitle);
                } else {
                    infoDialog2.setTitle(ResourceIds3.verifyFailedTitle);
                }
                infoDialog2.showMessage(ResourceIds3.verifyFailedMessage);
                infoDialog2.setExtraButton(ResourceIds3.okButton, null);
                infoDialog2.show();
                break;
            case stateTimeout:
                MessageDialog infoDialog3 = new MessageDialog(this);
                infoDialog3
                        .setTitle(
                                ResourceIds3.tipTitle);
                infoDialog3.showMessage(ResourceIds3.verifyFailedMessage);
                infoDialog3.setExtraButton(ResourceIds3.okButton, null);
                infoDialog3.show();
                break;
            case stateNetworkError:
                MessageDialog infoDialog4 = new MessageDialog(this);
                infoDialog4
                        .setTitle(
                                ResourceIds3.tipTitle);
                infoDialog4.showMessage(ResourceIds3.verifyFailedMessage);
                infoDialog4.setExtraButton(ResourceIds3.okButton, null);
                infoDialog4.show();
                break;
            case stateNoLocation:
                MessageDialog infoDialog5 = new MessageDialog(this);
                infoDialog5
                        .setTitle(
                                ResourceIds3.tipTitle);
                infoDialog5.showMessage(ResourceIds3.noLocationMessage);
                infoDialog5.setExtraButton(ResourceIds3.okButton, null);
                infoDialog5.show();
                break;
            // Confirming opens the input screen with request code 1, which onActivityResult waits
            // for; "modifypwd" is forwarded so that screen knows the source.
            case 10:
                MessageDialog infoDialog6 = new MessageDialog(this);
                infoDialog6
                        .setTitle(
                                ResourceIds3.tipTitle);
                infoDialog6.showMessage(ResourceIds3.confirmLocationMessage);
                infoDialog6.setConfirmButton(ResourceIds3.okButton,
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if ("modifypwd".equals(fromSource)) {
                                    Intent intent = new Intent(
                                            SuperPasswordSecurityLocationActivity.this,
                                            SuperPasswordInputAlertContentActivity.class);
                                    intent.putExtra("from", "modifypwd");
                                    startActivityForResult(intent, 1);
                                } else {
                                    Intent intent = new Intent(
                                            SuperPasswordSecurityLocationActivity.this,
                                            SuperPasswordInputAlertContentActivity.class);
                                    startActivityForResult(intent, 1);
                                }
                            }
                        });
                infoDialog6.setCancelButton(ResourceIds3.cancelButton, null);
                infoDialog6.show();
                break;
            // OK pings again, so each retry may call handleConnectFailure once more.
            case 7:
                MessageDialog infoDialog7 = new MessageDialog(this);
                infoDialog7
                        .setTitle(
                                ResourceIds3.connectFailedTitle);
                infoDialog7.showMessage(ResourceIds3.connectRetryMessage);
                infoDialog7.setExtraButton(ResourceIds3.okButton,
                        new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                pingServer();
                            }
                        });
                infoDialog7.show();
                break;
            case 8:
                MessageDialog infoDialog8 = new MessageDialog(this);
                infoDialog8
                        .setTitle(
                                ResourceIds3.connectFailedTitle);
                infoDialog8.showMessage(ResourceIds3.connectFailedMessage);
                infoDialog8.setCancelButton(ResourceIds3.okButton, null);
                infoDialog8.setConfirmButton(ResourceIds3.networkSettingsButton,
                        null);
                infoDialog8.show();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for request 1 passes its data back and closes this screen; a cancel
        // leaves the map open.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Fast repeated taps are dropped.
        if (ClickGuard.isFastClick()) {
            return;
        }

        int id = v.getId();
        if (id == ResourceIds2.backButton) {
            finish();
        } else if (id == ResourceIds2.confirmButton) {
            // Needs location permission and a stored index; 0 means no fix has been stored, so the
            // no-location dialog is shown instead.
            if (FileUtils.checkLocationPermission(this)) {
                if (((KexinApp) getApplication()).lastLatitude == 0) {
                    showDialogByType(9);// no location
                    return;
                }

                showDialogByType(10);
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing updates stops callbacks into a destroyed activity; null guards the case where
        // the map never became ready.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        if (this.googleMap != null) {
            // Both zoom values become 14 before any drawing, so the first camera move uses 14.
            resetZoomLevels();
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            requestNetworkLocation();
            this.googleMap.setOnCameraChangeListener(new OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition ev) {
                    float currentZoom = ev.zoom;
                    // Zoom outside 13 to 16 animates back to targetZoom; zooming to 17 returns to
                    // 14.
                    if (currentZoom < 13 || currentZoom > 16) {
                        SuperPasswordSecurityLocationActivity.this.googleMap
                                .animateCamera(CameraUpdateFactory.zoomTo(targetZoom));
                        return;
                    }
                    // Only in debug mode does the camera target become the drawn location, with
                    // the new zoom kept.
                    if (MapRectView.debugMode) {
                        targetZoom = currentZoom;
                        zoomLevel = ev.zoom;
                        Location location = new Location("gps");
                        LatLng latlng = ev.target;
                        location.setLatitude(latlng.latitude);
                        location.setLongitude(latlng.longitude);
                        showLocationIfValid(location);
                    }
                }
            });

            // Search mode draws the intent point at once, while updates still run only to reveal
            // the confirm button.
            if (searchMode) {
                locateSearchedPoint();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the two registrations made in onResume.
        jucore.unRegistInstCallback();
        unregisterReceiver(passwordReceiver);
        SoftKeyboardUtil.hideKeyboard(this);
        KexinApp application = ((KexinApp) this.getApplication());
        // Cancels any pending timeout and dismisses the spinner, and may show the no-location
        // dialog if no index is stored yet.
        onLocationTimeout();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
        // The vault build uses its own callback type; both pass connection indications to
        // timeoutHandler.
        if (PackageUtil.isVaultApp(this)) {
            MyVaultClientInstCallback clientInstCallback = new MyVaultClientInstCallback(this);
            clientInstCallback.registHandler(timeoutHandler);
            jucore.registInstCallback(clientInstCallback);
        } else {
            MyClientInstCallback clientInstCallback = new MyClientInstCallback(this);
            clientInstCallback.registHandler(timeoutHandler);
            jucore.registInstCallback(clientInstCallback);
        }

        // Refreshed because the instance is read again after the callback is registered.
        clientInstance = jucore.getClientInstance();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity touch events arrive only when no view consumed them, so a touch down on empty
        // space hides the keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.getCurrentFocus() != null
                    && this.getCurrentFocus().getWindowToken() != null) {
                InputMethodManager manager = ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE));
                manager.hideSoftInputFromWindow(this.getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Reached from message 1 and from onPause; it reads the stored latitude index, and 0 shows the
     * no-location dialog unless the activity is finishing.
     */
    private void onLocationTimeout() {
        if (timeoutHandler != null && timeoutHandler.hasMessages(1)) {
            timeoutHandler.removeMessages(1);
        }

        if (progressDialog != null && progressDialog.isShowing()
                && !isFinishing()) {
            progressDialog.dismiss();
        }

        double lon = ((KexinApp) getApplication()).lastLatitude;
        if (lon == 0 && !isFinishing()) {
            showDialogByType(stateNoLocation);
        }
    }
}
