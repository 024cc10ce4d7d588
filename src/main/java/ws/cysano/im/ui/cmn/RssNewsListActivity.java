package ws.cysano.im.ui.cmn;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.db2.AppPreferences;
import app.db2.KexinUserDao;
import app.db2.RssSourceTable;
import app.db2.SettingDao;

import adblock.AdBlocker;

import app.ui.adapter.ActionItemAdapter;
import app.ui.adapter.ImageItemAdapter;
import app.analytics.Analytics2;
import app.config.AppPaths;
import app.core2.AppSession;
import fetcher.RssFetcher;
import app.alerts.EasyTouchListener;
import ws.cysano.im.R;
import app.rss.RssItem;
import app.rss.RssItemList;
import app.rss.RssSource;
import app.util.AppStateUtil;
import app.util.FileUtils2;
import app.util.PackageUtil;
import util.Tracer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.ui.view.ClickRightMenuRelativelayout;
import ws.cysano.im.ui.view.CmnBaseActivity;

public class RssNewsListActivity extends CmnBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    public ListView rssSourceList = null;
    public TextView editSourceView = null;
    public ActionItemAdapter sourceAdapter = null;
    public List sources = null;

    public ListView newsList = null;
    public Button menuButton = null;
    public RelativeLayout loadingView = null;
    public ImageItemAdapter newsAdapter = null;
    public ArrayList newsItems = new ArrayList();
    public boolean showThumbnail = false;

    //slide menu
    public EasyTouchListener slideTouchListener = null;
    public int screenWidth;
    public int screenHeight;
    public LinearLayout slideLayout;
    public ClickRightMenuRelativelayout menuView;
    public LinearLayout.LayoutParams slideParams;
    public boolean menuOpen = false;

    //main screen
    public LinearLayout mainLayout;
    public LinearLayout.LayoutParams mainParams;
    public int menuWidth;

    //link
    public TextView linkText;

    //auto kill cmn controller
    public TimerTask backgroundTask;
    public Timer backgroundTimer;
    public boolean exiting = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: bindViews() must run first because initialize() uses its list views
        // and screen size, and initialize() must run before bindListeners() because it creates the
        // slide touch listener. finish() does not stop this method, so views are still bound after
        // the guide is launched.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_news_list);
        //当已经显示过guide后，返回应该退出程序。否则返回的还将是guide界面。
        if (!SettingDao.isSettingTrue(AppPreferences.cmnGuideShownedKey, this)
                && KexinUserDao.countKexinUsers(this) > 0) {
            Intent intent = new Intent(this, RssGuideActivity.class);
            this.startActivity(intent);
            finish();
        }

        bindViews();
        initialize();
        bindListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //auto kill cmn service controller
        if (backgroundTask != null) {
            backgroundTask.cancel();
        }
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
        }

        clearNewsItems();
        exiting = false;
        FileUtils2.deleteFiles(AppPaths.rssCacheDir);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        bindViews();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tracer.info("#### UI SWITCH #### onNewIntent", getLocalClassName() + "," + getPackageName());
    }

    @Override
    public void onResume() {
        // setPackage limits delivery of this broadcast to receivers inside this app's own package.
        super.onResume();
        Intent sensorStart = new Intent("android.intent.action.SENSOR_START");
        sensorStart.setPackage(this.getPackageName());
        this.sendBroadcast(sensorStart);
    }

    /**
     * initialize view
     */
    private void initialize() {
        //base data
        RssSourceTable.initBuiltInRssIfEmpty(this);
        // change default sources
        seedSources();

        //source
        sources = RssSourceTable.getUsedRssSources(this);
        sourceAdapter = new ActionItemAdapter(this, sources, messageHandler);
        rssSourceList.setAdapter(sourceAdapter);

        //news
        newsAdapter = new ImageItemAdapter(this, newsItems, showThumbnail);
        newsList.setAdapter(newsAdapter);

        //load the last read rss news
        List rssSourceList = RssSourceTable.getUsedRssSources(this);
        if (rssSourceList != null && rssSourceList.size() > 0) {
            int position = getSavedSourceIndex(rssSourceList.size());
            RssSource rssSource = (RssSource) rssSourceList.get(position);
            loadNews(rssSource.url);
        }

        //open cmn to listen in background
        int kexinUserCount = KexinUserDao.countKexinUsers(this);
        // The service is started, and the slide listener created, only when the main app is
        // installed or a user exists. Otherwise slideTouchListener stays null.
        if (PackageUtil.isAnyCysaNoInstalled(this) || kexinUserCount > 0) {
            Intent intent = new Intent(this, CMCoreService.class);
            intent.putExtra("service_access", 1);
            this.startService(intent);
            //slide to enter the main app
            slideTouchListener = new EasyTouchListener(messageHandler, screenHeight, screenWidth, this);
            slideTouchListener.setTapWindow(5000L);
        }
        //auto kill cmn
        backgroundTimer = new Timer();
        startBackgroundTimer();
    }

    /**
     * Clamps the stored position into [0, listSize - 1]. For example, a stored 7 with 5 sources
     * gives 4, and -3 gives 0. Callers must pass listSize > 0, or the result is -1.
     */
    public final int getSavedSourceIndex(int listSize) {
        int index = SettingDao.getIntSetting(AppPreferences.cmnLastReadRssPosKey, this);
        if (index < 0) {
            index = 0;
        } else if (index >= listSize) {
            index = listSize - 1;
        }
        return index;
    }

    private void bindViews() {
        //screen size
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        //slide menu
        slideLayout = (LinearLayout) findViewById(R.id.id);
        mainLayout = (LinearLayout) findViewById(R.id.mainLayoutId);
        menuView = (ClickRightMenuRelativelayout) slideLayout.findViewById(R.id.menuViewId);
        Button menuBtn = (Button) slideLayout.findViewById(R.id.menuButtonId);
        menuView.setBtn(menuBtn);

        rssSourceList = (ListView) mainLayout.findViewById(R.id.rssSourceListId);
        editSourceView = (TextView) mainLayout.findViewById(R.id.editSourceViewId);

        //news
        newsList = (ListView) findViewById(R.id.newsListId);
        menuButton = (Button) findViewById(R.id.menuButtonId);
        loadingView = (RelativeLayout) findViewById(R.id.loadingViewId);

        // The slide layout is widened to the full screen. Its left margin is later shifted by
        // menuWidth, which is read from the main layout's width.
        slideParams = (LinearLayout.LayoutParams) slideLayout.getLayoutParams();
        mainParams = (LinearLayout.LayoutParams) mainLayout.getLayoutParams();
        slideParams.width = screenWidth;
        menuWidth = mainParams.width;

        //link
        linkText = (TextView) mainLayout.findViewById(R.id.linkTextId);
        linkText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        linkText.getPaint().setAntiAlias(true);
        linkText.setOnClickListener(this);
    }

    private void bindListeners() {
        menuView.setOnClickListener(this);
        editSourceView.setOnClickListener(this);
        rssSourceList.setOnItemClickListener(this);

        menuButton.setOnClickListener(this);
        newsList.setOnItemClickListener(this);

        //for slide
        newsList.setOnTouchListener(slideTouchListener);
    }

    /**
     * For source removal only the url field is filled in.
     */
    public final void seedSources() {
        RssSource source = new RssSource();
        source.url = "https://www.huxiu.com/rss/0.xml";
        source.name = "虎嗅网";
        RssSource source2 = new RssSource();
        source2.url = "http://www.xinhuanet.com/world/news_world.xml";
        source2.name = "新华网";
        RssSourceTable.updateRssSource(source, source2, this);
        // delete useless rss source
        source = new RssSource();
        source.url = "http://n.rss.qq.com/rss/tech_rss.php";
        RssSourceTable.deleteRssSource(source, this);
        source = new RssSource();
        source.url = "http://espn.go.com/espn/rss/index";
        RssSourceTable.deleteRssSource(source, this);
    }

    public final void saveSourceIndex(int index) {
        SettingDao.saveIntSetting(AppPreferences.cmnLastReadRssPosKey, index, this);
    }

    public final void toggleMenu() {
        if (menuOpen == true) {
            menuOpen = false;
            slideParams.leftMargin = 0;
            slideLayout.setLayoutParams(slideParams);
        } else {
            menuOpen = true;
            // A negative left margin shifts the slide layout left by menuWidth.
            slideParams.leftMargin = -menuWidth;
            slideLayout.setLayoutParams(slideParams);
        }
    }

    public final void closeMenu() {
        menuOpen = false;
        slideParams.leftMargin = 0;
        slideLayout.setLayoutParams(slideParams);
    }

    //thread-safe method
    public final synchronized void clearNewsItems() {
        if (newsAdapter != null) {
            newsItems.clear();
            newsAdapter.clearCache();
        }
    }

    //auto kill cmn controller
    public final void startBackgroundTimer() {
        // The null check keeps a second task from being scheduled. The task runs at once and then
        // every 500 ms on the Timer's own thread, not the UI thread.
        if (backgroundTask == null) {
            backgroundTask = new TimerTask() {
                @Override
                public void run() {
                    killIfUnregistered();
                }
            };
            if (backgroundTimer != null) {
                backgroundTimer.schedule(backgroundTask, 0, 500);
                Tracer.info("RssNewsListActivity", "RssNewsListActivity startBackgroundTimer to decide whether kill process");
            }
        }
    }

    public final void killIfUnregistered() {
        // The process is killed only while the app is not in front, the main app is installed, and
        // no user exists.
        boolean isTop = AppStateUtil.isAppOnTop(this);
        if (isTop == false) {
            final int kexinUserCount = KexinUserDao.countKexinUsers(this);
            if (PackageUtil.isAnyCysaNoInstalled(this) && kexinUserCount <= 0) {
                Process.killProcess(Process.myPid());
                Tracer.info("RssNewsListActivity", "RssNewsListActivity, unfortunatelly user install mainapp,but cmn not register, so kill process");
            }
        }
    }

    public final void reloadNews(String url) {
        // The list is emptied before fetching, so it shows nothing while the loading view is up.
        newsItems.clear();
        newsAdapter.notifyDataSetChanged();
        LoadDataTask task = new LoadDataTask();
        task.execute(url);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // This request code must match the one used in onClick. resultCode is ignored, so any
            // return from the edit screen reloads the sources.
            case 65280:
                closeMenu();
                refreshSources();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //如果安装了主程序，或者某空间注册了，则返回按钮无效。
        int kexinUserCount = KexinUserDao.countKexinUsers(this);
        boolean isMainAppInstalled = PackageUtil.isAnyCysaNoInstalled(this);
        // Back is consumed when the main app is installed or a user exists. All other keys fall
        // through.
        if ((isMainAppInstalled || kexinUserCount > 0) && KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.menuButtonId) {
            toggleMenu();
        } else if (v.getId() == R.id.editSourceViewId) {
            Intent intent = new Intent(this, RssEditSourceActivity.class);
            startActivityForResult(intent, 65280);
        } else if (v.getId() == R.id.linkTextId) {
            Intent intent = new Intent("android.intent.action.VIEW");
            Uri uri = Uri.parse("http://www.newsapp.example/en/news_index.html");
            intent.setData(uri);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // This activity listens to both lists, so the adapter type tells which list was clicked.
        ListView listView = (ListView) parent;
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof ActionItemAdapter) {
            closeMenu();
            // position indexes sources directly. This holds because refreshSources() refills the
            // same list object the adapter was given.
            RssSource source = (RssSource) sources.get(position);
            saveSourceIndex(position);
            reloadNews(source.url);
        } else if (adapter instanceof ImageItemAdapter) {
            // Clicks on news items are ignored until AdBlocker reports it is loaded.
            if (AdBlocker.isLoaded()) {
                Intent intent = new Intent(this, RssNewsDetailActivity.class);
                RssItem item = (RssItem) newsItems.get(position);
                String link = item.getLogo();

                if (item.isSelected() == false) {
                    item.setSelected(true);
                    // The list is redrawn only on the first click of an item, to show its selected
                    // state.
                    newsAdapter.notifyDataSetChanged();
                }

                intent.putExtra("title", item.getTitle());
                intent.putExtra("link", link);
                startActivity(intent);

                // The value passed as "link" comes from getLogo(). The event carries the current
                // time in milliseconds.
                Analytics2.logEvent(this, "cmn_news", "link", link, new Date().getTime());
            }
        }
    }

    public class LoadDataTask extends AsyncTask<String, Integer, RssItemList> {
        @Override
        public RssItemList doInBackground(String... url) {
            RssFetcher fetcher = new RssFetcher();
            Tracer.info("LoadDataTask", "doInBackground url:" + url[0]);
            // Only the first URL argument is fetched.
            return fetcher.fetch(url[0]);
        }

        @Override
        public void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        public void onPostExecute(RssItemList result) {
            loadingView.setVisibility(View.GONE);
            if (result == null || result.getItems().isEmpty()) {
                Toast.makeText(RssNewsListActivity.this, getString(R.string.loadFailed), Toast.LENGTH_SHORT).show();
                return;
            }

            newsItems.clear();
            newsItems.addAll(result.getItems());
            newsAdapter.notifyDataSetChanged();
        }
    }

    public void loadNews(String url) {
        newsItems.clear();
        newsAdapter.notifyDataSetChanged();
        LoadDataTask task = new LoadDataTask();
        task.execute(url);
    }

    public void refreshSources() {
        // The list is refilled in place rather than replaced, so the adapter and onItemClick keep
        // sharing one list.
        sources.clear();
        sources.addAll(RssSourceTable.getUsedRssSources(this));
        sourceAdapter.notifyDataSetChanged();
    }

    /**
     * This field is set before onCreate runs, so it already exists when initialize() hands it to
     * the adapter and the slide listener.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 65280:
                    refreshSources();
                    break;
                // Both 16 and 17 lead to the start screen.
                case 16:
                    openStartScreen();
                    break;
                case 17:
                    openStartScreen();
                    break;
                default:
                    break;
            }
        }
    };

    public final void openStartScreen() {
        // prevent entering this method many times.
        if (exiting == true) {
            return;
        } else {
            exiting = true;
        }

        //open LockoutActivity
        AppSession appSession = AppSession.getInstance();
        Intent intent = new Intent(this, LockoutActivity.class);
        int kexinUserCount = KexinUserDao.countKexinUsers(this);
        //if this method is invoked and count is not larger than 0, may be some exception occurs, then return welcome.
        if (kexinUserCount <= 0) {
            intent = new Intent(this, WelcomeActivity.class);
        } else if (appSession.isLoaded == false) {
            intent = new Intent(this, SignInActivity.class);
            Tracer.info("RssNewsListActivity", "kexin is not localLogin start SignInActivity with userCount:" + kexinUserCount);
        }
        startActivity(intent);
        finish();
    }
}
