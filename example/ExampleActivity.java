/*
 * The example host app: one screen that joins the QuMi SDK as an app does,
 * with a banner, a button to the offers wall and the point total.
 */
import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvalix.mean.AdView;
import com.valvalix.mean.QuMiConnect;
import com.valvalix.mean.QuMiEarnPointsNotify;
import com.valvalix.mean.QuMiNotifier;
import com.valvalix.mean.QuMiOfConnect;

/**
 * Puts the SDK on one screen. onCreate connects the banner side and the offers-wall side, builds a
 * vertical layout of banner, offers button and point label, and asks for the point total. Totals
 * and errors come back through the notifier callbacks, which set the label only via runOnUiThread.
 * Earned points are awarded and the total is asked for again, so the label keeps up.
 */
public class ExampleActivity extends Activity implements QuMiEarnPointsNotify, QuMiNotifier {

	AdView adView;
	Button offersButton;
	TextView pointsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		QuMiConnect.ConnectQuMi(this, "example-app", "example-secret");
		// getQumiConnectInstance is only called after this connect call, both in the click
		// listener and in showpoints below.
		QuMiOfConnect.ConnectQuMi(this, "example-app", "example-secret", "example-channel");

		adView = new AdView(this);
		offersButton = new Button(this);
		offersButton.setText("Offers");
		offersButton.setOnClickListener(v -> QuMiOfConnect.getQumiConnectInstance().showOffers());
		pointsView = new TextView(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(adView);
		layout.addView(offersButton);
		layout.addView(pointsView);
		setContentView(layout);
		// Passing this lets the answer come back through getUpdatePoints or getUpdatePointsFailed.
		QuMiOfConnect.getQumiConnectInstance().showpoints(this);
	}

	public void earnedQuMiPoints(int earned) {
		QuMiOfConnect.getQumiConnectInstance().awardPoints(earned);
		QuMiOfConnect.getQumiConnectInstance().showpoints(this);
	}

	public void getUpdatePoints(String currencyName, int pointTotal) {
		runOnUiThread(() -> pointsView.setText("Points: " + pointTotal));
	}

	public void getUpdatePointsFailed(String error) {
		runOnUiThread(() -> pointsView.setText(error));
	}
}
