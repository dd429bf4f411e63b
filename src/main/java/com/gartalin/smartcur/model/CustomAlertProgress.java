/*
 * Shows a ProgressDialog whose window content is replaced by an inflated custom layout with a
 * progress bar, a percent label, an optional title and a content area. The views are found once in
 * the constructor, and the layout appears only after show() is called. setProgress moves the bar
 * at once, while the percent label is updated through a Handler message.
 */
package com.gartalin.smartcur.model;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartalin.smartcur.R;

/**
 * Android自定义Dialog（AlertDialog）
 */
public class CustomAlertProgress {
    private Context context;// 上下文
    private LayoutInflater inflater;
    private View dialogView;
    private LinearLayout contentLay;// 自定义的View
    private LinearLayout titleLay;// 标题View
    private ProgressDialog dialog;
    private TextView title, dialog_pro_tv;
    private ProgressBar probar;

    public CustomAlertProgress(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        dialogView = inflater.inflate(R.layout.dialogpro, null);
        contentLay = dialogView
                .findViewById(R.id.dialog_content_lay2);
        probar = dialogView.findViewById(R.id.probar2);
        dialog_pro_tv = dialogView.findViewById(R.id.dialog_pro_tv);
        dialog = new ProgressDialog(context);
    }

    public void show() {
        dialog.show();
        // Set after show() because the dialog builds its own layout when first shown, which would
        // otherwise replace this one.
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

    public void cancel() {
        dialog.cancel();
    }

    public void setCancelable(boolean is) {
        dialog.setCancelable(is);
    }

    public void setMax(int max) {
        probar.setMax(max);
    }

    public void setProgress(int progress) {
        probar.setProgress(progress);
        // The label text goes through sendDataHandler as a message with what 1 and the value under
        // "pro".
        Message msg = new Message();
        msg.what = 1;
        Bundle b = new Bundle();
        b.putInt("pro", progress);
        msg.setData(b);
        sendDataHandler.sendMessage(msg);
    }

    /**
     * Created with no Looper argument, so messages run on the thread that built this object, which
     * must have a Looper.
     */
    Handler sendDataHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                int progress = msg.getData().getInt("pro");
                // Negative values leave the label as it was; 42 becomes "42%".
                if (progress >= 0) {
                    dialog_pro_tv.setText(progress + "%");
                }
            }
        }

    };

    /**
     * 设置自定义的View
     *
     * @param view
     */
    public void setContentView(View view) {
        // 清空之前添加的View
        contentLay.removeAllViews();
        contentLay.addView(view);
    }

    /**
     * 设置Dialog的标题
     *
     * @param title 设置的String类型的字符
     */
    public void setTitle(String title) {
        // Title views are looked up only here, and the title row is made visible on each call.
        titleLay = dialogView
                .findViewById(R.id.dialog_title_lay2);
        this.title = dialogView.findViewById(R.id.dialog_title2);
        titleLay.setVisibility(View.VISIBLE);
        this.title.setText(title);
    }

}
