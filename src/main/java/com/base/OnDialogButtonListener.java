package com.base;

/**
 * 通用dialog按钮点击监听器
 *
 */
public interface OnDialogButtonListener {
    /**
     * 点击"确定"按钮之后的回调
     */
    void onSubmit();

    /**
     * 点击"取消"按钮之后的回调
     */
    void onCancel();
}
