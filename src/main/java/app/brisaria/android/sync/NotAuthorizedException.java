/*
 * Checked exception carrying a message and, optionally, the exception that caused it.
 */
package app.brisaria.android.sync;

@SuppressWarnings("serial")
public class NotAuthorizedException extends Exception {
	public NotAuthorizedException(String string) {
		super(string);
	}

	public NotAuthorizedException(String string, Exception e) {
		super(string, e);
	}
}
