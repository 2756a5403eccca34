/*
 * Each test opens a Quit dialog in setUp through ShowDialogPopup and checks what Unity receives on
 * DPAndroidIxleFen.OnDialogPopUpCallBack. The positive button sends 0, the negative button or Back
 * sends 1, and the dialog is closed afterwards.
 */
package ixlefen.prisania.com.popupplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;

import com.unity3d.player.UnityMessages;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityToAndroidBridgeTest {
    private AlertDialog dialog;

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityToAndroidBridge.ShowDialogPopup("Quit", "Leave the game?", "Yes", "No");
        // getLatestDialog returns the most recently shown dialog, so this is the one
        // ShowDialogPopup just built.
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static List<String> results() {
        return UnityMessages.sentTo("DPAndroidIxleFen", "OnDialogPopUpCallBack");
    }

    private void click(int button) {
        dialog.getButton(button).performClick();
        // Idling lets work queued by the click reach Unity before the results are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheTextAndThePositiveButtonSendsZero() {
        assertEquals("Quit", shadowOf(dialog).getTitle().toString());
        assertEquals("Leave the game?", shadowOf(dialog).getMessage().toString());
        // The button labels come from the last two arguments; only the negative one is checked
        // here.
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        click(AlertDialog.BUTTON_POSITIVE);

        assertEquals(List.of("0"), results());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void negativeButtonAndBackSendOne() {
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("1"), results());

        // A second dialog is needed because the negative click closed the first.
        UnityToAndroidBridge.ShowDialogPopup("Quit", "Leave the game?", "Yes", "No");
        AlertDialog second = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A single ACTION_DOWN of Back is enough here for the bridge to send 1 and close the
        // dialog.
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals(List.of("1", "1"), results());
        assertFalse(second.isShowing());
    }
}
