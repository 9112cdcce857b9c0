/*
 * FrameLayout that centers children added through the one-argument addView at their own
 * wrap-content size; the other addView overloads are not changed.
 */
package com.app.pay.gui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 把加入的 view 居中显示的 FrameLayout。
 */
public class DialogCenterLayout extends FrameLayout {

    public DialogCenterLayout(Context context) {
        super(context);
    }

    @Override
    public void addView(View child) {
        super.addView(child, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
