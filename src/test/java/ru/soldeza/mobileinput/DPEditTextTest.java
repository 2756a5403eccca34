package ru.soldeza.mobileinput;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DPEditTextTest {
    private int backPresses;

    @Test
    public void backReleasedBeforeTheKeyboardCallsTheListenerOncePerPress() {
        DPEditText editText = new DPEditText(Robolectric.buildActivity(Activity.class).setup().get());
        editText.setBackButtonPressedListener(() -> backPresses++);

        for (int press = 0; press < 2; press++) {
            editText.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            editText.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        editText.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

        assertEquals(2, backPresses);
    }
}
