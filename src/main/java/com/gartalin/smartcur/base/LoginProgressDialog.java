/*
 * Shows a progress dialog whose image plays the login_anim frame animation, using the layout and
 * style given to the base dialog fragment; touches outside do not dismiss it.
 */
package com.gartalin.smartcur.base;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.gartalin.smartcur.R;

public class LoginProgressDialog extends BaseDialogFragment {
    ImageView stateImg;

    @Override
    protected int setCustomLayoutResId() {
        return R.layout.dialog_login_progress;
    }

    @Override
    protected int setCustomStyle() {
        return R.style.LoginProgressDialog;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Tapping outside leaves the dialog open, so only code can close it.
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void setCustomView(View customView, AlertDialog.Builder
            builder) {

        stateImg = customView.findViewById(R.id.progress_icon);
        // The drawable must be an AnimationDrawable for the cast below; start() begins its frames
        // as soon as the view is built.
        stateImg.setImageResource(R.drawable.login_anim);
        AnimationDrawable animationDrawable = (
                AnimationDrawable) stateImg.getDrawable();
        animationDrawable.start();
    }
}
