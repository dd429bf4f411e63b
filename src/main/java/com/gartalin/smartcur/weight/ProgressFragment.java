package com.gartalin.smartcur.weight;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.base.BaseDialogFragment;

/**
 * A waiting dialog: a spinner with a message, a percentage once setProgress is called, and the
 * outcome once setResult is called. The setters may be called before or after show(); the values
 * are kept and drawn when the dialog is built. After setResult the dialog closes itself
 * RESULT_SHOW_MS later unless it was dismissed already.
 */
public class ProgressFragment extends BaseDialogFragment {

    private static final long RESULT_SHOW_MS = 1500;

    private String message;
    private int progress = -1;
    private boolean hasResult;
    private boolean success;

    private ProgressBar progressBar;
    private TextView percentTx;
    private TextView resultTx;
    private TextView messageTx;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                dismissAllowingStateLoss();
            }
        }
    };

    @Override
    protected int setCustomStyle() {
        return R.style.LoginProgressDialog;
    }

    @Override
    protected int setCustomLayoutResId() {
        return R.layout.fragment_progress;
    }

    @Override
    protected void setCustomView(View v, AlertDialog.Builder builder) {
        progressBar = v.findViewById(R.id.progress_fragment_bar);
        percentTx = v.findViewById(R.id.progress_fragment_percent);
        resultTx = v.findViewById(R.id.progress_fragment_result);
        messageTx = v.findViewById(R.id.progress_fragment_message);
        updateViews();
    }

    /**
     * The last progress and outcome are cleared when the dialog closes, so showing again (the
     * same instance can be reused) starts without them. An outcome set before show() closes the
     * dialog RESULT_SHOW_MS after it appears.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        handler.removeCallbacks(dismissRunnable);
        super.show(manager, tag);
        if (hasResult) {
            handler.postDelayed(dismissRunnable, RESULT_SHOW_MS);
        }
    }

    public void setMessage(String message) {
        this.message = message;
        updateViews();
    }

    /**
     * Percent done, 0 to 100.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        updateViews();
    }

    /**
     * Replaces the spinner with a success or failure mark and the given text.
     */
    public void setResult(boolean success, String message) {
        this.hasResult = true;
        this.success = success;
        this.message = message;
        updateViews();
        handler.removeCallbacks(dismissRunnable);
        handler.postDelayed(dismissRunnable, RESULT_SHOW_MS);
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(dismissRunnable);
        progress = -1;
        hasResult = false;
        super.onDestroyView();
    }

    private void updateViews() {
        if (messageTx == null) {
            return;
        }
        messageTx.setText(message);
        messageTx.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
        if (hasResult) {
            progressBar.setVisibility(View.GONE);
            percentTx.setVisibility(View.GONE);
            resultTx.setVisibility(View.VISIBLE);
            resultTx.setText(success ? "\u2714" : "\u2716");
            resultTx.setTextColor(success ? Color.parseColor("#FF43A047") : Color.parseColor("#FFE53935"));
        } else {
            progressBar.setVisibility(View.VISIBLE);
            resultTx.setVisibility(View.GONE);
            if (progress >= 0) {
                percentTx.setVisibility(View.VISIBLE);
                percentTx.setText(progress + "%");
            } else {
                percentTx.setVisibility(View.GONE);
            }
        }
    }
}
