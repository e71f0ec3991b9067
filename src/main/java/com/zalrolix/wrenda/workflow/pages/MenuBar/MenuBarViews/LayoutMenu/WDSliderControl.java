/*
 * Builds a stepper control that shows one label from a list of slots and lets the user step
 * through them with increase and decrease buttons. The control inflates its XML template into
 * itself, then wires both buttons and the slot text to changeSlot, which moves the index within
 * bounds, shows the label and notifies the listener. A tap on the slot text repeats the last
 * button's direction. Pressing and holding the slot text schedules one extra step on a shared
 * Timer, which a release before the delay cancels.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.LayoutMenu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrolix.fpin.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WDSliderControl extends LinearLayout {
    /**
     * Receives the new index and its label after every step that changeSlot shows, including steps
     * that hit an end and leave the index unchanged.
     */
    public interface SliderUpdateListener {
        boolean WDSliderControlUpdated(int index, String value);
    }

    /**
     * Direction of the last button press, upward at start; taps on the slot text and the hold
     * repeat step this way.
     */
    private boolean increasing = true;
    private TextView slotView;
    /**
     * Labels shown one at a time; while this is null, changeSlot neither displays nor notifies,
     * and refreshSlotText does nothing.
     */
    private ArrayList<String> slots;
    /**
     * Always kept between 0 and slots.size() - 1 by changeSlot's bound checks.
     */
    private int slotIndex = 0;

    private LayoutInflater inflater;
    private Context context;

    // ---------------------------------------------------------------------------------------------

    private SliderUpdateListener listener;
    /**
     * Created lazily on the first touch down and reused for every later press.
     */
    private Timer repeatTimer;
    /**
     * At most one pending step; a new press cancels the previous task before scheduling another.
     */
    private TimerTask repeatTask;

    public WDSliderControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        this.setupViews();
    }

    public WDSliderControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        this.setupViews();
    }

    @SuppressLint("ClickableViewAccessibility")
    private View setupViews() {
        // inflate the XML template as a view for this control and add to hierarchy
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, inflate returns the root passed in, which is this
        // LinearLayout, so the cast holds.
        LinearLayout container = (LinearLayout) inflater.inflate(R.layout.custom_slider_control, this, true);

        // update listeners for the different controls
        if (container != null) {

            ImageButton increaseSlotButton = (ImageButton) container.findViewById(R.id.increase);

            if (increaseSlotButton != null) {
                increaseSlotButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button stays disabled only while the synchronous changeSlot call
                        // runs.
                        v.setEnabled(false);
                        increasing = true;
                        changeSlot(increasing);
                        v.setEnabled(true);
                    }
                });
            }

            ImageButton decreaseSlotButton = (ImageButton) container.findViewById(R.id.decrease);

            if (decreaseSlotButton != null) {
                decreaseSlotButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setEnabled(false);
                        increasing = false;
                        changeSlot(increasing);
                        v.setEnabled(true);
                    }
                });
            }


            slotView = (TextView) container.findViewById(R.id.layout_slot_number);

            if (slotView != null) {

                // Shows the label for the starting index before any listener is attached.
                refreshSlotText();

                slotView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setEnabled(false);
                        changeSlot(increasing);
                        v.setEnabled(true);
                    }
                });

                slotView.setOnTouchListener(new View.OnTouchListener() {

                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // A press schedules one delayed step; the release handled below cancels it
                        // if it comes first.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            try {
                                if (repeatTimer == null) {
                                    repeatTimer = new Timer();
                                }

                                // A scheduled TimerTask cannot be scheduled again, so the old one
                                // is cancelled and a fresh one is built for each press.
                                if (repeatTask != null) {
                                    repeatTask.cancel();
                                    repeatTask = null;
                                }

                                repeatTask = new TimerTask() {
                                    @Override
                                    public void run()
                                    {
                                        // The task runs on the Timer's background thread, and
                                        // changeSlot updates views, so the step is posted to the
                                        // UI thread.
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                changeSlot(increasing);
                                            }
                                        });
                                    }
                                };
                                // One-shot delay with no period: holding the label gives exactly
                                // one extra step, 1000 ms after the press.
                                repeatTimer.schedule(repeatTask, 1000);

                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            try {
                                if (repeatTask!=null) {
                                    repeatTask.cancel();
                                }
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Returning false leaves the event unconsumed, so the click listener above
                        // still receives the tap.
                        return false;
                    }
                });
            }
        }

        return container;
    }

    // ---------------------------------------------------------------------------------------------

    /**
     Attempt to change the slot by the value supplied

     @param goUp YES to add 1 to the current index
     */
    private void changeSlot(boolean goUp) {
        // Going up increments only while the index is below the last slot; going down stops at 0.
        // For example, with 3 slots and index 2, an upward step leaves 2 but still re-sets the
        // text and calls the listener.
        if (goUp) {
            // attempting to get the next slot
            if (slots != null) {
                if (slotIndex < slots.size() - 1) {
                    slotIndex++;
                }
            }
        } else {
            if (slotIndex > 0) {
                slotIndex--;
            }
        }

        // now use the new index to get the slot content
        if ((slotIndex > -1) && (slots != null)) {
            slotView.setText(slots.get(slotIndex));

            if (listener != null) {
                listener.WDSliderControlUpdated(slotIndex, slots.get(slotIndex));
            }
        }

    }

    /**
     Update the content for the currently set slot index
     */
    private void refreshSlotText() {
        // Besides redrawing the label, hides the whole control when there is exactly one slot,
        // since there is nothing to step through; two or more slots make it visible again.
        if (slots != null && slotIndex >= 0 && slotIndex < slots.size()) {
            slotView.setText(slots.get(slotIndex));

            if (slots.size() == 1) {
                this.setVisibility(View.GONE);
            } else {
                this.setVisibility(View.VISIBLE);
            }
        }
    }

}
