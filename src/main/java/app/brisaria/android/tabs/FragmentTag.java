/*
 * Supplies the string tag under which a fragment is identified.
 */
package app.brisaria.android.tabs;

public interface FragmentTag {
    String getTag();
}
