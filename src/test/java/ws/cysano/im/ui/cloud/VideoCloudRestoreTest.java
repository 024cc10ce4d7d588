package ws.cysano.im.ui.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.backup3.CloudVaultSettings;
import app.config.AppPaths;
import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.dialog2.MessageDialog;
import resources.IdRes;
import resources.ViewIds;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.service.CloudBackupTest;
import ws.cysano.im.ui.albums.AlbumDataListActivity;
import ws.cysano.im.ui.albums.VideoAlbumTest;
import ws.cysano.im.ui.vault.Vault;

/** Album videos through the cloud: two imported clips are backed up, lost, and come back from the cloud as playable clips. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.cloud"}) // a sandbox of its own
public class VideoCloudRestoreTest {

    @Test
    public void albumVideosComeBackFromTheCloudAndPlay() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000000, 500000, 500000);
        byte[] clip = Files.readAllBytes(new File(getClass().getResource("/clip.mp4").toURI()).toPath());
        AlbumDataListActivity album = VideoAlbumTest.importVideos(Vault.open(R.id.vaultVisibleAlbum), clip, clip);
        List<File> videos = new ArrayList<>();
        for (Object listed : album.albumDataList) {
            videos.add(new File(((AlbumData) listed).videoUrl));
        }
        int owner = AppSession.getInstance().getCurrentUserId(); // the vault user whose key seals the album
        assertEquals(2, videos.size());

        // the user signs in and binds the cloud space; the vault plan comes with the balance
        CloudBackupTest.signIn(app);
        assertTrue(Jucore.getInstance().getJucoreAdpApi().grantCloudPlan("PREMIUM_VAULT", 30));
        assertTrue(Jucore.getInstance().getBriveToInst().GetMyBalance(4L, 36));
        MessengerJobsTest.await(() -> "CM_AND_IAP_PREMIUM_VAULT".equals(CloudVaultSettings.getProductId(app)));

        CMCoreService service = Robolectric.buildService(CMCoreService.class).create().get();
        shadowOf((Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CMCoreService.class), service.localBinder);
        Activity backup = Robolectric.buildActivity(CloudBackupOperationActivity.class).setup().get();
        backup.findViewById(IdRes.action_button).performClick();
        MessengerJobsTest.await(() -> service.uploadState == 0);

        // the videos are lost, and so are the copies the backup sealed for the cloud; the restore
        // brings them back from the cloud
        for (File video : videos) {
            assertTrue(video.delete());
            assertTrue(new File(AppPaths.hiddenRootPrefix + "hidden_video", video.getName()).delete());
        }
        Activity restore = Robolectric.buildActivity(CloudRestoreOperationActivity.class).setup().get();
        restore.findViewById(ViewIds.backup_retry_button).performClick();
        MessengerJobsTest.await(() -> service.restoreState == 4 && ShadowDialog.getLatestDialog() instanceof MessageDialog);
        ((MessageDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();
        MessengerJobsTest.await(() -> service.restoreState == 0 && videos.get(0).isFile() && videos.get(1).isFile());
        for (File video : videos) {
            File played = new File(app.getCacheDir(), "played.mp4");
            new LocalCrypto().decryptFileWithIndex(video.getPath(), played.getPath(), owner);
            assertArrayEquals(clip, Files.readAllBytes(played.toPath()));
        }
    }
}
