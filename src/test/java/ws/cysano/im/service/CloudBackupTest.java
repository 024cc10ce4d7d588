package ws.cysano.im.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.backup3.CloudVaultSettings;
import app.config.AppPaths;
import app.config.FilePaths;
import app.db2.AppPreferences;
import app.db2.SettingDao;
import ws.cysano.im.JucoreAdp.CbImplement.ClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterResponse;
import app.core2.AppSession;
import app.data.PhoneRecord;
import app.db2.NoteTable;
import app.dialog2.MessageDialog;
import resources.IdRes;
import resources.ViewIds;
import ws.cysano.im.R;
import ws.cysano.im.ui.cloud.CloudBackupHistoryActivity;
import ws.cysano.im.ui.cloud.CloudBackupOperationActivity;
import ws.cysano.im.ui.cloud.CloudBackupSettingActivity;
import ws.cysano.im.ui.cloud.CloudOperationChooseActivity;
import ws.cysano.im.ui.cloud.CloudRestoreOperationActivity;
import ws.cysano.im.ui.login_registe.LauncherActivity;

/**
 * Cloud backup and restore as the app runs them: the app starts, a new user registers and logs
 * in through the client instance and binds an e-mail whose cloud space the core makes. Without a
 * vault plan the backup screen's backup is refused; with a premium plan (given only by the server
 * stand-in's own test call) it backs up a note (kexin.db) and an album picture, the history lists
 * it, both are deleted, and the restore brings them back from the cloud.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own, so that the app's singletons (its databases, session and core) start
// fresh, as on a device, whichever tests ran before.
@Config(instrumentedPackages = "ws.cysano.im.service")
public class CloudBackupTest {

    @Test
    public void albumPictureComesBackFromTheCloud() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the device is on Wi-Fi: the backup sends files over nothing else unless the user allows
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // and has room: a restore needs what it brings plus a margin
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000000, 500000, 500000);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, LauncherActivity.class.getName());
        Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        settle(() -> false, 500);

        signIn(app);
        String email = "user@example.com";
        String space = SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey, app);

        File picture = new File(AppPaths.imageAlbumDir, "beach.jpg");
        picture.getParentFile().mkdirs();
        byte[] bytes = "a picture of the beach".getBytes(StandardCharsets.UTF_8);
        Files.write(picture.toPath(), bytes);

        // a note lives in kexin.db, the picture in the album folder
        PhoneRecord note = new PhoneRecord();
        note.countryCode = "groceries";
        note.areaCode = "milk, bread";
        note.expiryDays = AppSession.getInstance().getCurrentUserId();
        assertTrue(NoteTable.saveNote2(note, app));

        CMCoreService service = Robolectric.buildService(CMCoreService.class).create().get();
        shadowOf((Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CMCoreService.class), service.localBinder);
        Activity screen = Robolectric.buildActivity(CloudBackupOperationActivity.class).setup().get();
        settle(() -> false, 300);
        TextView action = screen.findViewById(IdRes.action_button);

        // without a vault plan the backup screen's button starts a backup that is refused: nothing
        // goes up and the screen offers the start again
        assertEquals("", CloudVaultSettings.getProductId(app));
        action.performClick();
        settle(() -> service.uploadState == 0, 20000);
        assertEquals(0, service.uploadState);
        assertEquals(app.getString(R.string.start_backup), action.getText().toString());
        File probe = new File(app.getCacheDir(), "probe.jpg");
        assertFalse(Jucore.getInstance().getS3StorageInstance().DownloadFileFromCloud(probe.getPath(),
                "image_album/beach.jpg", "", "", "", email, space));

        // the plan comes with the balance, once the server stand-in's own test call gave it
        assertTrue(Jucore.getInstance().getJucoreAdpApi().grantCloudPlan("PREMIUM_VAULT", 30));
        assertTrue(Jucore.getInstance().getBriveToInst().GetMyBalance(4L, 36));
        settle(() -> "CM_AND_IAP_PREMIUM_VAULT".equals(CloudVaultSettings.getProductId(app)), 5000);
        assertEquals("CM_AND_IAP_PREMIUM_VAULT", CloudVaultSettings.getProductId(app));

        // the backup screen's button starts it; its toggle pauses the running upload, which then
        // stays paused, and a second tap resumes it to the end
        action.performClick();
        assertEquals(1, service.uploadState);
        for (long end = System.currentTimeMillis() + 20000; service.uploadState != 2 && System.currentTimeMillis() < end; ) {
            // one task at a time, so that the tap lands while the files are going up
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        screen.findViewById(IdRes.toggle_button).performClick();
        assertEquals(6, service.uploadState);
        settle(() -> false, 1200);
        assertEquals(6, service.uploadState);
        screen.findViewById(IdRes.toggle_button).performClick();
        settle(() -> service.uploadState == 0, 20000);
        assertTrue(Jucore.getInstance().getS3StorageInstance().DownloadFileFromCloud(probe.getPath(),
                "image_album/beach.jpg", "", "", "", email, space));
        assertArrayEquals(bytes, Files.readAllBytes(probe.toPath()));

        // the choose screen's last-backup row opens the history: the finished backup first, with
        // its start time, then the refused one
        Activity choose = Robolectric.buildActivity(CloudOperationChooseActivity.class, new Intent(app, CloudOperationChooseActivity.class)
                .putExtra("productId", CloudVaultSettings.getProductId(app))).setup().get();
        settle(() -> false, 300);
        choose.findViewById(R.id.RelativeLayout8).performClick();
        Intent history = shadowOf(choose).getNextStartedActivity();
        assertEquals(CloudBackupHistoryActivity.class.getName(), history.getComponent().getClassName());
        CloudBackupHistoryActivity list = Robolectric.buildActivity(CloudBackupHistoryActivity.class, history).setup().get();
        assertEquals(2, list.historyAdapter.getCount());
        assertEquals(5, list.historyAdapter.getItem(0).status);
        assertTrue(list.historyAdapter.getItem(0).startTime > 0);
        assertEquals(7, list.historyAdapter.getItem(1).status);

        // its settings row opens the cloud settings, whose Wi-Fi check is kept
        choose.findViewById(R.id.cloud_setting_layout).performClick();
        Intent settings = shadowOf(choose).getNextStartedActivity();
        CloudBackupSettingActivity setting = Robolectric.buildActivity(CloudBackupSettingActivity.class, settings).setup().get();
        boolean wifiOnly = setting.wifiCheckBox.isChecked();
        setting.wifiCheckBox.performClick();
        setting = Robolectric.buildActivity(CloudBackupSettingActivity.class, settings).setup().get();
        assertEquals(!wifiOnly, setting.wifiCheckBox.isChecked());

        // the picture is lost; the restore screen's button fetches the backup, and its dialog's
        // confirmation brings the files back
        assertTrue(picture.delete());
        assertTrue(NoteTable.deleteNote(NoteTable.getNoteList2(app).get(0).phoneType, app));
        assertEquals(0, NoteTable.getNoteCount(app));
        Activity restoreScreen = Robolectric.buildActivity(CloudRestoreOperationActivity.class).setup().get();
        settle(() -> false, 300);
        restoreScreen.findViewById(ViewIds.backup_retry_button).performClick();
        settle(() -> service.restoreState == 4 && ShadowDialog.getLatestDialog() instanceof MessageDialog, 20000);
        assertEquals(4, service.restoreState);
        assertFalse(picture.exists());
        ((MessageDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();
        settle(() -> service.restoreState == 0 && picture.isFile(), 20000);
        assertEquals(0, service.restoreState);
        assertTrue(picture.isFile());
        assertArrayEquals(bytes, Files.readAllBytes(picture.toPath()));
        assertEquals(1, NoteTable.getNoteCount(app));
        assertEquals("groceries", NoteTable.getNoteList2(app).get(0).countryCode);
    }

    /**
     * A new user registers and logs in through the client instance, as the app's own calls do,
     * and binds an e-mail whose cloud space the core makes.
     */
    public static void signIn(Context app) throws Exception {
        // a new user registers and logs in; the app's callback hears every answer
        List<Object> answers = new CopyOnWriteArrayList<>();
        ClientInstCallback appCallback = ClientInstCallback.getInstance();
        appCallback.registHandler(new Handler(Looper.getMainLooper()));
        Jucore.getInstance().registInstCallback((IClientInstCallback) Proxy.newProxyInstance(
                CloudBackupTest.class.getClassLoader(), new Class<?>[] {IClientInstCallback.class}, (proxy, method, args) -> {
                    if (args != null) {
                        for (Object a : args) {
                            answers.add(a);
                        }
                    }
                    try {
                        return method.invoke(appCallback, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
        IClientInstance client = Jucore.getInstance().getClientInstance();
        assertTrue(client.CreateClientInstance(app.getFilesDir().getPath(), false, null, null));
        assertTrue(client.Connect("localhost", 443));
        RegisterCmd register = new RegisterCmd();
        register.wholephoneNum = "14155550199";
        register.countryCode = 1;
        assertTrue(client.Register(1L, 1, register));
        settle(() -> answers.stream().anyMatch(a -> a instanceof RegisterResponse), 5000);
        ActivationCmd activation = new ActivationCmd();
        for (Object a : answers) {
            if (a instanceof RegisterResponse) {
                activation.confirmCode = ((RegisterResponse) a).returnedActiveCode;
            }
        }
        assertTrue(client.Activation(2L, 2, activation));
        settle(() -> false, 500);
        assertTrue(client.Login(3L, 3, new LoginCmd()));
        settle(() -> false, 500);

        // the bound e-mail's cloud space, made by the core
        String email = "user@example.com";
        String space = Jucore.getInstance().getS3StorageInstance().CreateStorageSpaceRootUrl(email);
        SettingDao.saveSetting(AppPreferences.bindedEmailKey, email, app);
        SettingDao.saveSetting(FilePaths.cloudSpaceUrlKey, space, app);
    }

    /** Runs the main looper, as background uploads and downloads post to it, until done or the time is up. */
    private static void settle(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
