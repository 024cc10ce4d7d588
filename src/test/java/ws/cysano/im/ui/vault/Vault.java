package ws.cysano.im.ui.vault;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import start.StartTest;

import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.ui.MainActivity;

/** The vault's screens as a user reaches them: from the start, the vault tab, its button, then an entry of the vault. */
public final class Vault {

    private static final Map<Activity, ActivityController<? extends Activity>> OPENED = new HashMap<>();

    private Vault() {
    }

    /** Opens the vault screen's entry of that id (R.id.vaultNotes, ...) and returns the screen it starts. */
    public static <T extends Activity> T open(int entry) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device's shared storage
        MainActivity main = MessengerJobsTest.start("pass1234");
        main.mainGrid.performItemClick(main.mainGrid.getChildAt(3), 3, 3);
        StartTest.settle(main);
        button((ViewGroup) main.currentFragment().getView()).performClick();
        Activity safebox = next(main);
        safebox.findViewById(entry).performClick();
        return next(safebox);
    }

    /** The screen that the tap on this one started, opened as Android opens it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        StartTest.settle(from);
        MessengerJobsTest.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        OPENED.put(controller.get(), controller);
        StartTest.settle(controller.get());
        return (T) controller.get();
    }

    /** Back on this screen once the one it started has closed: it gets that screen's result, then resumes. */
    public static void back(Activity screen, Activity closed) throws Exception {
        StartTest.settle(closed);
        if (shadowOf(closed).getResultIntent() != null || shadowOf(closed).getResultCode() != 0) {
            shadowOf(screen).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        }
        resume(screen);
    }

    /** This screen left for good: finished and destroyed, as Android does after it closes. */
    public static void close(Activity screen) {
        screen.finish();
        OPENED.remove(screen).pause().stop().destroy();
    }

    /** This screen in front again, as after another app (a picker, the camera) closes. */
    public static void resume(Activity screen) throws Exception {
        OPENED.get(screen).pause().resume();
        StartTest.settle(screen);
    }

    private static Button button(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button) return (Button) child;
            if (child instanceof ViewGroup && button((ViewGroup) child) != null) return button((ViewGroup) child);
        }
        return null;
    }
}
