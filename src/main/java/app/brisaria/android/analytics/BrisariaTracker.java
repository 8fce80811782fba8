package app.brisaria.android.analytics;

/**
 * Sends analytics events. The Label overloads take category and action from the label itself.
 */
public interface BrisariaTracker {

	public abstract void send(final Label label);

	public abstract void send(final Label label, long value);

	public abstract void send(Action action, String label);

	public abstract void send(String category, String action, String label, long value);

	/**
	 * Simple Google screen tracking
	 * @param category
	 * @param action
	 * @param label
	 * @param screenName
	 */
	public abstract void send(String category, String action, String label, String screenName);

}
