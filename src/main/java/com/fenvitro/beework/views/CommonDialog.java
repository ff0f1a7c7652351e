/*
 * Wraps a title-less Dialog built from a layout with one content text, two text buttons and a
 * divider. Setters return this, so calls can be chained before show(). Each setButton call makes
 * that button visible and sets its text, optional color and click action, then recomputes whether
 * the divider shows.
 */
package com.fenvitro.beework.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fenvitro.beework.R;

/**
 * 通用对话框：一段内容，一到两个按钮
 * 按钮的监听为null时，点击只关闭对话框
 */
public class CommonDialog {
    private Dialog dialog;
    private TextView contentText, button1, button2;
    private View divider;

    public CommonDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_common_dialog, null);
        contentText = (TextView) view.findViewById(R.id.view_common_dialog_content);
        button1 = (TextView) view.findViewById(R.id.view_common_dialog_btn1);
        button2 = (TextView) view.findViewById(R.id.view_common_dialog_btn2);
        divider = view.findViewById(R.id.view_common_dialog_divider);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
    }

    public CommonDialog setContent(String content) {
        contentText.setText(content);
        return this;
    }

    public CommonDialog setButton1(String text, String color, View.OnClickListener listener) {
        setButton(button1, text, color, listener);
        return this;
    }

    public CommonDialog setButton2(String text, String color, View.OnClickListener listener) {
        setButton(button2, text, color, listener);
        return this;
    }

    // 点击对话框外部是否关闭
    public CommonDialog setDismissOutside(boolean dismiss) {
        dialog.setCanceledOnTouchOutside(dismiss);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Reflects Dialog.isShowing, so it is false before show() and after dismiss().
     */
    public boolean isShow() {
        return dialog.isShowing();
    }

    private void setButton(TextView button, String text, String color, View.OnClickListener listener) {
        button.setVisibility(View.VISIBLE);
        button.setText(text);
        // A null color keeps the layout's text color; otherwise the string goes to
        // Color.parseColor, e.g. "#FF5000".
        if (color != null) {
            button.setTextColor(Color.parseColor(color));
        }
        // A supplied listener replaces the click action entirely and does not close the dialog by
        // itself; only the null case dismisses.
        if (listener != null) {
            button.setOnClickListener(listener);
        } else {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        // The divider shows only once both buttons are visible, so setting just button1 leaves it
        // hidden.
        boolean both = button1.getVisibility() == View.VISIBLE && button2.getVisibility() == View.VISIBLE;
        divider.setVisibility(both ? View.VISIBLE : View.GONE);
    }
}
