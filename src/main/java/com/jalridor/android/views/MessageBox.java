/*
 * Text field that takes the back key before the soft keyboard handles it, hiding the keyboard and
 * dropping focus instead.
 */
package com.jalridor.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class MessageBox extends EditText {
    private Context mContext;

    public MessageBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public MessageBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Returning true consumes the back key so it is not dispatched further; every other key
        // returns false and is delivered as usual.
        boolean status = false;
        // back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // hide keyboard
            InputMethodManager mgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(getWindowToken(), 0);
            clearFocus();
            status = true;
        }
        return status;
    }
}
