// Stand-in for kongzue dialog v2's WaitDialog (not served by any registry): a modal dialog with
// a spinning progress indicator and a message; show() replaces the one that is showing and
// dismiss() closes it.
package com.kongzue.dialog.v2;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class WaitDialog {
    private static WaitDialog current;

    private final AlertDialog dialog;

    private WaitDialog(Context context, String message) {
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (20 * density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        content.addView(progressBar);
        TextView text = new TextView(context);
        text.setText(message);
        text.setPadding(pad, 0, 0, 0);
        content.addView(text);
        dialog = new AlertDialog.Builder(context)
                .setView(content)
                .setCancelable(false)
                .create();
    }

    public static WaitDialog show(Context context, String message) {
        dismiss();
        WaitDialog waitDialog = new WaitDialog(context, message);
        current = waitDialog;
        waitDialog.dialog.show();
        return waitDialog;
    }

    public static void dismiss() {
        WaitDialog showing = current;
        current = null;
        if (showing != null && showing.dialog.isShowing()) {
            try {
                showing.dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // its window is already gone with its activity
            }
        }
    }

    public WaitDialog setCanCancel(boolean canCancel) {
        dialog.setCancelable(canCancel);
        dialog.setCanceledOnTouchOutside(canCancel);
        return this;
    }
}
