// Stand-in for the cards library (it.gmariotti.cardslib), which no Maven registry serves: written
// from this app's calls. Says in which directions a card may be swiped away.
package it.gmariotti.cardslib.library.view.listener.dismiss;

public interface Dismissable {

    SwipeDirection getSwipeDirectionAllowed();

    enum SwipeDirection {
        LEFT, RIGHT, BOTH
    }
}
