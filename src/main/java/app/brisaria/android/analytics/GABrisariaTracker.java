/*
 * Sends analytics events to Google Analytics through a single Tracker built from the
 * tracker_config XML resource. Each send overload builds an event hit from category, action and
 * label, with an optional value. The Label-based overloads take the category and action from the
 * Label's Action, and fetchCategory replaces the camera category with the built-in capture
 * device's implementation name. The screen name set on the Tracker stays on later hits, so each
 * overload sets it first and clears it unless a screen name is passed.
 */
package app.brisaria.android.analytics;

import android.content.Context;

import app.brisaria.R;
import app.brisaria.android.capture.CaptureDevice;
import app.brisaria.android.capture.DeviceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GABrisariaTracker implements BrisariaTracker {

	private final Tracker tracker;

	public GABrisariaTracker(Context context) {

		GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
		tracker = analytics.newTracker(R.xml.tracker_config);

	}

	@Override
	public void send(String category, String action, String label, String screenName) {
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
	}

	/* (non-Javadoc)
	 * @see app.brisaria.android.analytics.BrisariaTracker#send(app.brisaria.android.analytics.Label)
	 */
	@Override
	public void send(final Label label) {
		// Cleared so that a screen name left by the screen-name overload is not attached to this
		// event.
		tracker.setScreenName(null);
		tracker.send(new HitBuilders.EventBuilder().setCategory(fetchCategory(label))
				.setAction(label.getAction().name()).setLabel(label.name()).build());

	}

	/* (non-Javadoc)
	 * @see app.brisaria.android.analytics.BrisariaTracker#send(app.brisaria.android.analytics.Label, long)
	 */
	@Override
	public void send(final Label label, long value) {
		tracker.setScreenName(null);
		tracker.send(new HitBuilders.EventBuilder().setCategory(fetchCategory(label))
				.setAction(label.getAction().name()).setLabel(label.name()).setValue(value).build());
	}

	/* (non-Javadoc)
	 * @see app.brisaria.android.analytics.BrisariaTracker#send(app.brisaria.android.analytics.Action, java.lang.String)
	 */
	@Override
	public void send(Action action, String label) {
		tracker.setScreenName(null);
		tracker.send(new HitBuilders.EventBuilder().setCategory(action.getCategory().name())
				.setAction(action.name()).setLabel(label).build());
	}
	
	/* (non-Javadoc)
	 * @see app.brisaria.android.analytics.BrisariaTracker#send(java.lang.String, java.lang.String, java.lang.String, long)
	 */
	@Override
	public void send(String category, String action, String label, long value) {
		tracker.setScreenName(null);
		tracker.send(new HitBuilders.EventBuilder().setCategory(category)
				.setAction(action).setLabel(label).setValue(value).build());
		
	}

	/**
	 * For CAMERA events the category becomes the implementation name of the device registered as
	 * builtin, which splits camera events by implementation. With no such device, or for other
	 * categories, it is the category's enum name.
	 */
	private String fetchCategory (final Label label) {
		String cat;

		Category category = label.getAction().getCategory();
		if (category == Category.CAMERA) {
			CaptureDevice device = DeviceManager.getInstance().getDevice("builtin");
			if (device != null)
				cat = device.getImplementation().name();
			else
				cat = category.name();
		}  else
			cat = category.name();

		return cat;
	}
}
