package startup;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartupConstantsTest {

    @Test
    public void metadataKeyIsThePinnedStartupString() {
        assertEquals("androidx.startup", RuntimeEnvironment.getApplication().getString(StartupConstants.metadataKey));
    }
}
