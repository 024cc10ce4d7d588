/*
 * Shows one page of a welcome sequence. onCreate reads the display size and picks a layout from
 * the page index in the "Mode" argument, or from saved state. For pages one to five, onCreateView
 * inflates that layout and places the logo, title and button frames by scaling 720x1280 design
 * coordinates to the screen. On wide screens it enlarges one text view and moves some frames, then
 * loads a page-specific background bitmap. The last page only has a button, which closes the
 * tracked activities and opens sign-in or vault password setup depending on whether any users are
 * stored.
 */
package app.welcome2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.db2.AppPreferences;
import app.db2.KexinUserDao;

import app.core2.ActivityStack;
import app.core2.AppSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import app.util.CMTracer;
import app.util.StringHelper;

import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.login_registe.vault.VaultSetupPasswordActivity;

import resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

public class WelcomeFragment extends Fragment implements View.OnClickListener{
    public int layoutReId;
    public Button actionButton;
    public ImageView backgroundImage;
    public TextView subtitleText;
    public TextView tipText;
    public TextView hintText;
    public TextView noteText;
    public TextView footerText;
    public FrameLayout logoLayout;
    public FrameLayout titleLayout;
    public FrameLayout buttonLayout;

    /**
     * These hold the display size in pixels and the design grid. Every frame coordinate in
     * onCreateView is a design value times the screen size divided by the design size.
     */
    public int screenWidth;
    public int screenHeight;
    public int designWidth;
    public int designHeight;

    //-----------------------------------------------------------------
    // Fragment LifeCycle
    //-----------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent, so the root view's own layout_ attributes from
        // the XML are not applied.
        View v = inflater.inflate(layoutReId, null);

        // Special case for the last screen
        if(layoutReId == LayoutIds.welcomeLastLayout)
        {
            // The last page only wires its button. It has no background image and no positioned
            // frames.
            actionButton =  (Button)v.findViewById(ResourceIds2.actionButtonId);
            actionButton.setOnClickListener(this);
        }
        else
        {
            backgroundImage = (ImageView)v.findViewById(ResourceIds2.backgroundImageId);
            titleLayout = (FrameLayout)v.findViewById(ResourceIds2.titleLayoutId);
            buttonLayout = (FrameLayout)v.findViewById(ResourceIds2.buttonLayoutId);
            logoLayout = (FrameLayout)v.findViewById(ResourceIds2.logoLayoutId);

            /* Set the positions and alignments on the screen (based on design width and height) */
            int topMargin = 0;
            // Each value multiplies before dividing, so integer division drops only the final
            // fraction. On a 1080x1920 screen this gives left 0, top 1920*190/1280 = 285, width
            // 1080 and height 1920*900/1280 = 1350.
            int leftMargin = (screenWidth * 0)/designWidth;
            topMargin = (screenHeight * 190)/designHeight;
            int width = (screenWidth * 720)/designWidth;
            int height = (screenHeight * 900)/designHeight;

            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width, height);
            fl.setMargins(leftMargin, topMargin, 0, 0);
            logoLayout.setLayoutParams(fl);

            // Page one, and any layout not matched below, keeps the first background image.
            int backgroundImageIconReId = ResourceIds.welcomeImage1;

