/*
 * Fingerprint prompt dialog whose text and cancel listener are stored in fields by their setters.
 * initViews applies the stored text and attaches the stored listener to the cancel button, so a
 * listener must be set before that runs, while the text can also change afterwards.
 */
package com.dl.fingerlib.dialog;

import android.view.View;
import android.widget.TextView;

import com.pengyang.retail.hjt_plus_flutter.R;

import Class.Biometrics.DL.fingerlib.ui.KernelDialogFragment;

/**
 * 指纹识别对话框：提示文字与取消按钮
 */
public class FingerDialog extends KernelDialogFragment {
    private View.OnClickListener onCancelListener;
    private String content;

    public void setOnCancelListener(View.OnClickListener listener) {
        onCancelListener = listener;
    }

    public void setContent(String text) {
        content = text;
        // Before the view exists, only the field is kept, and initViews applies it later.
        if (contentView != null) {
            ((TextView) contentView.findViewById(R.id.finger_dialog_content)).setText(text);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.finger_dialog;
    }

    @Override
    protected void initViews() {
        if (content != null) {
            setContent(content);
        }
        // The listener is read only here, so a listener set after initViews never reaches the
        // button.
        contentView.findViewById(R.id.finger_dialog_cancel).setOnClickListener(onCancelListener);
    }
}
