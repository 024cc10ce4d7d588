package app.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db2.RssSourceTable;

import ws.cysano.im.ui.login_registe.Accounts;

/** The reader's own sources: added in use, disabled out of use, and only a disabled one may be added again. */
@RunWith(RobolectricTestRunner.class)
public class RssSourceListTest {

    @Test
    public void aUserSourceIsAddedDisabledAndReEnabledOnlyOnce() {
        Accounts.freshApp();
        Context context = RuntimeEnvironment.getApplication();
        RssSource mine = new RssSource();
        mine.name = "My feed";
        mine.url = "http://127.0.0.1/feed.xml";
        int used = RssSourceTable.getUsedRssSources(context).size();

        assertTrue(RssSourceTable.saveRssSource(mine, context));
        assertEquals(1, RssSourceTable.getUserRssSources(context).size());
        assertEquals(used + 1, RssSourceTable.getUsedRssSources(context).size());
        assertFalse(RssSourceTable.saveRssSource(mine, context));

        RssSourceTable.disableRssSource(mine, context);
        assertEquals(used, RssSourceTable.getUsedRssSources(context).size());
        assertTrue(RssSourceTable.saveRssSource(mine, context));
        assertEquals(used + 1, RssSourceTable.getUsedRssSources(context).size());
    }
}
