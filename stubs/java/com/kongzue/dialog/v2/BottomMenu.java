// Stand-in for kongzue dialog v2's BottomMenu (not served by any registry): a list dialog at the
// bottom of the screen that tells the listener the chosen entry's text and index, with an
// optional cancel button.
package com.kongzue.dialog.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.kongzue.dialog.listener.OnMenuItemClickListener;

import java.util.List;

/**
 * Builds a plain AlertDialog list and moves its window to the bottom at full width only after
 * show(). Picking an entry dismisses the dialog before the listener runs. The cancel button only
 * dismisses.
 */
public class BottomMenu {
    private final AlertDialog dialog;

    private BottomMenu(Activity activity, final List<String> menuText, final OnMenuItemClickListener listener,
                       boolean showCancelButton, String cancelButtonCaption) {
        final String[] items = menuText.toArray(new String[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        if (listener != null) {
                            listener.onClick(items[which], which);
                        }
                    }
                });
        if (showCancelButton) {
            builder.setNegativeButton(cancelButtonCaption, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }
            });
        }
        dialog = builder.create();
    }

    public static BottomMenu show(Activity activity, List<String> menuText, OnMenuItemClickListener listener,
                                  boolean showCancelButton, String cancelButtonCaption) {
        BottomMenu bottomMenu = new BottomMenu(activity, menuText, listener, showCancelButton, cancelButtonCaption);
        bottomMenu.dialog.show();
        Window window = bottomMenu.dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        return bottomMenu;
    }
}