            if(layoutReId == LayoutIds.welcomePage1Layout)
            {
                /* TitleLayout ----------------------------------------------- */
                leftMargin = (screenWidth * 320)/designWidth;
                topMargin = (screenHeight * 700)/designHeight;
                width = (screenWidth * 320)/designWidth;
                height = (screenHeight * 62)/designHeight;

                fl = new FrameLayout.LayoutParams(width, height);
                fl.setMargins(leftMargin, topMargin, 0, 0);
                titleLayout.setLayoutParams(fl);

                // Larger text is used only when the screen is at least 1080 px wide.
                // TextView.setTextSize(float) takes scaled-pixel units.
                if(screenWidth >= 1080)
                {
                    subtitleText = (TextView)v.findViewById(ResourceIds2.subtitleTextId);
                    subtitleText.setTextSize(21);
                }

                /* ButtonLayout ------------------------------------------------ */
                leftMargin = (screenWidth * 230)/designWidth;
                topMargin = (screenHeight * 765)/designHeight;
                width = (screenWidth * 380)/designWidth;
                // Caps the button frame at 600 px. A 1080 px screen gives 1080*380/720 = 570,
                // which stays; a 1440 px screen gives 760, which becomes 600.
                width = (width > 600) ? 600 : width;
                height = (screenHeight * 120)/designHeight;

                fl = new FrameLayout.LayoutParams(width, height);
                fl.setMargins(leftMargin, topMargin, 0, 0);
                buttonLayout.setLayoutParams(fl);
            }
            else if(layoutReId == LayoutIds.welcomePage2Layout)
            {
                backgroundImageIconReId = ResourceIds.welcomeImage2;

                /* TitleLayout ----------------------------------------------- */
                leftMargin = (screenWidth * 190)/ designWidth;
                topMargin = (screenHeight * 705)/designHeight;
                width = (screenWidth * 440)/designWidth;
                height = (screenHeight * 58)/designHeight;

                fl = new FrameLayout.LayoutParams(width, height);
                fl.setMargins(leftMargin, topMargin, 0, 0);
                titleLayout.setLayoutParams(fl);

                if(screenWidth >= 1080)
                {
                    tipText = (TextView)v.findViewById(ResourceIds2.tipTextId);
                    tipText.setTextSize(20);
                }

                /* ButtonLayout ------------------------------------------------ */
                leftMargin = (screenWidth * 213)/designWidth;
                topMargin = (screenHeight * 762)/designHeight;
                width = (screenWidth * 380)/designWidth;
                width = (width > 600) ? 600 : width;
                height = (screenHeight * 250)/designHeight;

                fl = new FrameLayout.LayoutParams(width, height);
                fl.setMargins(leftMargin, topMargin, 0, 0);
                buttonLayout.setLayoutParams(fl);
            }
            else if(layoutReId == LayoutIds.welcomePage3Layout)
            {
                backgroundImageIconReId = ResourceIds.welcomeImage3;
                // These are the design positions for the title (TL) and button (HL) frames. Wide
                // screens replace them below with values 20 units lower, and the title also moves
                // 5 units left.
                int leftMarginTL = 260; int topMarginTL = 310;
                int leftMarginHL = 250; int topMarginHL = 365;
                if(screenWidth >= 1080)
                {
                    hintText = (TextView)v.findViewById(ResourceIds2.hintTextId);
                    hintText.setTextSize(21);

                    leftMarginTL = 255; topMarginTL = 330;
                    leftMarginHL = 250; topMarginHL = 385;
                }

                /* TitleLayout ----------------------------------------------- */
                leftMargin = (screenWidth * leftMarginTL)/designWidth;
                topMargin = (screenHeight * topMarginTL)/designHeight;
                width = (screenWidth * 410)/designWidth;
                height = (screenHeight * 58)/designHeight;

                fl = new FrameLayout.LayoutParams(width, height);
                fl.setMargins(leftMargin, topMargin, 0, 0);
                titleLayout.setLayoutParams(fl);

                /* ButtonLayout ------------------------------------------------ */
                leftMargin = (screenWidth * leftMarginHL)/designWidth;
                topMargin = (screenHeight * topMarginHL)/designHeight;
                width = (screenWidth * 390)/designWidth;
                // Widths above 580 become 550, while 551 to 580 pass unchanged. A 1440 px screen
                // gives 1440*390/720 = 780, which becomes 550.
                width = (width > 580) ? 550 : width;
                height = (screenHeight * 250)/designHeight;

                fl = new FrameLayout.LayoutParams(width, height);
                fl.setMargins(leftMargin, topMargin, 0, 0);
                buttonLayout.setLayoutParams(fl);
            }
            else if(layoutReId == LayoutIds.welcomePage4Layout)
            {
                backgroundImageIconReId = ResourceIds.welcomeImage4;

                /* TitleLayout ----------------------------------------------- */
                leftMargin = (screenWidth * 207)/designWidth;
                topMargin = (screenHeight * 692)/designHeight;
                width = (screenWidth * 423)/designWidth;
                width = (width > 600) ? 600 : width;
                height = (screenHeight * 58)/designHeight;

                fl = new FrameLayout.LayoutParams(width, height);
                fl.setMargins(leftMargin, topMargin, 0, 0);
                titleLayout.setLayoutParams(fl);

                if(screenWidth >= 1080)
                {
                    noteText = (TextView)v.findViewById(ResourceIds2.noteTextId);
                    noteText.setTextSize(21);
                }

                /* ButtonLayout ------------------------------------------------ */
                leftMargin = (screenWidth * 205)/designWidth;
                topMargin = (screenHeight * 747)/designHeight;
                width = (screenWidth * 390)/designWidth;
                width = (width > 580) ? 550 : width;
                height = (screenHeight * 240)/designHeight;

                fl = new FrameLayout.LayoutParams(width, height);
                fl.setMargins(leftMargin, topMargin, 0, 0);
                buttonLayout.setLayoutParams(fl);
            }
            else if(layoutReId == LayoutIds.welcomePage5Layout)
            {
                backgroundImageIconReId = ResourceIds.welcomeImage5;

                // Page five uses the same scheme as page three. Wide screens move the title to
                // 290,300 and the button 25 units lower, to 358.
                int leftMarginTL = 300; int topMarginTL = 275;
                int leftMarginHL = 253; int topMarginHL = 333;
                if(screenWidth >= 1080)
                {
                    footerText = (TextView)v.findViewById(ResourceIds2.footerTextId);
                    footerText.setTextSize(21);

                    leftMarginTL = 290; topMarginTL = 300;
                    leftMarginHL = 253; topMarginHL = 358;
                }

                /* TitleLayout ----------------------------------------------- */
                leftMargin = (screenWidth * leftMarginTL)/designWidth;
                topMargin = (screenHeight * topMarginTL)/designHeight;
                width = (screenWidth * 327)/designWidth;
                height = (screenHeight * 62)/designHeight;

                fl = new FrameLayout.LayoutParams(width, height);
                fl.setMargins(leftMargin, topMargin, 0, 0);
                titleLayout.setLayoutParams(fl);

                /* ButtonLayout ------------------------------------------------ */
                leftMargin = (screenWidth * leftMarginHL)/designWidth;
                topMargin = (screenHeight * topMarginHL)/designHeight;
                width = (screenWidth * 390)/designWidth;
                // When the width is clamped to 550, the frame also moves 20 px right.
                if(width > 580) {leftMargin += 20; width = 550;}
                height = (screenHeight * 160)/designHeight;

                fl = new FrameLayout.LayoutParams(width, height);
                fl.setMargins(leftMargin, topMargin, 0, 0);
                buttonLayout.setLayoutParams(fl);
            }

