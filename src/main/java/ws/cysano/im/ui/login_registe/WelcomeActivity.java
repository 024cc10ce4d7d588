package ws.cysano.im.ui.login_registe;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.welcome2.WelcomeFragment;

import ws.cysano.im.R;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * The welcome pages shown after the launcher and the first guide. They are swiped through; the
 * last one's button goes on to sign-in when an account is stored, or to the password set-up when
 * none is.
 */
public class WelcomeActivity extends BaseActivity {
    /** WelcomeFragment's modes 0-5: five pages, then the last one with the button. */
    public static final int PAGE_COUNT = 6;

    public ViewPager pager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        pager = (ViewPager) findViewById(R.id.welcome_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return PAGE_COUNT;
            }

            @Override
            public Fragment getItem(int position) {
                WelcomeFragment fragment = new WelcomeFragment();
                Bundle args = new Bundle();
                args.putInt("Mode", position);
                fragment.setArguments(args);
                return fragment;
            }
        });
    }

    /** Starts over once a restored database is in place, so the pages read the restored accounts. */
    public void restartWelcome() {
        recreate();
    }
}
