/*
 * Wraps an android.app.AlertDialog whose window shows the dialog_prompt layout. The constructor
 * inflates the layout and finds its two buttons, and show must run before the layout is placed in
 * the window. The button names passed to the setters are ignored and only the click listeners are
 * attached. A click does not dismiss the dialog unless its listener calls dismiss.
 */
package com.gartalin.smartcur.base;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartalin.smartcur.R;

public class CustomAlertDialog {

    private Context context;
    private AlertDialog dialog;
    private LayoutInflater inflater;
    private View dialogView;
    private TextView contentMsg;
    private ImageView cancelBtn;
    private Button okBtn;

    public CustomAlertDialog(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        dialogView = inflater.inflate(R.layout.dialog_prompt, null); //获取自定义布局
        dialog = new AlertDialog.Builder(context).create(); // 创建AlertDialog
        cancelBtn = dialogView.findViewById(R.id.cancel_btn);
        okBtn = dialogView.findViewById(R.id.ok_btn);
    }

    public void show() {
        dialog.show();
        // Set after show() because AlertDialog installs its own content when it is first shown,
        // which would replace a view set earlier.
        dialog.getWindow().setContentView(dialogView);
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null ? dialog.isShowing() : false;
    }

    public void setCancelable(boolean flag) {
        dialog.setCancelable(flag);
    }

    public void setContentView(View view) {
    }

    public void setMessage(String msg) {
        // The text view is looked up again on each call and made visible only once a message is
        // set.
        contentMsg = dialogView.findViewById(R.id.message_text);
        contentMsg.setText(msg);
        contentMsg.setVisibility(View.VISIBLE);
    }

    public void setOnPositiveButton(String btnName, final View.OnClickListener listener) {
        okBtn.setOnClickListener(listener);
    }

    public void setOnNegativeButton(String btnName, final View.OnClickListener listener) {
        cancelBtn.setOnClickListener(listener);
    }
}
