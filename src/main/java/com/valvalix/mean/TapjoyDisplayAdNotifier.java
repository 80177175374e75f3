package com.valvalix.mean;

import android.view.View;

/**
 * Receives the result of a display ad request.
 */
public interface TapjoyDisplayAdNotifier {

    /**
     * Receives the built ad view when an ad was loaded.
     */
    public void getDisplayAdResponse(View view);
    /**
     * Receives a short reason when no ad view is produced.
     */
    public void getDisplayAdResponseFailed(String error);

}
