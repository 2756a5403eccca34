/*
 * EditText that tells a registered listener when the back key is released, before the input method
 * handles it.
 */
package ru.soldeza.mobileinput;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

public class DPEditText extends EditText {

    public interface OnBackButtonPressedListener {
        void onBackButtonPressed();
    }

    /**
     * Stays null until a listener is set, and back presses then notify nobody.
     */
    OnBackButtonPressedListener _listener;

    public DPEditText(Context context) {
        super(context);
    }

    public void setBackButtonPressedListener(OnBackButtonPressedListener listener) {
        _listener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Default handling runs first and its result is returned unchanged, so the callback never
        // changes whether the key is consumed.
        boolean val = super.onKeyPreIme(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (_listener != null) {
                // Only the release calls the listener, so one press notifies once, not on both
                // down and up.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    _listener.onBackButtonPressed();
                }
            }
        }
        return val;
    }
}
