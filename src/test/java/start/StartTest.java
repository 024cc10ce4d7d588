package start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.login_registe.LauncherActivity;

/**
 * The start as Android does it: the Application class from the manifest, then the launcher activity,
 * then whatever the launch chain opens. Prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherLeadsToTheFirstScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof KexinApp);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LauncherActivity.class.getName());
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        settle(launcher);
        System.out.println("== " + launcher.getClass().getSimpleName());
        System.out.print(ScreenPrinter.print(launcher.getWindow().getDecorView()));

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            System.out.print(ScreenPrinter.print(dialog.getWindow().getDecorView()));
        }

        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (next != null) {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity first = Robolectric.buildActivity(screen, next).setup().get();
            settle(first);
            String shown = ScreenPrinter.print(first.getWindow().getDecorView());
            System.out.println("== " + screen.getSimpleName());
            System.out.print(shown);
            assertTrue(!shown.isEmpty());
        } else {
            assertTrue("the launch chain opened neither a screen nor a dialog", dialog != null && dialog.isShowing());
        }
    }

    /**
     * Lets the main looper run what is due, and background loads finish, for up to two seconds. Robolectric
     * keeps the window's visibility at GONE, so each round tells the shown views that they are visible, as a
     * device's traversal does; a drawable that arrives after attach (the launcher's animation) starts then.
     */
    public static void settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            show(activity.getWindow().getDecorView());
        }
    }

    private static void show(View view) {
        if (view.isShown()) {
            view.onVisibilityAggregated(true);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                show(group.getChildAt(i));
            }
        }
    }
}
