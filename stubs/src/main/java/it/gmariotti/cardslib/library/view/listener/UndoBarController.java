// Stand-in for the cards library (it.gmariotti.cardslib), which no Maven registry serves: written
// from this app's calls. The undo bar: a popup at the bottom of the window with the message and an
// Undo button; it hides itself after HIDE_DELAY_MS.
package it.gmariotti.cardslib.library.view.listener;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import it.gmariotti.cardslib.library.internal.CardArrayAdapter;

public class UndoBarController {

    static final long HIDE_DELAY_MS = 4000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PopupWindow bar;
    private Runnable onHide;

    /** Shows the bar over root's window; a bar already shown is hidden first. */
    public void show(View root, String message, final Runnable onUndo, Runnable onHide) {
        hide();
        LinearLayout content = new LinearLayout(root.getContext());
        content.setBackgroundColor(Color.DKGRAY);
        content.setPadding(32, 24, 32, 24);
        TextView text = new TextView(root.getContext());
        text.setText(message);
        text.setTextColor(Color.WHITE);
        content.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView undo = new TextView(root.getContext());
        undo.setText("Undo");
        undo.setTextColor(Color.WHITE);
        content.addView(undo);
        final PopupWindow shown = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bar = shown;
        this.onHide = onHide;
        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bar == shown) {
                    bar = null;
                    UndoBarController.this.onHide = null;
                    shown.dismiss();
                    onUndo.run();
                }
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bar == shown) {
                    hide();
                }
            }
        }, HIDE_DELAY_MS);
        shown.showAtLocation(root, Gravity.BOTTOM, 0, 0);
    }

    /** Hides the bar, if shown, which makes its removal final. */
    public void hide() {
        if (bar != null) {
            bar.dismiss();
            bar = null;
            Runnable hidden = onHide;
            onHide = null;
            hidden.run();
        }
    }

    public static class DefaultUndoBarUIElements {
        public String getMessageUndo(CardArrayAdapter cardArrayAdapter, String[] itemIds, int[] itemPositions) {
            return itemIds.length == 1 ? "1 item removed" : itemIds.length + " items removed";
        }
    }
}
