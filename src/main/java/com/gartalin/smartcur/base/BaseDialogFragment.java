/*
 * Base for dialog fragments that build an AlertDialog from a theme, layout and view setup supplied
 * by the subclass. It can also force a Dialog's internal showing flag by reflection.
 */
package com.gartalin.smartcur.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.Field;

public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Cached reflective handle, null until the first setDialogDismissEnable call and kept per
     * fragment instance.
     */
    Field mShowingField;


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), setCustomStyle());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(setCustomLayoutResId(), null);
        // Runs before setView and create, so a subclass can wire the inflated view and add buttons
        // or a title to the builder while the builder still applies them.
        setCustomView(view, builder);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // Only taps outside the dialog are ignored. The back key can still cancel it unless
        // setCancelable(false) is also called.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    protected abstract int setCustomStyle();

    protected abstract int setCustomLayoutResId();

    protected abstract void setCustomView(View v, AlertDialog.Builder builder);


    String getTextFromRes(int resId) {
        return getResources().getText(resId).toString();
    }


    // Toggles the dialog's private "mShowing" flag via reflection
    public void setDialogDismissEnable(DialogInterface dialog, boolean enable) {
        try {
            // The field is looked up once and cached. It assumes android.app.Dialog
            // declares mShowing.
            if (mShowingField == null) {
                mShowingField = Dialog.class.getDeclaredField(
                        "mShowing");
                mShowingField.setAccessible(true);
            }
            mShowingField.set(dialog, enable);
        } catch (NoSuchFieldException e) {
            // Lookup or access failures are only printed, and the dialog's flag is left unchanged.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

}
