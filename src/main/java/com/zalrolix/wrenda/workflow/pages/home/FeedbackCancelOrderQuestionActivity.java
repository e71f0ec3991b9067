/*
 * Builds a cancellation form: the reasons from a string array become radio buttons, and the submit
 * button is enabled only once one is checked. Submitting reads the checked button's text and id
 * and the trimmed comment, and passes them with the order, id and count from the intent to the
 * helper. Nothing further happens on this screen after that call.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.mode.BaseOrder;
import com.zalrolix.wrenda.tools.SelfServiceOrderHelper;

/**
 * Asks why an order is cancelled before it is: one reason from a list and an optional comment.
 * Submit cancels the order through SelfServiceOrderHelper.doCancelOrder with the order, its id and
 * the list count given in the intent ("selfservice_order", "orderId", "listCount").
 */
public class FeedbackCancelOrderQuestionActivity extends FBYActivity {

    private BaseOrder order;
    private String orderId;
    private int listCount;

    private RadioGroup reasonGroup;
    private EditText commentEdit;
    private Button submitButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_cancel_order_question);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(RegionHelper.getString(R.string.TXT_CANCEL_ORDER));

        // Missing extras leave order and orderId null and listCount 0; a null order makes submit
        // return without doing anything.
        order = getIntent().getParcelableExtra("selfservice_order");
        orderId = getIntent().getStringExtra("orderId");
        listCount = getIntent().getIntExtra("listCount", 0);

        TextView orderIdView = (TextView) findViewById(R.id.order_id);
        orderIdView.setText(orderId);

        reasonGroup = (RadioGroup) findViewById(R.id.cancel_reason_group);
        String[] reasons = getResources().getStringArray(R.array.cancel_order_reasons);
        for (int i = 0; i < reasons.length; i++) {
            RadioButton button = new RadioButton(this);
            // Ids start at 1 because a RadioGroup reports -1 when nothing is checked; the id is
            // also the reason number sent on submit, so the third reason gets id 3.
            button.setId(i + 1);
            button.setText(reasons[i]);
            reasonGroup.addView(button);
        }
        commentEdit = (EditText) findViewById(R.id.cancel_reason_comment);

        submitButton = (Button) findViewById(R.id.btn_submit);
        // Kept disabled until a reason is chosen; the listener below enables it for any positive
        // checked id.
        submitButton.setEnabled(false);
        reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                submitButton.setEnabled(checkedId > 0);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * The reason is sent as its text and its option number (1 for the first reason).
     */
    private void submit() {
        int checkedId = reasonGroup.getCheckedRadioButtonId();
        // Repeats the button's enabling rule and also stops submission when the intent carried no
        // order.
        if (checkedId <= 0 || order == null) {
            return;
        }
        // findViewById on the group finds the button by the small id given when the buttons were
        // added.
        String reason = ((RadioButton) reasonGroup.findViewById(checkedId)).getText().toString();
        SelfServiceOrderHelper.getInstance().doCancelOrder(order, this, orderId, listCount, reason,
                String.valueOf(checkedId), commentEdit.getText().toString().trim());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow acts like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
