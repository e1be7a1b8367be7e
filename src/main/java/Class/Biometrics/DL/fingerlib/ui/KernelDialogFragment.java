/*
 * Abstract DialogFragment base that inflates a subclass layout into an AlertDialog and keeps its
 * own shown flag and cancelable setting in step with the dialog. It also passes dismiss events on
 * to registered listeners. Subclasses supply getLayoutId and initViews: onCreateDialog inflates
 * contentView, onCreateView returns it, and onViewCreated then calls initViews. isShow is set by
 * every show variant and cleared by dismiss, dismissAllowingStateLoss and onDismiss.
 */
package Class.Biometrics.DL.fingerlib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * description 对话框内核基类
 **/
public abstract class KernelDialogFragment extends DialogFragment {
    /**
     * Created on the first addOnDismissListener call; null until then.
     */
    @Nullable
    private List<DialogInterface.OnDismissListener> dismissListenerList;
    /**
     * Tracked by the show and dismiss overrides, not read from the dialog itself.
     */
    private boolean isShow;
    /**
     * Defaults to false, so a dialog is not cancelable unless setCancelable(true) is called before
     * it is created.
     */
    private boolean cancelable;
    protected View contentView;

    /**
     * Subclasses may override this; contentView is null here when getLayoutId returns 0.
     */
    protected Dialog createDialog(Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(contentView);
        return builder.create();
    }

    /**
     * Called from onStart, so the transparent background is reapplied each time the fragment
     * starts.
     */
    protected void applyTransparentBackground(@Nullable Window window) {
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    protected abstract @LayoutRes
    int getLayoutId();

    protected abstract void initViews();

    public boolean isShow() {
        return isShow;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A layout id of 0 skips inflation; inflating with a null parent leaves the root's layout
        // params unresolved.
        if (getLayoutId() != 0)
            contentView = LayoutInflater.from(getActivity()).inflate(getLayoutId(), null, false);
        Dialog dialog = createDialog(getActivity());
        // A recreated fragment takes the value DialogFragment saved.
        if (savedInstanceState != null)
            cancelable = isCancelable();

        // 同步对话框是否可取消
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        // Keeps DialogFragment's own flag equal so that it is saved and read back on recreation.
        super.setCancelable(cancelable);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Removes the title bar from the dialog window when both the dialog and its window exist.
        if (getDialog() != null && getDialog().getWindow() != null) {
            // 去除标题栏
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        // May be null when getLayoutId returns 0.
        return contentView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        isShow = false;
        super.onDismiss(dialog);

        // dialog消失，通知监听器
        if (dismissListenerList != null) {
            // Iterates over a copy so a listener can remove itself during the callback without a
            // ConcurrentModificationException.
            for (DialogInterface.OnDismissListener l : new ArrayList<>(dismissListenerList)) {
                l.onDismiss(dialog);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        applyTransparentBackground(getDialog().getWindow());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view exists, so initViews can look up views inside contentView.
        initViews();
    }

    @Override
    public void setCancelable(boolean cancelable) {
        // Before the dialog is shown, the value is only stored and applied later in
        // onCreateDialog.
        this.cancelable = cancelable;
        if (isShow) {
            Dialog dialog = getDialog();
            // 同步对话框是否可取消
            if (dialog != null) {
                dialog.setCancelable(this.cancelable);
                dialog.setCanceledOnTouchOutside(this.cancelable);
            }
        }
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        isShow = true;
        return super.show(transaction, tag);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        isShow = true;
        super.show(manager, tag);
    }

    @Override
    public void showNow(FragmentManager manager, String tag) {
        isShow = true;
        super.showNow(manager, tag);
    }

    @Override
    public void dismiss() {
        isShow = false;
        super.dismiss();
    }

    @Override
    public void dismissAllowingStateLoss() {
        isShow = false;
        super.dismissAllowingStateLoss();
    }

    /**
     * Returns true only when the listener was added; null and duplicates return false.
     */
    public boolean addOnDismissListener(final DialogInterface.OnDismissListener l) {

        if (l == null) {
            return false;
        }

        if (dismissListenerList == null) {
            dismissListenerList = new ArrayList<>();
        }

        if (!dismissListenerList.contains(l)) {
            dismissListenerList.add(l);
            return true;
        }
        return false;
    }

    /**
     * A null listener is ignored; creating an empty list makes removal before any add a no-op.
     */
    public void removeOnDismissListener(final DialogInterface.OnDismissListener l) {
        if (l == null) {
            return;
        }
        if (dismissListenerList == null) {
            dismissListenerList = new ArrayList<>();
        }
        dismissListenerList.remove(l);
    }
}
