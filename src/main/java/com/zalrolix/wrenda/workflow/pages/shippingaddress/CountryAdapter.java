/*
 * Spinner adapter for Country objects whose closed view is an EditText. That view shows the
 * country name, or, for a first item with code "STATE", an empty field with that name as its hint.
 * It is coloured according to flagMode and carries a down arrow. On API 26 and above, a
 * TextWatcher compares what is typed with the names and codes in StateEntry.statesUSA() and moves
 * stateSpinner to the matching index. The WeakHashMap keeps at most one watcher per EditText
 * across repeated getView calls. Each drop-down row that is built first calls the optional country
 * listener.
 */
package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.addressbook.AddressUpdateFragment;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class CountryAdapter extends BaseSpinnerAdapter<Country> {
    /**
     * The watcher selects index m here, so this spinner's item order must match the order of
     * StateEntry.statesUSA().
     */
    private  Spinner stateSpinner;
    private  Drawable savedBackground = null;
    /**
     * 1 marks the field missing, 2 marks it correct, 0 sets black text, and -1 only saves the
     * current background.
     */
    private  int flagMode = -1;
    private OnCountrySpinnerChangedListener countryListener = null;
    private Drawable arrowDrawable;
    /**
     * Weak keys let EditTexts that are thrown away be collected, and the map lets getView find the
     * watcher it attached before so it can remove it from a recycled view.
     */
    private final Map<EditText, TextWatcher> stateWatchers = new WeakHashMap<>();

    public CountryAdapter(Context context, int textViewResourceId, List<Country> objects,Spinner stateSpinner) {
        super(context, textViewResourceId, objects);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.stateSpinner = stateSpinner;

        //矢印
        arrowDrawable = PurpleRainApp.getLastInstance().getResources().getDrawable(R.drawable.arrow_down);
        // setCompoundDrawables draws with the drawable's own bounds, so without these intrinsic
        // bounds the arrow would be drawn at zero size.
        arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());

    }

    public void setOnCountrySpinnerChangedListener(OnCountrySpinnerChangedListener listener) {
        countryListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            View view = super.getView(position, convertView, parent);
            // The layout root must be an EditText; otherwise the ClassCastException is caught
            // below and null is returned.
            final EditText customEditText = (EditText) view;

            customEditText.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    // 特定の処理
                    AppLogger.debug("test","onTouch: ");
                    // Only a finger lift calls the click callback, and returning false lets the
                    // EditText handle the touch as usual.
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        if (editTextClickListener != null) {
                            editTextClickListener.onEditTextClick(customEditText);
                        }
                    }
                    // 通常の処理
                    return false;
                }
            });



        // A first item whose code is "STATE" is a placeholder: the text is cleared and the name is
        // shown as a hint, so the field looks unselected.
        if(position == 0 && "STATE".equals(getItem(0).code)){
            customEditText.setText("");

            customEditText.setHint(getItem(0).name);
        }else{
            if (customEditText != null) {

                customEditText.setText(getItem(position).name);
            }
        }

        if (flagMode == 1) {
            // The flag helpers live in AddressUpdateFragment, so that fragment's styling is
            // applied to this field.
            AddressUpdateFragment.flagMissingEdit(customEditText);
        } else if (flagMode == 2) {
            AddressUpdateFragment.flagCorrectEdit(customEditText);
        } else if (flagMode == 0) {
            customEditText.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrBlack));
        }else if (flagMode == -1) {
            //CountryAdapterの状態がまだ保存されていない場合do at least once
            savedBackground = customEditText.getBackground();
        }

            // 最後に矢印設定
        customEditText.setCompoundDrawables(null, null, arrowDrawable , null);
            // API 26以降: 入力が州のListにあるなら、spinner選択
            if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){

                // The old watcher is removed before a new one is added; without this, a recycled
                // EditText would gain one more watcher on every getView call and would run the
                // matching several times per edit.
                customEditText.removeTextChangedListener(stateWatchers.get(customEditText));
                TextWatcher stateWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        AppLogger.debug("CountryAdapter","beforeTextChanged: " + charSequence);
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }
                    // EditText.removeTextChangedListener(this) disable loop
                    @Override
                    public void afterTextChanged(Editable editable) {
                        AppLogger.debug("CountryAdapter","afterTextChanged: ");
                        //2: List<StateEntry>中のname || code と 今選択し変更した職名とを比べる
                        //3: 比べた結果 同様のstateを入力したから -> Spinner該当statsに変更
                        List<StateEntry> stateEntryList = StateEntry.statesUSA();
                        if(stateEntryList!=null && stateEntryList.size() > 0){
                            //state selected
                            int selectIndex = -1;
                            // Each entry is checked by both name and code without regard to case,
                            // and a later match overwrites selectIndex; for example, typing "ohio"
                            // matches an entry named "Ohio".
                            for(int m =0 ;m < stateEntryList.size();m++){
                                //取り出すlist(マッチすべきList)
                                StateEntry notifyselectedState = stateEntryList.get(m);

                                  //利用者が入力している情報（今選択している情報）
                                  if(!TextUtils.isEmpty(customEditText.getText()) && ("" + customEditText.getText()).equalsIgnoreCase(notifyselectedState.name)){
                                        //5: そしたし、ここでspinner選択
                                        customEditText.removeTextChangedListener(this);
                                        // The watcher is taken off around setSelection, so any
                                        // text change that the selection causes does not run
                                        // afterTextChanged again.
                                        stateSpinner.setSelection(m);
                                        customEditText.addTextChangedListener(this);
                                        selectIndex = m;
                                  }
                                    //利用者が入力している情報（今選択している情報）
                                    if(!TextUtils.isEmpty(customEditText.getText()) && ("" + customEditText.getText()).equalsIgnoreCase(notifyselectedState.code)){
                                        //5: そしたし、ここでspinner選択
                                        customEditText.removeTextChangedListener(this);
                                        stateSpinner.setSelection(m);
                                        customEditText.addTextChangedListener(this);
                                        selectIndex = m;
                                    }
                            }
                            // With no match and an empty field the spinner is unselected; text that
                            // is not yet a full state name or code is kept.
                            if(selectIndex < 0 && TextUtils.isEmpty(editable)) {
                                //unselect the spinner
                                customEditText.removeTextChangedListener(this);
                                // The watcher is off here too, because setText("") would otherwise
                                // fire it again. Position 0 is taken to be the state spinner's
                                // unselected entry.
                                stateSpinner.setSelection(0);
                                customEditText.setText("");
                                // The hint comes from item 0 of this adapter, which is the "STATE"
                                // placeholder when one is present.
                                customEditText.setHint(getItem(0).name);
                                customEditText.addTextChangedListener(this);

                            }
                        }
                    }
                };
                customEditText.addTextChangedListener(stateWatcher);
                // The watcher is stored under its EditText so the next getView for this view can
                // remove it.
                stateWatchers.put(customEditText, stateWatcher);

            }

        return view;
        }catch (Exception ex){
            // Any failure while building the view is reported through sendExceptionToGA, and null
            // is returned for that position.
            PhotobookLogger.sendExceptionToGA(ex);
            return null;
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A position past the item count gets the recycled view back, and the listener is not
        // called.
        if (position >= getCount()) {
            return convertView;
        }

        try {
            if (countryListener != null) {
                // The listener runs for every drop-down row that is built. Anything it throws is
                // printed and does not stop the row from being built.
                countryListener.onChanged();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        View view = super.getDropDownView(position, convertView, parent);
        TextView v = (TextView) view.findViewById(android.R.id.text1);
        if (v != null) {
            v.setText(getItem(position).name);//コントリーアドレス  JPN ->　日本
        }
        return view;
    }

    public interface OnCountrySpinnerChangedListener {
        void onChanged();
    }
}
