// Stand-in for kongzue dialog v2's OnMenuItemClickListener (not served by any registry): told
// the text and index of the entry chosen in a BottomMenu.
package com.kongzue.dialog.listener;

public interface OnMenuItemClickListener {
    void onClick(String text, int index);
}
