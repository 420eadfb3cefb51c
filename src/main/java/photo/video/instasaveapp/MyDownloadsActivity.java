package photo.video.instasaveapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.album.AlbumFragment;

import com.dratevik.SlidingTabLayout;
import com.igsaver.success.R;

/**
 * The saved pictures screen: AlbumFragment as the one page of a pager under a tab strip; the
 * fragment's options menu shows in this screen's action bar. DIS's notification opens it with
 * extras isFromNotification and isVideo; with only a pictures page neither changes anything.
 */
public class MyDownloadsActivity extends AppCompatActivity {

    /** The live screen, for AlbumFragment's dialogs and ads; null when none is open. */
    public static MyDownloadsActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the pager creates AlbumFragment, so the fragment can reach this screen from
        // its first callbacks.
        instance = this;
        setContentView(R.layout.activity_my_downloads);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return new AlbumFragment();
            }

            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(R.string.pictures);
            }
        });
        ((SlidingTabLayout) findViewById(R.id.sliding_tabs)).setViewPager(pager);
    }

    public void showInterstitial() {
        MyApplication.getInstance().showInterstitialAd();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this screen rather than building a parent screen.
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        // A newer screen may already have taken the field. Clearing it only when it is still this
        // one keeps that newer screen reachable.
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
