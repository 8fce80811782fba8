// Stand-in for the cards library (it.gmariotti.cardslib), which no Maven registry serves: written
// from this app's calls. Lets a card be swiped away to either side unless a subclass narrows it.
package it.gmariotti.cardslib.library.view.listener.dismiss;

public class DefaultDismissableManager implements Dismissable {

    @Override
    public SwipeDirection getSwipeDirectionAllowed() {
        return SwipeDirection.BOTH;
    }
}