            // A sample size of 1 decodes at full resolution, and the result replaces whatever the
            // ImageView held from the layout.
            Bitmap b = decodeScaledBitmap(backgroundImageIconReId, 1);
            backgroundImage.setImageBitmap(b);
        }

        return v;
    }

    /**
     * Maps page index 0 to 5 onto a layout. Any other value leaves layoutReId unchanged.
     */
    private void selectLayoutRes(int mode)
    {
        switch (mode)
        {
            case 0:
                layoutReId = LayoutIds.welcomePage1Layout;
                break;

            case 1:
                layoutReId = LayoutIds.welcomePage2Layout;
                break;

            case 2:
                layoutReId = LayoutIds.welcomePage3Layout;
                break;

            case 3:
                layoutReId = LayoutIds.welcomePage4Layout;
                break;

            case 4:
                layoutReId = LayoutIds.welcomePage5Layout;
                break;

            case 5:
                layoutReId = LayoutIds.welcomeLastLayout;
                break;
        }
    }

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Stores the layout resource id, not the page index, under the same Mode key that
        // arguments use for the index. onCreate reads it back only when there are no arguments.
        savedInstanceState.putInt("Mode", layoutReId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();

        // The display size comes from the context held by AppSession, so it is known before any
        // view exists. getWidth and getHeight report pixels.
        WindowManager wm = (WindowManager)AppSession.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();
        designWidth = 720;
        designHeight = 1280;

        // Arguments take priority over saved state. The saved value goes straight into layoutReId
        // because it already holds a resource id, not an index.
        if(b != null){
            int mode = b.getInt("Mode");
            selectLayoutRes(mode);
        } else if(savedInstanceState != null) {
            layoutReId = savedInstanceState.getInt("Mode");
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //-----------------------------------------------------------------
    // override interface function
    //-----------------------------------------------------------------
    @Override
    public void onClick(View v) {
        // Only the last page registers this listener, so only its button reaches here.
        if(v.getId() == ResourceIds2.actionButtonId){
            // The activities tracked by ActivityStack are finished before routing, and the
            // application context is passed on instead of the activity.
            ActivityStack.getInstance().finishAll();
            routeToNextScreen(getActivity().getApplicationContext());
        }
    }

    //-----------------------------------------------------------------
    // helper functions
    //-----------------------------------------------------------------
    public final void routeToNextScreen(Context context) {
        AppSession session = AppSession.getInstance();
        // The number of stored users picks the next screen: one or more leads to sign-in, zero
        // leads to vault password setup.
        int userCount = KexinUserDao.countKexinUsers(context);
        CMTracer.debug("FgPageOneFragment",
                "judgeToStartNextActivity  userCount=" + userCount);
        if (userCount > 0) {
            // The shared session flag is false on the sign-in path and true on the setup path.
            session.isRefreshing = false;

            Intent intent = new Intent(context, SignInActivity.class);
            // Tells the sign-in screen whether to show the dialog, based on the age of the stored
            // time mark.
            intent.putExtra("popInvalidateKillCysanoDialog", shouldShowKillDialog(context));

            startActivity(intent);
        } else {
            session.isRefreshing = true;
            Intent intent = new Intent();
            intent.setClass(context, VaultSetupPasswordActivity.class);
            // Names the launching screen for the setup activity.
            intent.putExtra("activity", "FgPageOneFragment");
            startActivity(intent);
        }
    }

    public final boolean shouldShowKillDialog(Context context) {
        // The preference holds a millisecond timestamp as text. An empty or missing value means no
        // dialog.
        String timeMark = AppPreferences.getString2("cysano_app_normal_running_time_mark", context);
        if (StringHelper.isEmpty(timeMark)) {
            return false;

        } else {
            Date date = new Date();
            long nowTime = date.getTime();
            // A non-numeric mark makes Long.parseLong throw NumberFormatException, which is not
            // caught here.
            long markTime = Long.parseLong(timeMark);
            // A mark equal to or later than the current time returns false.
            if((markTime < nowTime)) {
                // For example, a mark of 1,000,000,000 and a current time of 1,000,300,000 differ
                // by 300,000 ms. That is over the 240,000 ms limit, so this returns true; a
                // difference of 200,000 ms would return false.
                long differValue = nowTime - markTime;

                // 4 minutes
                if(differValue > 240000) {
                    CMTracer.info("FgPageOneFragment", "isInvalidateKillCysano: differValue="+differValue
                        + " nowTime = " + nowTime + " timeMark=" + timeMark);
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Decodes a raw resource with 16-bit RGB_565 pixels, which have no alpha and use half the
     * memory of ARGB_8888. Scale is the sample size, so 2 halves each dimension.
     */
    public Bitmap decodeScaledBitmap(int resourceId, int scale) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inSampleSize = scale;
        // The stream is closed in finally whether or not decoding succeeds, and any close error is
        // ignored. decodeStream returns null when the data cannot be decoded.
        InputStream in = getResources().openRawResource(resourceId);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
