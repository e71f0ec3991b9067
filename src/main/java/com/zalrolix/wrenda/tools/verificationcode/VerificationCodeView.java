/*
 * Lays out four single-digit number boxes side by side at equal widths and links them, so focus
 * moves forward as digits are typed and back on Delete.
 */
package com.zalrolix.wrenda.tools.verificationcode;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Entry of the 4-digit SMS verification code: one box per digit. Typing a digit moves to the next
 * box, Delete on an empty box goes back to the previous one.
 */
public class VerificationCodeView extends LinearLayout {

    private static final int CODE_LENGTH = 4;

    /**
     * The listeners look up their neighbours in this array by their captured index, so the array
     * is filled in the same order as the boxes are added.
     */
    private final EditText[] boxes = new EditText[CODE_LENGTH];

    public VerificationCodeView(Context context) {
        super(context);
        init(context);
    }

    public VerificationCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        for (int i = 0; i < CODE_LENGTH; i++) {
            final int index = i;
            EditText box = new EditText(context);
            box.setInputType(InputType.TYPE_CLASS_NUMBER);
            // With at most one character per box, a length of 1 in afterTextChanged means that a
            // digit has just arrived.
            box.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            box.setGravity(Gravity.CENTER);
            box.setEms(1);
            box.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The last box keeps focus. setText also runs this listener: setText("12")
                    // fills boxes 0 and 1 and moves focus to box 2, then clears boxes 2 and 3
                    // without moving it.
                    if (s.length() == 1 && index < CODE_LENGTH - 1) {
                        boxes[index + 1].requestFocus();
                    }
                }
            });
            box.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only ACTION_DOWN is handled, so one press counts once. With "1", "2", "", ""
                    // and focus in box 2, Delete clears box 1 and focuses it, so getText gives
                    // "1". Returning true consumes the key.
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                            && boxes[index].length() == 0 && index > 0) {
                        boxes[index - 1].setText("");
                        boxes[index - 1].requestFocus();
                        return true;
                    }
                    return false;
                }
            });
            // A width of 0 with a weight of 1 gives each box an equal share of the row.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            addView(box, params);
            boxes[i] = box;
        }
    }

    /**
     * The digits entered so far, in order.
     */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (EditText box : boxes) {
            // An empty box adds nothing, so boxes "1", "", "3", "" give "13"; a length of 4 means
            // that every box is filled.
            sb.append(box.getText().toString());
        }
        return sb.toString();
    }

    /**
     * Puts one character of the code in each box; extra characters are dropped.
     */
    public void setText(String code) {
        for (int i = 0; i < CODE_LENGTH; i++) {
            // A null code clears every box; "123" fills three boxes and clears the fourth.
            boxes[i].setText(code != null && i < code.length() ? String.valueOf(code.charAt(i)) : "");
        }
    }
}
