/*
 * Fills a ViewPager with one ImageView per drawable in PAGES, scaled to fit. The pager calls
 * instantiateItem to create and attach a page, destroyItem to detach it, and isViewFromObject to
 * pair them; the pairing works because the key returned for each page is the view itself.
 */
package com.zalrerio.neopard.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalrerio.neopard.R;

/**
 * Pages of the splash pager, one splash image each.
 */
public class WizardAdapter extends PagerAdapter {
    public static final String TAG = "Neopard-WizardAdapter";

    /**
     * getCount reads this array's length, so adding a drawable here is enough to add a page.
     */
    private static final int[] PAGES = { R.drawable.neopard_splash };

    private Context context;

    public WizardAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return PAGES.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageResource(PAGES[position]);
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // instantiateItem returned the ImageView as the key, so it can be cast back and removed
        // directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
