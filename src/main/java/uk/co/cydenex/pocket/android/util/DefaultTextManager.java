/*
 * Clears placeholder text from input fields: register records each field's current text as its
 * default and makes this object the field's focus listener.
 */
package uk.co.cydenex.pocket.android.util;

import android.view.View;
import android.widget.EditText;

import java.util.HashMap;

public class DefaultTextManager implements View.OnFocusChangeListener {

    HashMap<EditText, String> defaults;

    public DefaultTextManager() {
        defaults = new HashMap<EditText, String>();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v instanceof EditText) {
            EditText et = (EditText) v;
            String def = defaults.get(et);
            String cur = et.getText().toString();
            // A field that gains focus while still showing its recorded default is emptied; losing
            // focus does not put the default back, and text that differs from the default is left
            // alone.
            if (hasFocus) {
                if (cur.equals(def)) {
                    et.setText("");
                }
            }
        }

    }

    public void register(EditText editText) {
        editText.setOnFocusChangeListener(this);
        defaults.put(editText, editText.getText().toString());
    }

}
