/*
 * Builds the walkthrough pager from an anonymous PagerAdapter over a string array that is read
 * once in onCreate. Each page is a centred TextView, created when the pager asks for it and
 * removed when it leaves the pager's range. The returned view also serves as the page key.
 */
package photo.video.instasaveapp;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.igsaver.success.R;

/**
 * The how-to walkthrough: one page per step (string array how_to_steps) and a Done button that
 * closes it.
 */
public class DemoPagerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_pager);
        // The array is final so the anonymous adapter can capture it; its length sets the page
        // count, and an empty array gives a pager with no pages.
        final String[] steps = getResources().getStringArray(R.array.how_to_steps);

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return steps.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(DemoPagerActivity.this);
                page.setText(steps[position]);
                // The single-argument setTextSize uses scaled pixels, so the text follows the
                // user's font size setting.
                page.setTextSize(24);
                page.setGravity(Gravity.CENTER);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        findViewById(R.id.btnDone).setOnClickListener(v -> finish());
    }
}
