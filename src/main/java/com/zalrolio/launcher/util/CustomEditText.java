/*
 * An edit field that catches the Back key before the input method receives it and hands it to the
 * host, which must be a SAMP instance or the cast throws ClassCastException.
 */
package com.zalrolio.launcher.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.zalrolio.online.SAMP;

public class CustomEditText extends EditText {
    private Context mContext;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public void SetBackListener(Context c) {
        mContext = c;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Returns true to consume Back, telling the host once per press, on key down; every other
        // key returns false and passes on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) ((SAMP)mContext).onEventBackPressed();
            return true;
        }
        return false;
    }
}
