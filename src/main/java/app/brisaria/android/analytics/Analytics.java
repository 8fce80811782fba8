/*
 * Provides app-wide analytics trackers. init stores a Context, then getInstance lazily builds one
 * tracker per provider through createTracker and caches it in a static map, so later calls reuse
 * it. init must run before any getInstance call. It also holds a fixed table from capture
 * autofocus modes to event labels.
 */
package app.brisaria.android.analytics;

import android.content.Context;

import app.brisaria.android.capture.CaptureSettings;

import java.util.HashMap;
import java.util.Map;

public class Analytics {
	
	public static enum Provider {
		GOOGLE
	};
	
	private static Context context;
	private static HashMap<Provider, BrisariaTracker> trackers = new HashMap<Provider, BrisariaTracker>();
	
	public static void init(Context context) {
		Analytics.context = context;
	}
	
	public static BrisariaTracker getInstance() {
		return getInstance(Provider.GOOGLE);
	}
	
	/**
	 * Throws when init has not been called; otherwise returns the cached tracker, or creates,
	 * caches and returns a new one.
	 */
	public static BrisariaTracker getInstance(final Provider provider) {
	
		if (context == null)
			throw new IllegalArgumentException ("Not initialized, call init()");

		BrisariaTracker tracker;
		if ((tracker =trackers.get(provider))== null)
			tracker = createTracker(provider);

		return tracker;
	}

	private static BrisariaTracker createTracker(final Provider provider) {
		BrisariaTracker tracker;

		switch(provider) {
		case GOOGLE: tracker = new GABrisariaTracker(context);
					 trackers.put(provider, tracker);
					 break;
		default: throw new IllegalArgumentException ("Not implemented " + provider);
		}
		
		return tracker;
	}
	
	/**
	 * Autofocus modes not put in this table yield null from get.
	 */
	public static final Map<CaptureSettings.AFMode, Label> FOCUSMODE_TO_LABEL = new HashMap<CaptureSettings.AFMode, Label>() {
		{
			put(CaptureSettings.AFMode.FIXED, Label.FIXED);
			put(CaptureSettings.AFMode.FIXED_NOT_MANUAL, Label.FIXED_NOT_MANUAL);
			put(CaptureSettings.AFMode.AUTO, Label.AUTO);
			put(CaptureSettings.AFMode.EDOF, Label.EDOF);
			put(CaptureSettings.AFMode.CONTINUOUS_PICTURE, Label.CONTINUOUS_PICTURE);
		}
	};

}
