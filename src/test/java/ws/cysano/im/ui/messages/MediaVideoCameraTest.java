package ws.cysano.im.ui.messages;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.view.Menu;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/** The video camera screen, whose preview surface goes when the screen is left and comes back when it is shown again. */
@RunWith(RobolectricTestRunner.class)
public class MediaVideoCameraTest {

    /** A phone without a back camera. */
    @Implements(Camera.class)
    public static class NoCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            return null;
        }
    }

    /** The screen, with the camera permission granted, and its preview surface created. */
    private static MediaVideoCameraActivity openWithSurface(ShadowSurfaceView.FakeSurfaceHolder[] holder) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MediaVideoCameraActivity screen = Robolectric.buildActivity(MediaVideoCameraActivity.class).setup().get();
        holder[0] = shadowOf(screen.surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder[0].getCallbacks()) {
            callback.surfaceCreated(holder[0]);
        }
        return screen;
    }

    @Test
    public void leftAndShownAgainTheScreenHasAnOpenCamera() {
        ShadowSurfaceView.FakeSurfaceHolder[] holder = new ShadowSurfaceView.FakeSurfaceHolder[1];
        MediaVideoCameraActivity screen = openWithSurface(holder);
        screen.surfaceDestroyed(holder[0]); // the screen is left
        screen.surfaceCreated(holder[0]); // and shown again
        assertFalse(shadowOf(screen.camera).isReleased());
    }

    @Test
    public void openedTheScreenShowsTheCameraPreviewOnItsSurface() {
        ShadowSurfaceView.FakeSurfaceHolder[] holder = new ShadowSurfaceView.FakeSurfaceHolder[1];
        MediaVideoCameraActivity screen = openWithSurface(holder);
        assertSame(holder[0], shadowOf(screen.camera).getPreviewDisplay());
        assertTrue(shadowOf(screen.camera).isPreviewing());
    }

    @Test
    public void withoutTheCameraPermissionTheScreenOpensNoCamera() {
        MediaVideoCameraActivity screen = Robolectric.buildActivity(MediaVideoCameraActivity.class).setup().get();
        assertNull(screen.camera); // on a phone, opening it without the permission throws
    }

    @Test
    public void stopRecordingTappedTwiceLeavesTheScreenOpen() {
        MediaVideoCameraActivity screen = openWithSurface(new ShadowSurfaceView.FakeSurfaceHolder[1]);
        shadowOf(screen).clickMenuItem(Menu.NONE + 1);
        shadowOf(screen).clickMenuItem(Menu.NONE + 1);
        assertFalse(screen.isFinishing());
    }

    @Test
    @Config(shadows = NoCamera.class)
    public void withoutACameraTheScreenClosesAndItsSurfaceGoes() {
        ShadowSurfaceView.FakeSurfaceHolder[] holder = new ShadowSurfaceView.FakeSurfaceHolder[1];
        MediaVideoCameraActivity screen = openWithSurface(holder);
        assertTrue(screen.isFinishing());
        screen.surfaceDestroyed(holder[0]); // the closing screen's surface goes
    }
}
