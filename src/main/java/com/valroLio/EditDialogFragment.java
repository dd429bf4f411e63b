/*
 * Shows a dialog with a single text field, prefilled with a hint and starting text, and reports
 * the button choice through an OnDialogButtonListener. newInstance stores hint and content in the
 * fragment arguments, onCreate reads them back, and onCreateDialog inflates the layout and applies
 * them to the EditText. The caller reads the typed text with getEditString, which works only once
 * onCreateDialog has stored the field in contextEdit. Every button click calls the listener and
 * then dismisses.
 */
package com.valroLio;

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

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link EditDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EditDialogFragment extends DialogFragment implements View.OnClickListener, TextView.OnEditorActionListener {
    private static final String ARG_HINT = "hint";
    /**
     * Set in onCreateDialog. It is null before then, which makes getEditString return null.
     */
    EditText contextEdit;
    OnDialogButtonListener onDialogButtonListener;
    /**
     * The empty-string defaults apply only when there is no arguments bundle. With a bundle, a
     * missing key makes getString return null.
     */
    private String hint="";
    private String content="";
    private static final String ARG_CONTENT="content";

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
        // The style parameter is replaced by a fixed alert theme, so any style passed in is not
        // used.
        super.setupDialog(dialog, R.style.Theme_AppCompat_Light_Dialog_Alert);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);//点击屏幕不消失提示框
    }

    public EditDialogFragment() {
    }

    /**
     * Values go through a Bundle rather than fields so the system can restore them when it
     * recreates the fragment.
     */
    public static EditDialogFragment newInstance(String hintContent,String content) {
        EditDialogFragment fragment = new EditDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_HINT, hintContent);
        args.putString(ARG_CONTENT,content);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            hint=getArguments().getString(ARG_HINT);
            content=getArguments().getString(ARG_CONTENT);
        }
    }



    public void setOnDialogButtonListener(OnDialogButtonListener onDialogButtonListener) {
        this.onDialogButtonListener = onDialogButtonListener;
    }

    /**
     * onSubmit receives no text, so the listener reads it here. onClick calls onSubmit before
     * dismiss, so the view is still in place at that point.
     */
    public String getEditString(){
        if (contextEdit!=null){
            return contextEdit.getText().toString();
        }
        return null;
    }
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
        View view= LayoutInflater.from(getContext()).inflate(R.layout.fragment_edit_dialog,null);
        builder.setView(view);
        contextEdit=view.findViewById(R.id.content_edit);
        ImageView cancelBtn=view.findViewById(R.id.cancel_btn);
        Button okBtn=view.findViewById(R.id.ok_btn);
        cancelBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        contextEdit.setHint(hint);
        contextEdit.setOnEditorActionListener(this);
        // Because setText comes after setHint, any non-empty content hides the hint until the user
        // clears the field.
        contextEdit.setText(content);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Only ok_btn counts as submit. The cancel image, or any other view routed here, reports
        // onCancel.
        if (v.getId()== R.id.ok_btn){
            if (onDialogButtonListener!=null){
                onDialogButtonListener.onSubmit();
            }
        }else {
            if (onDialogButtonListener!=null){
                onDialogButtonListener.onCancel();
            }
        }
        // The dialog is dismissed even when no listener is set.
        dismiss();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes the Enter key event, so the field's default handling of Enter
        // does not run. Editor actions with no key event (event null) fall through to default
        // handling.
        if (event!=null&&event.getKeyCode()==KeyEvent.KEYCODE_ENTER){
            return true;
        }
        return false;
    }
}
