/*
 * Callback for horizontal swipe directions; only left and right exist.
 */
package app.brisaria.android.gestures;

public interface FlingListener {

    void onFling(Orientation orientation);

    enum Orientation {
        RIGHT,
        LEFT
    }

}
