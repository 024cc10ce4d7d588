/*
 * Collects why a user is cancelling a subscription and sends the answer by email. Four reason rows
 * act as a single choice. Each click clears every tick and bold label, then marks the tapped row
 * and stores its label in userFeedBack. Only the fourth reason unlocks the free-text input, and
 * while it is selected the email body includes the typed text. The Apply button hands the body to
 * PhoneSmsUtil.sendFeedbackEmail.
 */
package ws.cysano.im.ui.telvivex;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.im.R;
import app.util.PhoneSmsUtil;

import ws.cysano.im.ui.view.BaseActivity;

public class PrivateOrderFeedbackActivity extends BaseActivity implements View.OnClickListener {
    public ImageView reasonOneTick, reasonTwoTick, reasonThreeTick, reasonFourTick;
    public EditText otherReasonInput;
    public TextView textOne, textTwo, textThree, textFour;
    /**
     * Stays empty until a reason is tapped, so pressing Apply first sends an empty body.
     */
    public String userFeedBack = "";
    /**
     * True only while the fourth reason is the current choice, because clearTickBackground resets
     * it on every selection.
     */
    public boolean customerFeedback = false;

    private void bindViews() {
        reasonOneTick = (ImageView) findViewById(R.id.iv_reason_one_tick);
        reasonTwoTick = (ImageView) findViewById(R.id.iv_reason_two_tick);
        reasonThreeTick = (ImageView) findViewById(R.id.iv_reason_three_tick);
        reasonFourTick = (ImageView) findViewById(R.id.iv_reason_four_tick);

        otherReasonInput = (EditText) findViewById(R.id.order_feedback_input);

        textOne = (TextView) findViewById(R.id.tv_reason_one);
        textTwo = (TextView) findViewById(R.id.tv_reason_two);
        textThree = (TextView) findViewById(R.id.tv_reason_three);
        textFour = (TextView) findViewById(R.id.tv_reason_four);
        // The input starts locked, since no reason is chosen yet.
        inputSwitch(false);
    }

    /**
     * With the fourth reason the body is the reason label, ": ", then the typed text, such as
     * "<label>: too expensive". Otherwise it is just the chosen label.
     */
    private void sendFeedbackEmail() {
        StringBuffer s = new StringBuffer();
        if (customerFeedback) {
            s.append(getString(R.string.U_REASON_FOUR)).append(": ").append(otherReasonInput.getText().toString());
            PhoneSmsUtil.sendFeedbackEmail(new String[]{"support@feedback.example"}, getString(R.string.cancel_subcription), s.toString(), this);
        } else {
            PhoneSmsUtil.sendFeedbackEmail(new String[]{"support@feedback.example"}, getString(R.string.cancel_subcription), userFeedBack, this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.layout_reason_one) {
            clearTickBackground();
            clearTextBold();

            reasonOneTick.setBackgroundResource(R.drawable.btn_check_selected);
            setTextBold(textOne);
            userFeedBack = getString(R.string.U_REASON_ONE);
            inputSwitch(false);
        } else if (id == R.id.layout_reason_two) {
            clearTickBackground();
            clearTextBold();

            reasonTwoTick.setBackgroundResource(R.drawable.btn_check_selected);
            setTextBold(textTwo);
            userFeedBack = getString(R.string.U_REASON_TWO);
            inputSwitch(false);
        } else if (id == R.id.layout_reason_three) {
            clearTickBackground();
            clearTextBold();

            reasonThreeTick.setBackgroundResource(R.drawable.btn_check_selected);
            setTextBold(textThree);
            userFeedBack = getString(R.string.U_REASON_THREE);
            inputSwitch(false);
        } else if (id == R.id.layout_reason_four) {
            clearTickBackground();
            clearTextBold();

            reasonFourTick.setBackgroundResource(R.drawable.btn_check_selected);
            setTextBold(textFour);
            userFeedBack = getString(R.string.U_REASON_FOUR);
            // Set after clearTickBackground has reset it. Doing this in the other order would lose
            // the flag.
            customerFeedback = true;
            inputSwitch(true);
        } else if (id == R.id.btn_Apply) {
            sendFeedbackEmail();
        }

    }

    /**
     * Resets the flag as well as the ticks. Moving from reason four to another reason leaves the
     * typed text in the box, but it is no longer sent.
     */
    public final void clearTickBackground() {
        reasonOneTick.setBackgroundResource(R.drawable.bg_check_btn);
        reasonTwoTick.setBackgroundResource(R.drawable.bg_check_btn);
        reasonThreeTick.setBackgroundResource(R.drawable.bg_check_btn);
        reasonFourTick.setBackgroundResource(R.drawable.bg_check_btn);
        customerFeedback = false;
    }

    public final void clearTextBold(){
        textOne.setTypeface(null, Typeface.NORMAL);
        textTwo.setTypeface(null, Typeface.NORMAL);
        textThree.setTypeface(null, Typeface.NORMAL);
        textFour.setTypeface(null, Typeface.NORMAL);
    }

    public final void setTextBold(TextView textView) {
        textView.setTypeface(null, Typeface.BOLD);
    }

    /**
     * The null check lets this run before the input view is bound. Turning off focus stops the
     * field from taking taps or keyboard input.
     */
    public final void inputSwitch(boolean enabled) {
        if (otherReasonInput != null) {
            if (enabled) {
                otherReasonInput.setFocusableInTouchMode(true);
                otherReasonInput.setFocusable(true);
            } else {
                otherReasonInput.setFocusableInTouchMode(false);
                otherReasonInput.setFocusable(false);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_private_order_feedback);
        findViewById(R.id.btn_Apply).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.layout_reason_four).setOnClickListener(this);
        findViewById(R.id.layout_reason_one).setOnClickListener(this);
        findViewById(R.id.layout_reason_three).setOnClickListener(this);
        findViewById(R.id.layout_reason_two).setOnClickListener(this);
        setTitleText(getString(R.string.cancel_subcription));
        bindViews();

    }
}
