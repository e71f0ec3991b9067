package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.util.List;

/**
 * Base of the address spinners whose closed view is an EditText: a tap on that field is handed to
 * editTextClickListener, which usually opens the spinner's list.
 */
public class BaseSpinnerAdapter<T> extends ArrayAdapter<T> {

    public interface EditTextClickListener {
        void onEditTextClick(EditText spinner);
    }

    protected EditTextClickListener editTextClickListener = null;

    public BaseSpinnerAdapter(Context context, int textViewResourceId, List<T> objects) {
        super(context, textViewResourceId, objects);
    }

    public void setListener(EditTextClickListener listener) {
        editTextClickListener = listener;
    }
}
