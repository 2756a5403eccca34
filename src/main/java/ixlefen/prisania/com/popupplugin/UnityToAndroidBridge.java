/*
 * Shows a two-button alert dialog for Unity and reports which choice was made back to it.
 * ShowDialogPopup builds the dialog with the given texts, and one static key listener is shared by
 * every dialog.
 */
package ixlefen.prisania.com.popupplugin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

/**
 * Results reach Unity as "0" for the positive button and "1" for the negative button or back key,
 * sent to the GameObject named DPAndroidIxleFen.
 */
public class UnityToAndroidBridge {
    /**
     * On the back key it sends "1" and dismisses the dialog itself, because the dialog is built as
     * not cancelable and would not close on its own.
     */
    private static DialogInterface.OnKeyListener KeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if(keyCode == KeyEvent.KEYCODE_BACK)
            {
                Log.d("Plugin of PrisaNia","Back button is clicked------------<");
                UnityPlayer.UnitySendMessage("DPAndroidIxleFen", "OnDialogPopUpCallBack", "1");
                dialog.dismiss();
            }
            // Returning false leaves the key event unconsumed for any other handling.
            return false;
        }
    };

    public static void ShowDialogPopup(String title, String message, String positiveMsg, String negativeMsg)
    {
        // The activity is wrapped with the theme from GetTheme, so the dialog is styled by that
        // theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(UnityPlayer.currentActivity, GetTheme()));

        builder.setTitle(title);
        builder.setMessage(message);

        // Positive button
        builder.setPositiveButton(positiveMsg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("Plugin of PrisaNia","Positive button------------<");
                UnityPlayer.UnitySendMessage("DPAndroidIxleFen", "OnDialogPopUpCallBack", "0");
            }
        });

        // Negative button
        builder.setNegativeButton(negativeMsg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("Plugin of PrisaNia","Negative button------------<");
                UnityPlayer.UnitySendMessage("DPAndroidIxleFen", "OnDialogPopUpCallBack", "1");
            }
        });


        // Key listener
        builder.setOnKeyListener(KeyListener);

        // Stops outside touches and the back key from cancelling the dialog without a message, so
        // each close that the code handles sends a result to Unity.
        builder.setCancelable(false);
        builder.show();
    }
    private static int GetTheme() {
        return android.R.style.Theme_Material_Light_Dialog;
    }



}
