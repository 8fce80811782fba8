/*
 * Wires SegmentationActivity's annotated fields and click handlers to views in its layout, and
 * undoes that wiring on unbind. The constructor looks up each required view by id, checks its type
 * and stores it in the activity's field. For clickable views it also keeps a reference and
 * installs a debounced listener that calls the matching activity method. unbind clears the
 * activity's fields and removes those listeners, and may be called only once per binding.
 */
package app.brisaria.android.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.brisaria.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SegmentationActivity_ViewBinding implements Unbinder {
  /**
   * Activity being bound; unbind sets it to null, which is how a second unbind call is detected.
   */
  private SegmentationActivity target;

  /**
   * Each ...ClickView field keeps a view that got a listener, so unbind can detach it after the
   * activity's fields are cleared.
   */
  private View answer1ClickView;

  private View answer2ClickView;

  private View answer3ClickView;

  private View answer4ClickView;

  private View answer5ClickView;

  private View submitClickView;

  private View skipClickView;

  /**
   * Uses the window's decor view as the search root, so the layout must already be set, as
   * onCreate does before binding.
   */
  public SegmentationActivity_ViewBinding(SegmentationActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SegmentationActivity_ViewBinding(final SegmentationActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing, and castView throws if the view is not a
    // RelativeLayout, with the description naming the field and method, so a layout change fails
    // at bind time rather than at first click.
    view = Utils.findRequiredView(source, R.id.button_answer_1, "field 'answer1' and method 'answerSelected'");
    target.answer1 = Utils.castView(view, R.id.button_answer_1, "field 'answer1'", RelativeLayout.class);
    answer1ClickView = view;
    // DebouncingOnClickListener drops a click that arrives right after another, so a fast double
    // tap reaches answerSelected once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam casts the clicked view to RelativeLayout, the type answerSelected takes; all
        // five answer rows share this path.
        target.answerSelected(Utils.castParam(p0, "doClick", 0, "answerSelected", 0, RelativeLayout.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.button_answer_2, "field 'answer2' and method 'answerSelected'");
    target.answer2 = Utils.castView(view, R.id.button_answer_2, "field 'answer2'", RelativeLayout.class);
    answer2ClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.answerSelected(Utils.castParam(p0, "doClick", 0, "answerSelected", 0, RelativeLayout.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.button_answer_3, "field 'answer3' and method 'answerSelected'");
    target.answer3 = Utils.castView(view, R.id.button_answer_3, "field 'answer3'", RelativeLayout.class);
    answer3ClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.answerSelected(Utils.castParam(p0, "doClick", 0, "answerSelected", 0, RelativeLayout.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.button_answer_4, "field 'answer4' and method 'answerSelected'");
    target.answer4 = Utils.castView(view, R.id.button_answer_4, "field 'answer4'", RelativeLayout.class);
    answer4ClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.answerSelected(Utils.castParam(p0, "doClick", 0, "answerSelected", 0, RelativeLayout.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.button_answer_5, "field 'answer5' and method 'answerSelected'");
    target.answer5 = Utils.castView(view, R.id.button_answer_5, "field 'answer5'", RelativeLayout.class);
    answer5ClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.answerSelected(Utils.castParam(p0, "doClick", 0, "answerSelected", 0, RelativeLayout.class));
      }
    });
    // Check-mark images get no listener, so they are only looked up and type-checked.
    target.answer1_iv = Utils.findRequiredViewAsType(source, R.id.answer1_iv, "field 'answer1_iv'", ImageView.class);
    target.answer2_iv = Utils.findRequiredViewAsType(source, R.id.answer2_iv, "field 'answer2_iv'", ImageView.class);
    target.answer3_iv = Utils.findRequiredViewAsType(source, R.id.answer3_iv, "field 'answer3_iv'", ImageView.class);
    target.answer4_iv = Utils.findRequiredViewAsType(source, R.id.answer4_iv, "field 'answer4_iv'", ImageView.class);
    target.answer5_iv = Utils.findRequiredViewAsType(source, R.id.answer5_iv, "field 'answer5_iv'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.submit_button, "field 'submitBtn' and method 'onAnswerSubmitted'");
    target.submitBtn = Utils.castView(view, R.id.submit_button, "field 'submitBtn'", Button.class);
    submitClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Submit and skip take no parameters, so the clicked view is not passed on.
        target.onAnswerSubmitted();
      }
    });
    view = Utils.findRequiredView(source, R.id.skip_button, "field 'skipBtn' and method 'onAnswerSkipped'");
    target.skipBtn = Utils.castView(view, R.id.skip_button, "field 'skipBtn'", TextView.class);
    skipClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAnswerSkipped();
      }
    });
  }

  @Override
  public void unbind() {
    SegmentationActivity target = this.target;
    // Clearing target first makes any later unbind throw here instead of touching released views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.answer1 = null;
    target.answer2 = null;
    target.answer3 = null;
    target.answer4 = null;
    target.answer5 = null;
    target.answer1_iv = null;
    target.answer2_iv = null;
    target.answer3_iv = null;
    target.answer4_iv = null;
    target.answer5_iv = null;
    target.submitBtn = null;
    target.skipBtn = null;

    // Removing listeners stops clicks on views that outlive this binding from reaching an activity
    // whose fields are now null.
    answer1ClickView.setOnClickListener(null);
    answer1ClickView = null;
    answer2ClickView.setOnClickListener(null);
    answer2ClickView = null;
    answer3ClickView.setOnClickListener(null);
    answer3ClickView = null;
    answer4ClickView.setOnClickListener(null);
    answer4ClickView = null;
    answer5ClickView.setOnClickListener(null);
    answer5ClickView = null;
    submitClickView.setOnClickListener(null);
    submitClickView = null;
    skipClickView.setOnClickListener(null);
    skipClickView = null;
  }
}
