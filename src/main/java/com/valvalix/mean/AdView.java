/*
 * A banner container that starts a worker thread on construction to ask the shared QuMiConnect
 * instance for a display ad, with itself as the listener. The success or failure callback posts
 * mUpdateResults to the static handler, and updateResultsInUi then swaps the stored ad into the
 * layout at a size chosen from the screen's shorter side. Window focus toggles the shared
 * auto-refresh flag in QumiDisplayAd. QuMiConnect.ConnectQuMi must run before any AdView is built,
 * since run() uses its instance.
 */
package com.valvalix.mean;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdView extends RelativeLayout implements TapjoyDisplayAdNotifier, Runnable {
	/**
	 * Static, so every instance builds its views with the context of the most recently constructed
	 * AdView.
	 */
	static Context ctx;
	final static Handler mHandler = new Handler();
	/**
	 * Set by a successful response and cleared once the ad is added, so a later failure callback
	 * posts an update that changes nothing.
	 */
	boolean update_display_ad = false;
	private View adView;
	public String displayAdURLParams;
	private int screenWidth;
	private int screenHeight;
	public AdView(Context context) {
		super(context);
		ctx = context;
		DisplayMetrics dm = context.getResources().getDisplayMetrics(); 
        screenWidth = dm.widthPixels; 
        screenHeight = dm.heightPixels;
        
        // Keeps screenWidth as the shorter side in either orientation: 1920x1080 becomes width
        // 1080, height 1920.
        if(screenWidth>screenHeight){
        	int tempsize = screenWidth;
        	screenWidth = screenHeight;
        	screenHeight = tempsize;
        }
        displayAdURLParams = QuMiConnectCore.getURLParams();
        BSharedPreferencesHelper sp = new BSharedPreferencesHelper(ctx,
				"qumiAdsInstall");
        String tempStr = sp.getValue("qumiinstall");
        String advertiseIda = sp.getValue("advertiseidFrom");
        announcetoserver(advertiseIda);
		new Thread(this).start();

	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		DisplayMetrics dm = context.getResources().getDisplayMetrics(); 
        screenWidth = dm.widthPixels; 
        screenHeight = dm.heightPixels;
        
        if(screenWidth>screenHeight){
        	int tempsize = screenWidth;
        	screenWidth = screenHeight;
        	screenHeight = tempsize;
        }
        
        
        displayAdURLParams = QuMiConnectCore.getURLParams();
        BSharedPreferencesHelper sp = new BSharedPreferencesHelper(ctx,
				"qumiAdsInstall");
        String tempStr = sp.getValue("qumiinstall");
        String advertiseIda = sp.getValue("advertiseidFrom");
        QuMiLog.e("adview qumiinstall", "构造函数read saved value:"
				+ tempStr);
        announcetoserver(advertiseIda);
		new Thread(this).start();
	}
	
	private void announcetoserver(String advertiseIda) {
		
	}
	
	
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!hasFocus) {
			QumiDisplayAd.autoRefresh = false;
		} else {
			QumiDisplayAd.autoRefresh = true;
		}
	}

	@Override
	public void getDisplayAdResponse(View view) {
		Log.i("qumiAdView", "获取广告成功");

		adView = view;

		int ad_width = adView.getLayoutParams().width;
		int ad_height = adView.getLayoutParams().height;

		int desired_width = this.getMeasuredWidth();

		// Scales the ad to this view's measured width, keeping its aspect ratio: a 320x50 ad in a
		// 720-pixel view gets 720x112 after integer division. addView in updateResultsInUi later
		// replaces these params with its own.
		LayoutParams layout = new LayoutParams(desired_width, (desired_width * ad_height / ad_width));
		adView.setLayoutParams(layout);

		update_display_ad = true;
		// Posting moves the view changes onto the handler's thread rather than the thread that
		// delivered the callback.
		mHandler.post(mUpdateResults);
	}

	@Override
	public void getDisplayAdResponseFailed(String error) {
		Log.i("qumiAdView", "获取广告失败");
		mHandler.post(mUpdateResults);
	}

	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};

	private void updateResultsInUi() {
		if (update_display_ad == true) {
			removeAllViews(); // the new ad takes the old one's place
			TextView tv = new TextView(ctx);
			tv.setText("my test textview text");
			tv.setVisibility(View.GONE); // not for users to see
			addView(tv);
			
			
			if(screenWidth>screenHeight){
	        	int tempsize = screenWidth;
	        	screenWidth = screenHeight;
	        	screenHeight = tempsize;
	        }
			
			
			LayoutParams adLayout = new LayoutParams(480, 75);
			
			
			// Width is the shorter side here, so a 1080-pixel screen gets 480x75 and a 320-pixel
			// screen gets 320x50.
			if (screenWidth>=480) {
				 adLayout = new LayoutParams(480, 75);
			} else {
				 adLayout = new LayoutParams(320, 50);
			}
			
			
			
			addView(adView,adLayout);
			
			
			update_display_ad = false;
			
			
		}
	}

	@Override
	public void run() {
		// The instance is null, and this throws, if ConnectQuMi has not yet run.
		QuMiConnect.getQumiConnectInstance().getDisplayAd(this);

	}
}
