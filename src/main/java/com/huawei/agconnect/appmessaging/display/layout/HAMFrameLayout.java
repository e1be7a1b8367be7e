/*
 * Root view that turns the release of the back key into a listener callback and otherwise handles
 * keys as a normal FrameLayout.
 */
package com.huawei.agconnect.appmessaging.display.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * Root of a message window; it catches the back key, which an app window never sees while the
 * message has focus.
 */
public class HAMFrameLayout extends FrameLayout {
    public interface OnBackButtonClickListener {
        void onBackButtonClick();
    }

    private OnBackButtonClickListener onBackButtonClickListener;

    public HAMFrameLayout(Context context) {
        super(context);
    }

    public HAMFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBackButtonClickListener(OnBackButtonClickListener listener) {
        onBackButtonClickListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acts only on ACTION_UP, so one back press gives one callback, not two. The DOWN event,
        // and every event when no listener is set, goes to the normal dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onBackButtonClickListener != null) {
            onBackButtonClickListener.onBackButtonClick();
            // Returning true consumes the release, so no other handler acts on it.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
