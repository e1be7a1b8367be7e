/*
 * Shows a centered, wrap-content, non-cancelable dialog with a spinning loading icon. The
 * constructor inflates the layout, sizes the window and calls bindViews, which builds the rotation
 * animator. onStart and onStop then start and end that animator, so it must exist before the
 * dialog starts. show() does nothing unless the host is an Activity that is not finishing.
 */
package com.pelrofen.sdk.vpumorecardpicprekv;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.idcardscan.R;

public class LoadingDialog extends Dialog {
    public final Context hostContext;
    public ObjectAnimator animator;

    /**
     * Carries the context into the constructor; the same context becomes both the dialog's context
     * and hostContext.
     */
    public static class DialogContextHolder {
        public final Context context;
        public DialogContextHolder(Context aContext) {
            context = aContext;
        }

        public static Context getContext(DialogContextHolder holder) {
            return holder.context;
        }
    }

    public LoadingDialog(DialogContextHolder aContextHolder) {
        super(DialogContextHolder.getContext(aContextHolder), R.style.Dialog_Base);
        hostContext = DialogContextHolder.getContext(aContextHolder);
        setContentView(R.layout.vpumorecardpicprekv_dialog_loading);
        setupWindow();
        bindViews(aContextHolder);
    }

    public final void setupWindow() {
        Window window = getWindow();
        if (window == null) return;

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        // A dim of 0.01 leaves the content behind the dialog almost undimmed.
        lp.dimAmount = 0.01f;
        window.setAttributes(lp);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Hides the navigation bar in sticky immersive mode; SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        // exists from API 19 (KITKAT), hence the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
           getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        animator.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        animator.end();
    }

    @Override
    public void show() {
        // Returns silently for a non-Activity context or a finishing activity, so the window is
        // never added to a host that is going away.
        if (!(hostContext instanceof Activity) || ((Activity) hostContext).isFinishing()) {
            return;
        }

        super.show();
    }

    public final void bindViews(DialogContextHolder aContextHolder) {
        ImageView ivImage = (ImageView) findViewById(R.id.iv_loading_image);
        TextView tvText = (TextView) findViewById(R.id.tv_loading_text);
        // Both values are fixed here, so the default icon is always shown and the text view is
        // always hidden.
        int imageResId = 0;
        String text = null;

        ivImage.setImageResource(imageResId == 0x00 ? com.pelrofen.idcardscan.R.drawable.ic_loading : imageResId);

        if (!TextUtils.isEmpty(text)) {
            tvText.setVisibility(View.VISIBLE);
            tvText.setText(text);
        } else {
            tvText.setVisibility(View.GONE);
        }

        setCancelable(false);

        // One full turn every 2000 ms at constant speed, restarting from 0 and repeating until
        // onStop ends it.
        animator = ObjectAnimator.ofFloat(ivImage, "rotation", new float[] { 0, 360 });
        animator.setDuration(2000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatMode(ObjectAnimator.RESTART);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
    }
}
