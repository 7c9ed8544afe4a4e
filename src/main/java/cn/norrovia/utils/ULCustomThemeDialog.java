/*
 * Builds and shows alert dialogs with one or two buttons; every call passes through the activity's
 * runOnUiThread.
 */
package cn.norrovia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * The SDK's dialogs: shown on the main thread whatever thread calls, not cancelable; each button calls its
 * listener with the button's view.
 */
public class ULCustomThemeDialog {
    private static final ULCustomThemeDialog instance = new ULCustomThemeDialog();

    public interface OnActionListener {
        void onAction(View view);
    }

    public static ULCustomThemeDialog getInstance() {
        return instance;
    }

    public void showSimpleMessage(Activity activity, String msg, String button, OnActionListener listener) {
        // The single button is the positive one; the negative button is never set.
        show(activity, msg, null, null, button, listener);
    }

    /** The first button stands left of the second. */
    public void showChoiceMessage(Activity activity, String msg, String first, String second,
                                  OnActionListener firstListener, OnActionListener secondListener) {
        show(activity, msg, first, firstListener, second, secondListener);
    }

    private void show(Activity activity, String msg, String first, OnActionListener firstListener,
                      String last, OnActionListener lastListener) {
        // runOnUiThread runs at once when called on the UI thread and posts otherwise, so show may
        // return before the dialog exists.
        activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(last, onClick(lastListener));
            if (first != null) {
                builder.setNegativeButton(first, onClick(firstListener));
            }
            builder.show();
        });
    }

    private static DialogInterface.OnClickListener onClick(OnActionListener listener) {
        // The view passed on is the dialog's own button for which, such as BUTTON_POSITIVE; a null
        // listener throws NullPointerException when its button is clicked.
        return (dialog, which) -> listener.onAction(((AlertDialog) dialog).getButton(which));
    }
}
