/*
 * Keeps a point balance in the private "qumiPointsPrefrences" preferences under the key
 * "qumiOfferPoints", and opens an offer screen. The constructor must run first, because it stores
 * the Context in static state that every other method reads. The showpoints methods read the
 * balance and pass it to the saved notifier. The award and spend methods read the balance, adjust
 * it and commit it back.
 */
package com.valvalix.mean;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

public class QuMiOffers {
    private static QuMiNotifier qumiNotifier; 
    static Context context;
    public static QuMiEarnPointsNotify quMiEarnPointsNotify ;
	/**
	 * The context must implement QuMiEarnPointsNotify, or the cast throws ClassCastException. Each
	 * new instance replaces the static context and listener.
	 */
	public QuMiOffers(Context context){
        QuMiOffers.context = context;
        setQuMiEarnPointsNotify((QuMiEarnPointsNotify) context);

    }
	
	private void setQuMiEarnPointsNotify(QuMiEarnPointsNotify earnPointsNotify) {
			QuMiOffers.quMiEarnPointsNotify = earnPointsNotify;
		}
	
	
    public static void showOffers() {
          QuMiOfLog.i("offerdev", "++++++++++start to show wall++++++++++++");
          Intent i = new Intent(context, QMOfsActivity.class);
          // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when the stored context is not an
          // Activity.
          i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          i.putExtra("URL_PARAMS", QuMiOfConnectCore.getURLParams());
          context.startActivity(i);
  }
    
    /**
     * Saves the notifier for the no-argument overload, which reuses it. Passing null clears it, so
     * later calls stop notifying.
     */
    public static int showpoints(final QuMiNotifier notifier ){
    	qumiNotifier = notifier;  
    	SharedPreferences sharedPreferences = context.getSharedPreferences("qumiPointsPrefrences", Context.MODE_PRIVATE);
    	// Yields 0 when no balance has been stored yet.
    	int sum = sharedPreferences.getInt("qumiOfferPoints", 0);
    	if(qumiNotifier != null){
    		qumiNotifier.getUpdatePoints("xxxxx", sum);
    	}
    	Log.i("total", "total = " + sum);
    	return sum;
    }
    public static int showpoints(){
    	SharedPreferences sharedPreferences = context.getSharedPreferences("qumiPointsPrefrences", Context.MODE_PRIVATE);
    	int sum = sharedPreferences.getInt("qumiOfferPoints", 0);
    	if(qumiNotifier != null){
    		qumiNotifier.getUpdatePoints("xxxxx", sum);
    	}
    	Log.i("total", "getpoints without notify.  total = "+sum);
    	return sum;
    }
    
    /**
     * Adds amout with no lower bound, so a negative amount can push the balance below zero. For
     * example, 30 stored plus 20 stores and returns 50.
     */
    public static int awardQmMiPoints(int amout){
    	final SharedPreferences sh_awardQMPref = context.getSharedPreferences("qumiPointsPrefrences",Context.MODE_PRIVATE);
    	
    	
    	int curPoint = sh_awardQMPref.getInt("qumiOfferPoints", 0);
    	Log.i("awardPoints", "awardPoints当前积分:"+curPoint);
    	
    	curPoint = curPoint+amout; 
    	Log.i("awardPoints", "获取后积分为："+curPoint);
    	final Editor editor = sh_awardQMPref.edit();
    	editor.putInt("qumiOfferPoints", curPoint);
    	editor.commit();
    	Log.i("awardPoints", "后的积分:"+curPoint);
    	
    	return curPoint;
    }
    
    public static int spendQmMiPoints(int amout){
    	final SharedPreferences sh_spendQmMi = context.getSharedPreferences("qumiPointsPrefrences",Context.MODE_PRIVATE);
    	int curPoint = sh_spendQmMi.getInt("qumiOfferPoints", 0);
    	Log.i("spendQmMiPoints", "当前积分:"+curPoint);
    	
    	curPoint = curPoint-amout;
    	// Clamps at zero, so 30 stored minus 50 stores 0 rather than -20.
    	if(curPoint<0){
    		curPoint=0;
    	}
    	Log.i("spendQmMiPoints", "新积分为 newPoint = "+curPoint);
    	
    	final Editor editor = sh_spendQmMi.edit();
    	editor.putInt("qumiOfferPoints", curPoint);
    	// commit writes synchronously, so the stored value matches the one returned.
    	editor.commit();
    	Log.i("spendQmMiPoints", "后的积分:"+curPoint);
    	
    	return curPoint;
    }
}
