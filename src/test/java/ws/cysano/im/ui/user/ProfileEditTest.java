package ws.cysano.im.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import app.core2.AppSession;

import app.profile.UserProfile;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.my_account.MyAccountActivity;
import ws.cysano.im.ui.vault.Vault;

/** From the start: the registered account is the stored profile; its nickname and portrait are changed on the profile screens and kept. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.user"}) // a sandbox of its own
public class ProfileEditTest {

    @Test
    public void theNewNicknameAndPortraitAreSavedAndKept() throws Exception {
        MainActivity main = MessengerJobsTest.start("pass1234");
        shadowOf(MessengerJobsTest.register(main, "Alice", "pass1234")).getNextStartedActivity(); // the main screen again
        UserProfile stored = new UserProfile();
        stored.readProfile(main);
        assertEquals(AppSession.getInstance().getMyProfile().userId, stored.userId); // the account's row, not the vault user's
        assertEquals("Alice", stored.nickName);
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class, new Intent(main, MyAccountActivity.class)).setup().get();
        StartTest.settle(account);
        account.findViewById(R.id.profile_row).performClick();
        MyProfileEditActivity profile = Vault.next(account);
        SystemClock.sleep(2000);
        profile.findViewById(R.id.profileItemLayout).performClick();
        Activity name = Vault.next(profile);
        ((EditText) name.findViewById(R.id.profileEditText)).setText("Alicia");
        SystemClock.sleep(2000);
        name.findViewById(R.id.titleRightButton).performClick();
        MessengerJobsTest.await(name::isFinishing);
        Vault.back(profile, name);
        stored.readProfile(name);
        assertEquals("Alicia", stored.nickName);

        // the portrait: "from album" in the picker, a picture from the device's gallery, cropped
        File picture = new File(profile.getCacheDir(), "me.jpg");
        ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        SystemClock.sleep(1100);
        profile.findViewById(R.id.myProfileHeadImg).performClick();
        Activity picker = Vault.next(profile);
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        items.performItemClick(items.getChildAt(1), 1, 1);
        Vault.back(profile, picker);
        Intent gallery = shadowOf(profile).getNextStartedActivity();
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Vault.resume(profile);
        Activity crop = Vault.next(profile);
        crop.findViewById(R.id.confirmButton).performClick();
        Vault.back(profile, crop);
        MessengerJobsTest.await(() -> AppSession.getInstance().getMyProfile().photoId != null);
        stored.readProfile(profile);
        assertNotNull(stored.getPhotoBitmap());
        assertTrue(profile.headImageView.getDrawable() instanceof BitmapDrawable);

        // again with the camera: the device has one, and storage, and the user allows it; the camera app writes its picture where it is asked
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String fromAlbum = AppSession.getInstance().getMyProfile().photoId;
        shadowOf(profile.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(profile.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SystemClock.sleep(1100);
        profile.findViewById(R.id.myProfileHeadImg).performClick();
        picker = Vault.next(profile);
        items = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        items.performItemClick(items.getChildAt(0), 0, 0);
        Vault.back(profile, picker);
        Intent camera = shadowOf(profile).getNextStartedActivity();
        try (OutputStream out = profile.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Files.readAllBytes(picture.toPath()));
        }
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        Vault.resume(profile);
        crop = Vault.next(profile);
        crop.findViewById(R.id.confirmButton).performClick();
        Vault.back(profile, crop);
        MessengerJobsTest.await(() -> !fromAlbum.equals(AppSession.getInstance().getMyProfile().photoId));
        stored.readProfile(profile);
        assertNotNull(stored.getPhotoBitmap());
    }
}
