/*
 * Shows a message dialog with an OK button, a close image and a second button, and reports the
 * choice through an OnDialogButtonListener. newInstance puts the message and an optional OK label
 * into the arguments bundle, and onCreate reads them. onCreateDialog inflates the layout, fills in
 * the text and wires all three buttons to onClick. Clicking OK calls onSubmit and either other
 * button calls onCancel; every click then dismisses the dialog.
 */
package com.valroLio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.OnDialogButtonListener;
import com.telink.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PromptDialog#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PromptDialog extends DialogFragment implements View.OnClickListener {
    /**
     * 提交形式
     */
    public static final int TYPE_CONFIRM=100;

    /**
     * 提示形式
     */
    public static final int TYPE_PROMPT=101;
    private static final String ARG_MESSAGE = "message";
    OnDialogButtonListener onDialogButtonListener;
    private String message;
    private String btmessage;
    /**
     * Key for the optional OK-button label. The one-argument newInstance does not set it, so
     * btmessage stays null and the layout's own label is kept.
     */
    private static final String BT_MESSAGE="btmessage";
    private static final String ARG_TYPE="type";
    private int type;
    /**
     * Kept as a field so setButtonText can relabel the button after the dialog is built. It is
     * null until onCreateDialog runs.
     */
    private Button okBtn;

    @Override
    public void onStart() {
        super.onStart();
        Window window=getDialog().getWindow();
        if (window!=null) {
            window.setBackgroundDrawableResource(R.drawable.bg_transparent);
        }
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void setupDialog(Dialog dialog, int style) {
        // The passed style is replaced by a fixed alert theme, and the title bar is removed.
        super.setupDialog(dialog, R.style.Theme_AppCompat_Light_Dialog_Alert);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);//点击屏幕不消失提示框
    }

    public PromptDialog() {
    }

    public static PromptDialog newInstance(String message) {
        PromptDialog fragment = new PromptDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    public static PromptDialog newInstance(String message,String btMessage) {
        PromptDialog fragment = new PromptDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putString(BT_MESSAGE,btMessage);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            message=getArguments().getString(ARG_MESSAGE);
            btmessage=getArguments().getString(BT_MESSAGE);
            type=getArguments().getInt(ARG_TYPE);
        }
    }



    public void setOnDialogButtonListener(OnDialogButtonListener onDialogButtonListener) {
        this.onDialogButtonListener = onDialogButtonListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
        View view= LayoutInflater.from(getContext()).inflate(R.layout.dialog_prompt,null);
        builder.setView(view);
        TextView msgText=view.findViewById(R.id.message_text);
        ImageView cancelBtn=view.findViewById(R.id.cancel_btn);
        okBtn=view.findViewById(R.id.ok_btn);
        Button iknowBtn=view.findViewById(R.id.iknow_btn);
        cancelBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        iknowBtn.setOnClickListener(this);
        msgText.setText(message);
        // A blank label such as "  " is ignored, so OK keeps the layout's text rather than showing
        // nothing.
        if (btmessage!=null&&btmessage.trim().length()>0){
            okBtn.setText(btmessage);
        }
        return builder.create();
    }

    /**
     * Changes the label only once onCreateDialog has assigned okBtn; called earlier, it does
     * nothing. Unlike the btMessage argument, this text is not saved in the bundle, so it is lost
     * if the fragment is recreated.
     */
    public void setButtonText(String text){
        if (okBtn!=null){
            okBtn.setText(text);
        }
    }

    @Override
    public void onClick(View v) {
        // iknow_btn and cancel_btn both fall to the else branch and report onCancel.
        if (v.getId()== R.id.ok_btn){
            if (onDialogButtonListener!=null){
                onDialogButtonListener.onSubmit();
            }
        }else {
            if (onDialogButtonListener!=null){
                onDialogButtonListener.onCancel();
            }
        }
        // Dismiss runs after the callback, so the listener runs while the dialog is still showing.
        dismiss();

    }
}
