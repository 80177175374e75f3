/*
 * Title-less activity that shows the page named by the "includeUrl" intent extra in a WebView with
 * JavaScript enabled.
 */
package com.valvalix.mean;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class QuMiActivity extends Activity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView mWebView = new WebView(this);
		// The title feature must be requested before content is added, so this precedes
		// addContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		mWebView.getSettings().setJavaScriptEnabled(true);
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras holding includeUrl; with no extras this line
		// throws.
		String includeUrl = extras.getString("includeUrl");
		mWebView.loadUrl(includeUrl);
		LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		addContentView(mWebView, pl);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
