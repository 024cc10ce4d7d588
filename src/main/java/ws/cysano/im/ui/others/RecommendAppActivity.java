/*
 * Shows a full-screen list of recommended apps and a close button that finishes the activity.
 * onCreate sets the layout, then initViews builds ShareItem entries in code and hands them to a
 * ShareItemAdapter on the list view. Each entry carries a title, a subtitle, a download URL, an
 * icon resource and a file name for the adapter to use. Which entries reach the list depends on
 * the build channel returned by FileUtils2.getChannel.
 */
package ws.cysano.im.ui.others;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.more.ShareItem;
import app.more.ShareItemAdapter;

import resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import app.util.FileUtils2;

import ws.cysano.im.ui.view.BaseActivity;

public class RecommendAppActivity extends BaseActivity implements View.OnClickListener {
    public Button closeButton;
    public ListView appListView;

    /**
     * Must run after setContentView, because every findViewById here looks up views in the
     * recommend_app layout, and a lookup that returns null would fail on the next call.
     */
    public final void initViews() {
        closeButton = findViewById(ResourceIds2.recommend_close_btn);
        closeButton.setOnClickListener(this);

        appListView = findViewById(ResourceIds2.recommend_app_listview);
        List<ShareItem> list = new ArrayList<>();

        ShareItem baiduzhushou = new ShareItem();
        baiduzhushou.title = "百度手机助手";
        baiduzhushou.subtitle = "百度手机助手，酷炫你的手机";
        baiduzhushou.url = "http://dl.ops.baidu.com/appsearch_AndroidPhone_1426l.apk";
        baiduzhushou.iconRes = ResourceIds.recommend_icon_default;
        baiduzhushou.fileName = "baiduzhushou";

        ShareItem shoujizhushou91 = new ShareItem();
        shoujizhushou91.title = "91手机助手";
        shoujizhushou91.subtitle = "智能手机领域最著名，资源最全的市场";
        shoujizhushou91.url = "http://dl.sj.91.com/msoft/91assistant_3.9.1_295_1227.apk";
        shoujizhushou91.iconRes = ResourceIds.recommend_icon_default;
        shoujizhushou91.fileName = "91zhushou";

        ShareItem anzhuo = new ShareItem();
        anzhuo.title = "安卓市场";
        anzhuo.subtitle = "好软件不再错过，软件游戏应有尽有";
        anzhuo.url = "http://cdn.market.hiapk.com/data/upload/marketClient/HiMarket4.2_1231145057_50.apk";
        anzhuo.iconRes = ResourceIds.recommend_icon_default;
        anzhuo.fileName = "anzhuo";

        ShareItem anzhi = new ShareItem();
        anzhi.title = "安智市场";
        anzhi.subtitle = "安卓手机必备的软件游戏下载和管理利器！";
        anzhi.url = "http://apk.goapk.com/apk/201310/09/AnZhi_ShouFaTongYongBao_V4.4.1_20131008_1381285971.apk";
        anzhi.iconRes = ResourceIds.recommend_icon_default;
        anzhi.fileName = "anzhi";

        ShareItem zhihuiyun = new ShareItem();
        zhihuiyun.title = "智慧云";
        zhihuiyun.subtitle = "贴心应用 随手可得！";
        zhihuiyun.url = "http://bb.vmall.com/Hispace.apk";
        zhihuiyun.iconRes = ResourceIds.recommend_icon_default;
        zhihuiyun.fileName = "zhihuiyun";

        ShareItem ydmm = new ShareItem();
        ydmm.title = "移动MM应用商城";
        ydmm.subtitle = "移动MM应用商城，提供丰富的Android应用推荐、下载和评测";
        ydmm.url = "http://apk.mmarket.com/rs/publish1/prepublish6/21/2014/05/14/a201/209/35209201/MM4.1.0_online_hd_nolog_5410007927.apk";
        ydmm.iconRes = ResourceIds.recommend_icon_default;
        ydmm.fileName = "ydmm";

        ShareItem tianyaweibo = new ShareItem();
        tianyaweibo.title = "天涯社区－微论";
        tianyaweibo.subtitle = "天涯社区-微论，全球移动兴趣社交平台";
        tianyaweibo.url = "http://www.tianya.cn/mobile/client/tianya-android.apk";
        tianyaweibo.iconRes = ResourceIds.recommend_icon_tianya;
        tianyaweibo.fileName = "tianya";

        ShareItem shaishufang = new ShareItem();
        shaishufang.title = "晒书房";
        shaishufang.subtitle = "晒书房：整理藏书，与附近书友分享";
        shaishufang.url = "http://shaishufang.com/assets/shaishufang3_3.apk";
        shaishufang.iconRes = ResourceIds.recommend_icon_shaishufang;
        shaishufang.fileName = "shaishufang";

        // The adapter gets the list in insertion order, so these two entries always appear first
        // and in this order.
        list.add(tianyaweibo);
        list.add(shaishufang);

        // The channel string decides one extra row: only an exact, case-sensitive match with the
        // given id appends that entry, which then sits third, after the two fixed rows.
        String channelId = FileUtils2.getChannel(this);
        if (channelId.equals("zhihuiyun"))
            list.add(zhihuiyun);
        appListView.setAdapter(new ShareItemAdapter(this, list));
    }

    @Override
    public void onClick(View v) {
        // Only the close button is registered with this listener, so any other id falls through
        // and does nothing.
        int id = v.getId();
        if (id == ResourceIds2.recommend_close_btn) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because Android throws once the
        // content has been set; initViews then needs the inflated layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.recommend_app);

        initViews();
    }
}
