/*
 * Lets a fragment supply its app bar title, tag and visibility.
 */
package app.brisaria.android.tabs;

public interface AppBarFragment {
    String getTitle();
    String getAppBarTag();
    void adjustComponentVisibility();
}
