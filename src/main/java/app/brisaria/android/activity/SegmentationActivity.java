/*
 * Runs a one-question screen where the user picks one of five answer rows or skips. onCreate binds
 * the views, tags each row with its segment code and maps each row to its check-mark image. An
 * answer click moves focus and the check mark to the clicked row, records its code and enables
 * submit. Submit sends the recorded code to UpdateUserSegmentTask, and skip sends SKIPPED.
 */
package app.brisaria.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.brisaria.R;
import app.brisaria.android.account.UpdateUserSegmentTask;
import app.brisaria.android.account.UserSettings;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

import java.util.HashMap;

public class SegmentationActivity extends Activity {
    private final static String TAG = SegmentationActivity.class.getName();

    @BindView(R.id.button_answer_1) RelativeLayout answer1;
    @BindView(R.id.button_answer_2) RelativeLayout answer2;
    @BindView(R.id.button_answer_3) RelativeLayout answer3;
    @BindView(R.id.button_answer_4) RelativeLayout answer4;
    @BindView(R.id.button_answer_5) RelativeLayout answer5;

    @BindView(R.id.answer1_iv) ImageView answer1_iv;
    @BindView(R.id.answer2_iv) ImageView answer2_iv;
    @BindView(R.id.answer3_iv) ImageView answer3_iv;
    @BindView(R.id.answer4_iv) ImageView answer4_iv;
    @BindView(R.id.answer5_iv) ImageView answer5_iv;

    @BindView(R.id.submit_button) Button submitBtn;
    @BindView(R.id.skip_button) TextView skipBtn;


    /**
     * Last selected row, kept so the next selection can clear its focus and check mark; null until
     * the first pick.
     */
    RelativeLayout prevAnswer = null;
    /**
     * Holds the tag (ANSWER_1 to ANSWER_5) of the selected answer. Until an answer is picked it
     * stays SKIPPED, the same code the skip button sends.
     */
    private int interest_answer = UserSettings.UserSegment.SKIPPED;

    /**
     * Links each answer row to its own check-mark image; filled in onCreate and read by
     * showRightCheckMark.
     */
    private HashMap<RelativeLayout, ImageView> answersMap = new HashMap<RelativeLayout, ImageView>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
        setContentView(R.layout.segmentation_layout);
        // Binding must come before the steps below, since they read the bound fields, which are
        // still null until now.
        ButterKnife.bind(this);

        // The boxed tag is what showRightCheckMark later unboxes into interest_answer, so every
        // answer row needs one here.
        answer1.setTag(Integer.valueOf(UserSettings.UserSegment.ANSWER_1));
        answer2.setTag(Integer.valueOf(UserSettings.UserSegment.ANSWER_2));
        answer3.setTag(Integer.valueOf(UserSettings.UserSegment.ANSWER_3));
        answer4.setTag(Integer.valueOf(UserSettings.UserSegment.ANSWER_4));
        answer5.setTag(Integer.valueOf(UserSettings.UserSegment.ANSWER_5));

        answersMap.put(answer1, answer1_iv);
        answersMap.put(answer2, answer2_iv);
        answersMap.put(answer3, answer3_iv);
        answersMap.put(answer4, answer4_iv);
        answersMap.put(answer5, answer5_iv);

        // The background view is optional in the layout; Glide loads the raw resource into it only
        // when it exists.
        View backgroud = findViewById(R.id.background_image);
        if (backgroud != null) {
            ImageView backgroud_iv = (ImageView)backgroud;
            DrawableImageViewTarget imageViewBackground = new DrawableImageViewTarget(backgroud_iv);
            Glide.with(this).load(R.raw.dutone_base).into(imageViewBackground);
        }
    }

    /**
     * Tracing two picks, row 2 then row 4: the first call focuses and checks row 2 and sets
     * interest_answer to ANSWER_2; the second clears row 2, checks row 4 and sets ANSWER_4.
     * Picking the same row again clears and re-checks it, leaving it selected.
     */
    @OnClick({R.id.button_answer_1, R.id.button_answer_2, R.id.button_answer_3, R.id.button_answer_4, R.id.button_answer_5})
    public void answerSelected ( RelativeLayout  answer_selected) {

        // unselected prev. item
        if (prevAnswer != null) {
            setViewFocus(prevAnswer, false);
            showRightCheckMark(prevAnswer, View.INVISIBLE );
        }

        // selected current item
        setViewFocus(answer_selected, true );
        showRightCheckMark(answer_selected, View.VISIBLE);

        enableSubmitButton();
        // update pointer to prev answer.
        prevAnswer = answer_selected;

    }

    private void enableSubmitButton() {
        submitBtn.setAlpha(1F);
        submitBtn.setEnabled(true);
    }

    @OnClick(R.id.skip_button)
    public void onAnswerSkipped() {
        new UpdateUserSegmentTask(this).execute( UserSettings.UserSegment.SKIPPED );
    }

    @OnClick(R.id.submit_button)
    public void onAnswerSubmitted() {
        // Sends whatever showRightCheckMark last recorded, or SKIPPED if no row was ever picked.
        new UpdateUserSegmentTask(this).execute( interest_answer );
    }

    private void setViewFocus(View view, boolean focusable ) {
        view.setFocusableInTouchMode(focusable);
        view.setFocusable(focusable);
    }

    /**
     * Besides toggling the check mark, making a row visible also records its tag as the chosen
     * answer, so any call that shows a mark changes what submit sends.
     */
    private void showRightCheckMark(RelativeLayout answer, int visibility ) {

        ImageView right_icon = answersMap.get(answer);
        if (right_icon != null) {
            right_icon.setVisibility( visibility );
        }
        if (visibility == View.VISIBLE) {
            interest_answer = (int) answer.getTag();
        }
    }


}
