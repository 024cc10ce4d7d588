/*
 * Full-screen guide: a ViewPager backed by WelcomePagerAdapter, plus a separate ImageView whose
 * picture follows the selected page. The start page comes from the "PageIndex" extra, 0 by
 * default. Each page change calls showGuideImage, which shows one of five step drawables for pages
 * 0 to 4 and hides the image on page 5. The image is decoded at half resolution on screens 560 px
 * wide or narrower.
 */
package ws.cysano.im.ui.others.vaultfirstguide;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.core2.AppSession;

import java.io.IOException;
import java.io.InputStream;

import app.welcome.WelcomePagerAdapter;

import ws.cysano.im.ui.view.BaseFragmentActivity;

import res.Drawables;
import resources.Ids;
import resources.Layouts;

public class VaultFirstGuideActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener {

    public ViewPager viewPager;
    public WelcomePagerAdapter pagerAdapter;
    public ImageView guideImage;
    /**
     * Read once in onCreate from the default display, and used only to pick the decode sample
     * size.
     */
    public int screenWidth;
    public int screenHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The size is read before initPager runs, because initPager already calls showGuideImage,
        // which needs screenWidth.
        Display display = ((WindowManager) AppSession.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.activity_vault_first_guide);

        initViews();
        initPager();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        showGuideImage(position);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A back key press starts the home screen, and the event still goes on to super, so
        // default back handling runs as well. Any failure to launch is ignored.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            try {
                Intent home = new Intent(Intent.ACTION_MAIN, null);
                home.addCategory(Intent.CATEGORY_HOME);
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(home);
            } catch (Throwable e) {
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(Ids.activity_vault_first_guide_viewpager);
        guideImage = (ImageView) findViewById(Ids.activity_vault_first_guide_image);
    }

    private void initPager() {
        FragmentManager fm = getSupportFragmentManager();
        pagerAdapter = new WelcomePagerAdapter(fm);
        viewPager.setAdapter(pagerAdapter);
        // showGuideImage is also called directly below, so the image matches the start page even
        // if no page-change callback arrives for it.
        viewPager.setOnPageChangeListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            int index = intent.getIntExtra("PageIndex", 0);
            viewPager.setCurrentItem(index);
            showGuideImage(index);
        }
    }

    private void showGuideImage(int index) {
        // Indexes below 0 or above 5 leave the image as it was.
        if (index <= 5 && index >= 0) {
            int imageId = 0;
            switch (index) {
                case 0:
                    guideImage.setVisibility(View.VISIBLE);
                    imageId = Drawables.vault_help_step1;
                    break;
                case 1:
                    guideImage.setVisibility(View.VISIBLE);
                    imageId = Drawables.vault_help_step2;
                    break;
                case 2:
                    guideImage.setVisibility(View.VISIBLE);
                    imageId = Drawables.vault_help_step3;
                    break;
                case 3:
                    guideImage.setVisibility(View.VISIBLE);
                    imageId = Drawables.vault_help_step4;
                    break;
                case 4:
                    guideImage.setVisibility(View.VISIBLE);
                    imageId = Drawables.vault_help_step5;
                    break;
                case 5:
                    // imageId stays 0 here, so the decode below is skipped.
                    guideImage.setVisibility(View.GONE);
                    break;
                default:
                    guideImage.setVisibility(View.VISIBLE);
                    imageId = Drawables.vault_help_step1;
                    break;
            }
            if (imageId > 0) {
                // full-size image on wide screens, half size otherwise
                int ratio = 2;
                // Example: a width of 480 gives ratio 2, so the bitmap is decoded at half width
                // and half height (a quarter of the pixels); a width of 1080 gives ratio 1, full
                // size.
                if (screenWidth > 560) {
                    ratio = 1;
                }
                guideImage.setImageBitmap(decodeGuideBitmap(imageId, ratio));
            }
        }
    }

    /**
     * Decodes a raw resource with 2-byte RGB_565 pixels and the given sample size. The stream is
     * closed in finally even if decoding throws, and errors on close are ignored. BitmapFactory
     * returns null when it cannot decode the data.
     */
    public Bitmap decodeGuideBitmap(int imageId, int ratio) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        opts.inSampleSize = ratio;
        InputStream is = getResources().openRawResource(imageId);
        Bitmap bm;
        try {
            bm = BitmapFactory.decodeStream(is, null, opts);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return bm;
    }
}
