// Stand-in for the cards library (it.gmariotti.cardslib), which no Maven registry serves: written
// from this app's calls. A card built in code: a large image (filled by a DrawableExternal) with a
// text over it, a title, a subtitle and an inflated row of supplemental actions.
package it.gmariotti.cardslib.library.cards.material;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.gmariotti.cardslib.library.cards.actions.BaseSupplementalAction;
import it.gmariotti.cardslib.library.internal.Card;

import java.util.ArrayList;
import java.util.List;

public class MaterialLargeImageCard extends Card {

    private final SetupWizard setup;

    private MaterialLargeImageCard(SetupWizard setup) {
        super(setup.context, 0);
        this.setup = setup;
    }

    public static SetupWizard with(Context context) {
        return new SetupWizard(context);
    }

    @Override
    public View createInnerView(ViewGroup parent) {
        // The views are built in code here, with the image fixed at 12 × 16 dp = 192 dp high; the
        // library inflates its own layout files instead.
        Context context = parent.getContext();
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout imageFrame = new FrameLayout(context);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageFrame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 12 * pad));
        if (setup.textOverImage != null) {
            TextView over = text(context, setup.textOverImage, 24, pad);
            over.setTextColor(Color.WHITE);
            imageFrame.addView(over, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        }
        layout.addView(imageFrame);
        if (setup.title != null) {
            layout.addView(text(context, setup.title, 18, pad));
        }
        if (setup.subTitle != null) {
            layout.addView(text(context, setup.subTitle, 14, pad));
        }
        if (setup.actionsLayout != 0) {
            View actions = LayoutInflater.from(context).inflate(setup.actionsLayout, layout, false);
            for (BaseSupplementalAction action : setup.actions) {
                action.bind(this, actions);
            }
            layout.addView(actions);
        }
        if (setup.drawableExternal != null) {
            setup.drawableExternal.setupInnerViewElements(parent, image);
        }
        return layout;
    }

    private static TextView text(Context context, CharSequence value, int sizeSp, int pad) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setPadding(pad, pad / 2, pad, pad / 2);
        return view;
    }

    public interface DrawableExternal {
        void setupInnerViewElements(ViewGroup parent, View viewImage);
    }

    public static class SetupWizard {
        private final Context context;
        private String title;
        private String subTitle;
        private CharSequence textOverImage;
        private DrawableExternal drawableExternal;
        private int actionsLayout;
        private List<BaseSupplementalAction> actions = new ArrayList<>();

        private SetupWizard(Context context) {
            this.context = context;
        }

        public SetupWizard setTitle(String title) {
            this.title = title;
            return this;
        }

        public SetupWizard setSubTitle(String subTitle) {
            this.subTitle = subTitle;
            return this;
        }

        public SetupWizard setTextOverImage(CharSequence textOverImage) {
            this.textOverImage = textOverImage;
            return this;
        }

        /**
         * Only a DrawableExternal fills the image in this stub; the library's wizard also takes a
         * drawable id or an image URL.
         */
        public SetupWizard useDrawableExternal(DrawableExternal drawableExternal) {
            this.drawableExternal = drawableExternal;
            return this;
        }

        /** actionsLayout holds a view for each action's id. */
        public SetupWizard setupSupplementalActions(int actionsLayout, List<BaseSupplementalAction> actions) {
            this.actionsLayout = actionsLayout;
            this.actions = actions;
            return this;
        }

        public MaterialLargeImageCard build() {
            return new MaterialLargeImageCard(this);
        }
    }
}
