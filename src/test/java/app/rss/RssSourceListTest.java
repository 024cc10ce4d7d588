package app.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db2.RssSourceTable;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.ui.cmn.RssAddSourceActivity;
import ws.cysano.im.ui.cmn.RssEditSourceActivity;
import ws.cysano.im.ui.cmn.RssNewsListActivity;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuLayout;

import ws.cysano.im.ui.login_registe.Accounts;

/**
 * The reader's own sources: added in use, disabled out of use, and only a disabled one may be added again;
 * added and removed by taps, and their feed read.
 */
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

    @Test
    public void twoSourcesAreAddedByTapsOneIsReadAndOneRemoved() throws Exception {
        Accounts.freshApp();
        byte[] feed = ("<rss><channel><item><title>First</title><link>http://localhost/1</link></item>"
                + "<item><title>Second</title><link>http://localhost/2</link></item></channel></rss>").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        server.start();
        try {
            RssNewsListActivity news = Robolectric.buildActivity(RssNewsListActivity.class).setup().get();
            news.editSourceView.performClick();
            Intent toEdit = shadowOf(news).getNextStartedActivity();
            RssEditSourceActivity edit = Robolectric.buildActivity(RssEditSourceActivity.class, toEdit).setup().get();
            int presets = edit.listItems.size();
            for (String name : new String[] {"One", "Two"}) {
                edit.addLayout.getBtn().performClick();
                Intent toAdd = shadowOf(edit).getNextStartedActivity();
                RssAddSourceActivity add = Robolectric.buildActivity(RssAddSourceActivity.class, toAdd).setup().get();
                add.nameInput.setText(name);
                add.urlInput.setText("localhost:" + server.getAddress().getPort() + "/" + name); // the screen adds http://
                add.saveButton.performClick();
                assertTrue(add.isFinishing());
                shadowOf(edit).receiveResult(toAdd, Activity.RESULT_OK, null);
            }
            assertEquals(presets + 3, edit.listItems.size()); // a separator, then the two

            // the last row's remove label opens its swipe menu, whose button deletes it
            edit.listView.setSelection(presets + 2);
            shadowOf(Looper.getMainLooper()).idle();
            SwipeMenuLayout last = edit.listView.rowAt(presets + 2);
            last.findViewById(app.resources.ResourceIds2.sourceActionLabel).performClick();
            last.mMenuView.getChildAt(0).performClick();
            assertEquals(1, RssSourceTable.getUserRssSources(edit).size());

            shadowOf(news).receiveResult(toEdit, Activity.RESULT_OK, null);
            String kept = ((RssSource) RssSourceTable.getUserRssSources(edit).get(0)).url;
            int one = 0;
            while (!kept.equals(((RssSource) news.sources.get(one)).url)) {
                one++;
            }
            news.rssSourceList.performItemClick(null, one, one);
            MessengerJobsTest.await(() -> news.newsItems.size() == 2);
            assertEquals("First", ((RssItem) news.newsItems.get(0)).getTitle());
        } finally {
            server.stop(0);
        }
    }
}
