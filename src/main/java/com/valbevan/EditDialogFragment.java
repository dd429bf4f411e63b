/*
 * Shows a modal dialog with one text field, a cancel image and an OK button, and can also show a
 * fixed warning line. The text arguments go into a Bundle in newInstance, are read in onCreate and
 * are applied to the views in onCreateDialog. A click on either button calls the listener first
 * and then dismisses the dialog, so a listener can still read getEditString during onSubmit or
 * onCancel.
 */
package com.valbevan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.OnDialogButtonListener;
import com.telink.R;

public class EditDialogFragment extends DialogFragment implements View.OnClickListener ,TextView.OnEditorActionListener{

    private static final String ARG_HINT = "hint";//提示
    private static final String ARG_CONTENT = "content";//内容
    private static final String ARG_SHOWHINT = "showHint";//是否显示提示

    private String hint = "";
    private String content="";
    private boolean isShowHint;
    OnDialogButtonListener onDialogButtonListener;

    EditText contextEdit;

    public EditDialogFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window!=null){
            //设置背景色透明
            window.setBackgroundDrawableResource(R.drawable.bg_transparent);
        }
    }

    /**
     * The style argument is ignored and a fixed alert theme is always used; the dialog has no
     * title bar and can't be closed by touching outside it.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, R.style.Theme_AppCompat_Light_Dialog_Alert);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);   //点击外部区域不关闭
    }

    /**
     * ARG_SHOWHINT is left out here, so onCreate reads false and the warning line stays hidden.
     */
    public static EditDialogFragment newInstance(String hint, String content) {
        EditDialogFragment fragment = new EditDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_HINT, hint);
        args.putString(ARG_CONTENT, content);
        fragment.setArguments(args);
        return fragment;
    }

    public static EditDialogFragment newInstance(String hint, String content,boolean isShowHint) {
        EditDialogFragment fragment = new EditDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_HINT, hint);
        args.putString(ARG_CONTENT, content);
        args.putBoolean(ARG_SHOWHINT, isShowHint);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "" defaults stay only when no arguments were set; a null hint or content passed to
        // newInstance arrives as null.
        if (getArguments() != null) {
            hint = getArguments().getString(ARG_HINT);
            content = getArguments().getString(ARG_CONTENT);
            isShowHint = getArguments().getBoolean(ARG_SHOWHINT);
        }
    }

    public void setOnDialogButtonListener(OnDialogButtonListener onDialogButtonListener){
        this.onDialogButtonListener = onDialogButtonListener;
    }

    /**
     * Returns null until onCreateDialog has found the field.
     */
    public String getEditString() {
        return contextEdit!=null?contextEdit.getText().toString():null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.fragment_edit_dialog,null);
        builder.setView(layout);
        contextEdit = layout.findViewById(R.id.content_edit);
        ImageView cancelBtn = layout.findViewById(R.id.cancel_btn);
        Button okBtn = layout.findViewById(R.id.ok_btn);
        TextView showHint = layout.findViewById(R.id.hint_tx);
        cancelBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        contextEdit.setHint(hint);
        if (isShowHint){
            showHint.setVisibility(View.VISIBLE);
            showHint.setText(R.string.namenotnull_input_);
        }
        contextEdit.setOnEditorActionListener(this);
        contextEdit.setText(content);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Any view other than ok_btn counts as cancel; only the two buttons are registered with
        // this listener.
        if (v.getId() == R.id.ok_btn){
            if (onDialogButtonListener!=null){
                onDialogButtonListener.onSubmit();
            }
        }else {
            if (onDialogButtonListener!=null){
                onDialogButtonListener.onCancel();
            }
        }
        dismiss();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes hardware Enter key events, so the editor's default action
        // doesn't run for them; IME actions with a null event keep their default handling.
        if (event != null && event.getKeyCode()==KeyEvent.KEYCODE_ENTER){
            return true;
        }
        return false;
    }
}
