/*
 * Shows a pager of wizard pages for one second, then opens MainActivity and closes itself.
 * onCreate posts a delayed Runnable on mHandler, and onDestroy removes it, so a screen destroyed
 * early never starts the launch. startMainActivityAndFinish adds a setup flag only while the
 * stored first-run value is true, and then clears that value.
 */
package com.zalrerio.neopard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;

import com.zalrerio.neopard.R;
import com.zalrerio.neopard.adapters.WizardAdapter;
import com.zalrerio.neopard.model.Preference;

public class SplashScreen extends Activity {

    public static final String TAG = "Neopard-SplashScreen";
    // Pager Slider
    WizardAdapter adapter;
    Preference mPreference;
    public static final int SPLASH_TIMEOUT = 1000; // milliseconds
    /**
     * Bound to the looper of the thread that constructs the activity, so the posted Runnable runs
     * on that thread.
     */
    Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle saveInstanceState)
    {
        super.onCreate(saveInstanceState);
        mPreference = new Preference(this);
        setContentView(R.layout.activity_splash);
        // Instantiate a ViewPager and a PagerAdapter.
        ViewPager viewPager = (ViewPager) findViewById(R.id.splash_view_pager);
        adapter = new WizardAdapter(this);
        viewPager.setAdapter(adapter);
        // The Runnable runs on this thread's looper after SPLASH_TIMEOUT (1000 ms), unless the
        // screen is destroyed earlier.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                startMainActivityAndFinish();
            }
        }, SPLASH_TIMEOUT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message, so the delayed launch cannot
        // fire after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
    }


    public void startMainActivityAndFinish() {
        Intent i = new Intent(SplashScreen.this, MainActivity.class);
        Preference pref = new Preference(this);

        if (mPreference.getFirstRun()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("setup_required", true);
            i.putExtras(bundle);
        }
        // Cleared after the check, so only the first launch passes setup_required to MainActivity.
        pref.setFirstRun(false);
        startActivity(i);
        // Finishing takes the splash off the back stack, so Back from MainActivity does not return
        // here.
        finish();
    }
}
