// Stand-in for the cards library (it.gmariotti.cardslib), which no Maven registry serves: written
// from this app's calls. Each row is a CardViewNative. A horizontal fling on a swipeable card in an
// allowed direction removes it from the list (OnSwipeListener); with undo enabled an undo bar then
// shows: its button puts the card back (OnUndoSwipeListListener), its timeout or the next swipe
// makes the removal final (OnUndoHideSwipeListListener).
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import it.gmariotti.cardslib.library.view.CardViewNative;
import it.gmariotti.cardslib.library.view.listener.UndoBarController;
import it.gmariotti.cardslib.library.view.listener.dismiss.DefaultDismissableManager;
import it.gmariotti.cardslib.library.view.listener.dismiss.Dismissable;

import java.util.List;

public class CardArrayAdapter extends ArrayAdapter<Card> {

    private UndoBarController.DefaultUndoBarUIElements undoBarUIElements =
            new UndoBarController.DefaultUndoBarUIElements();
    private Dismissable dismissable = new DefaultDismissableManager();
    private boolean enableUndo;
    private final UndoBarController undoBar = new UndoBarController();

    public CardArrayAdapter(Context context, List<Card> cards) {
        super(context, 0, cards);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CardViewNative view = convertView instanceof CardViewNative
                ? (CardViewNative) convertView : new CardViewNative(getContext());
        final Card card = getItem(position);
        view.setCard(card);
        if (!card.isSwipeable()) {
            view.setOnTouchListener(null);
            return view;
        }
        final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                if (down == null || Math.abs(velocityX) <= Math.abs(velocityY)
                        || Math.abs(up.getX() - down.getX()) <= Math.abs(up.getY() - down.getY())) {
                    return false;
                }
                return swipe(view, card, velocityX > 0);
            }
        });
        view.setClickable(true);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        return view;
    }

    /** Removes a swiped card if the dismissable allows that direction; true if it did. */
    public boolean swipe(View row, final Card card, boolean toRight) {
        Dismissable.SwipeDirection allowed = dismissable.getSwipeDirectionAllowed();
        if (allowed != Dismissable.SwipeDirection.BOTH
                && allowed != (toRight ? Dismissable.SwipeDirection.RIGHT : Dismissable.SwipeDirection.LEFT)) {
            return false;
        }
        final int position = getPosition(card);
        View root = row.getRootView();
        undoBar.hide();
        remove(card);
        card.swiped();
        if (enableUndo) {
            String message = undoBarUIElements.getMessageUndo(this, new String[]{card.getId()}, new int[]{position});
            undoBar.show(root, message, new Runnable() {
                @Override
                public void run() {
                    insert(card, position);
                    card.undone();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    card.undoHidden();
                }
            });
        }
        return true;
    }

    public void setUndoBarUIElements(UndoBarController.DefaultUndoBarUIElements undoBarUIElements) {
        this.undoBarUIElements = undoBarUIElements;
    }

    public void setDismissable(Dismissable dismissable) {
        this.dismissable = dismissable;
    }

    public void setEnableUndo(boolean enableUndo) {
        this.enableUndo = enableUndo;
    }
}
