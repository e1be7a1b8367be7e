/*
 * Shows one in-app message at a time over the foreground activity and reports its lifecycle to the
 * caller's callback. displayMessage stores the message and callback, and scheduleInflate posts
 * inflateAndShow to the activity's content view. Once images load, showMessage adds the window
 * through DisplayManager and starts the display timer and, for banners, the auto-dismiss timer.
 * Button clicks, outside touches, the back button, the auto-dismiss timer and activity pause or
 * destroy all end in dismissMessage. The message, callback and status tracker are shared by all
 * these paths, and hasActiveMessage gates every callback.
 */
package com.huawei.agconnect.appmessaging.display;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.huawei.agconnect.appmessaging.AGConnectAppMessaging;
import com.huawei.agconnect.appmessaging.AGConnectAppMessagingCallback;
import com.huawei.agconnect.appmessaging.AGConnectAppMessagingDisplay;
import com.huawei.agconnect.appmessaging.CallBack;
import com.huawei.agconnect.appmessaging.display.inflater.MessageInflater;
import com.huawei.agconnect.appmessaging.display.tracker.DefaultDisplayTracker;
import com.huawei.agconnect.appmessaging.display.layout.HAMFrameLayout;
import com.huawei.agconnect.appmessaging.model.Action;
import com.huawei.agconnect.appmessaging.model.ActionType;
import com.huawei.agconnect.appmessaging.model.AppMessage;
import com.huawei.agconnect.appmessaging.model.MessageType;
import com.huawei.agconnect.common.api.Logger;

public class AppMessagingDisplayImpl extends ActivityTrackingHandler implements AGConnectAppMessagingDisplay {
    /**
     * Single shared instance; the private constructor keeps it the only one.
     */
    private static final AppMessagingDisplayImpl INSTANCE = new AppMessagingDisplayImpl();
    private static final String TAG = "AGConnectAppMessagingDisplayImpl";
    private AppMessage appMessage;
    private AGConnectAppMessagingCallback callback;
    /**
     * When it fires, the message is counted as displayed even without user action; it is cancelled
     * on every dismiss.
     */
    private final CountdownTimer displayTimer = new CountdownTimer(5000L);
    /**
     * Started only for banners; when it fires it dismisses with type AUTO.
     */
    private final CountdownTimer autoDismissTimer = new CountdownTimer(15000L);
    /**
     * Holds per-message flags: whether display was reported and whether a share action is open.
     */
    private final MessageDisplayTracker statusTracker = new DefaultDisplayTracker();

    public static AppMessagingDisplayImpl getInstance() {
        return INSTANCE;
    }

    private AppMessagingDisplayImpl() {
    }

    /**
     * Does nothing for a null activity, and logs instead of throwing when the start fails, for
     * example when nothing can handle the intent.
     */
    private void startActivitySafely(Activity activity, Intent intent) {
        if (activity != null) {
            try {
                activity.startActivity(intent);
            } catch (Exception e) {
                Logger.e(TAG, "start activity error:" + e.getMessage());
            }
        }
    }

    /**
     * Timers are cancelled first so they cannot fire against a removed window. Callbacks and
     * clearing happen only when DisplayManager really removed a shown view.
     */
    private void dismissMessage(Activity activity, AGConnectAppMessagingCallback.DismissType dismissType) {
        cancelTimers();
        if (DisplayManager.getInstance().removeMessageView(activity)) {
            Logger.d(TAG, "dismiss message, dismissType " + dismissType.name());
            if (hasActiveMessage()) {
                // onMessageDismiss is only reported for a message whose display was already
                // reported.
                if (this.statusTracker.isDisplayed()) {
                    Logger.d(TAG, "onMessageDismiss " + this.appMessage.getId());
                    this.callback.onMessageDismiss(this.appMessage, dismissType);
                    clearMessage();
                }
                // A pause or destroy (UNKNOWN type) before display was reported keeps the message,
                // so the next resume can inflate it again; every other dismiss type drops it.
                if (dismissType != AGConnectAppMessagingCallback.DismissType.UNKNOWN_DISMISS_TYPE) {
                    clearMessage();
                }
            }
        }
    }

    /**
     * Each button's click is routed to onButtonClick with the activity the window was inflated
     * for.
     */
    private void bindButtonListeners(final Activity activity, final MessageInflater messageInflater) {
        for (final MessageButton messageButton : messageInflater.getButtons()) {
            messageButton.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AppMessagingDisplayImpl.this.onButtonClick(messageButton, activity, view);
                }
            });
        }
    }

    /**
     * REDIRECT opens the content as a URI with ACTION_VIEW; any other type shares the content as
     * plain text through ACTION_SEND.
     */
    private void handleAction(Activity activity, Action action) {
        Intent intent;
        if (action.getActionType() == ActionType.REDIRECT) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.getContent()));
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, action.getContent());
        }
        startActivitySafely(activity, intent);
    }

    /**
     * Runs after image loading, so it rechecks the message and the activity, which may have
     * changed in the meantime.
     */
    private void showMessage(MessageInflater messageInflater) {
        Activity currentActivity = getCurrentActivity();
        if (hasActiveMessage() && currentActivity != null) {
            // Built only to read the current orientation; the inflater passed in is the one that
            // gets shown.
            MessageInflater currentInflater = MessageInflater.create(currentActivity, this.appMessage);
            // the orientation changed since this inflater was built, so it is not shown
            if (currentInflater != null
                    && currentInflater.getLayoutParams().isLandscape() != messageInflater.getLayoutParams().isLandscape()) {
                return;
            }
            // Timers start only if the window was actually added, so a refused or failed add
            // leaves nothing scheduled.
            if (DisplayManager.getInstance().addMessageView(messageInflater, currentActivity)) {
                this.displayTimer.start(new Runnable() {
                    @Override
                    public final void run() {
                        AppMessagingDisplayImpl.this.onDisplayTimerFired();
                    }
                });
                if (this.appMessage.getMessageType() == MessageType.BANNER) {
                    this.autoDismissTimer.start(new Runnable() {
                        @Override
                        public final void run() {
                            AppMessagingDisplayImpl.this.autoDismiss(currentActivity);
                        }
                    });
                }
            }
            return;
        }
        Logger.i(TAG, "message is empty or activity is null");
    }

    /**
     * Display is reported first, so the callback sees display before click or dismiss. A button
     * with no action just dismisses, with no click callback.
     */
    private void onButtonClick(MessageButton messageButton, Activity activity, View view) {
        notifyDisplayed();
        Action action = messageButton.getAction();
        if (action == null) {
            dismissMessage(activity, AGConnectAppMessagingCallback.DismissType.CLICK);
            return;
        }
        notifyMessageClick(messageButton.getAction());
        handleAction(activity, messageButton.getAction());
        // A share keeps the window open; the sharing flag set in notifyMessageClick also stops the
        // pause that follows from dismissing it.
        if (action.getActionType() != ActionType.SHARE) {
            dismissMessage(activity, AGConnectAppMessagingCallback.DismissType.CLICK);
        }
    }

    private void notifyMessageClick(Action action) {
        if (hasActiveMessage()) {
            Logger.d(TAG, "onMessageClick " + this.appMessage.getId());
            this.callback.onMessageClick(this.appMessage, action);
            // Remembered so onActivityPaused can tell a share screen covering the activity from
            // the user really leaving it.
            this.statusTracker.setSharing(action.getActionType() == ActionType.SHARE);
        }
    }

    private boolean onOutsideTouch(Activity activity, View view, MotionEvent motionEvent) {
        // Only a touch outside the message window is consumed.
        if (motionEvent.getAction() != MotionEvent.ACTION_OUTSIDE) {
            return false;
        }
        notifyDisplayed();
        dismissMessage(activity, AGConnectAppMessagingCallback.DismissType.CLICK_OUTSIDE);
        // Display is reported before the CLICK_OUTSIDE dismiss, as with buttons and the back
        // button.
        return true;
    }

    /**
     * Returns without inflating when display is disabled, and the message stays stored. With no
     * foreground activity it also waits, and onActivityResumed calls this again while the message
     * is active.
     */
    private void scheduleInflate() {
        Logger.d(TAG, "post message inflater");
        if (!AGConnectAppMessaging.getInstance().isDisplayEnable()) {
            Logger.i(TAG, "displayEnable is false");
            return;
        }
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            Logger.i(TAG, "activity is not in the foreground, wait activity resume");
        } else {
            // Posting to the content view defers inflation to a later turn of that view's UI
            // thread queue.
            currentActivity.findViewById(android.R.id.content).post(new Runnable() {
                @Override
                public final void run() {
                    AppMessagingDisplayImpl.this.onInflateRequested();
                }
            });
        }
    }

    private void autoDismiss(Activity activity) {
        dismissMessage(activity, AGConnectAppMessagingCallback.DismissType.AUTO);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void inflateAndShow() {
        // Rechecked because the message may have been cleared between posting and running.
        if (!hasActiveMessage()) {
            Logger.d(TAG, "message has been clean");
            return;
        }
        final Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            Logger.d(TAG, "activity is not in the foreground");
            return;
        }
        final MessageInflater inflater = MessageInflater.create(currentActivity, this.appMessage);
        if (inflater == null) {
            Logger.d(TAG, "create inflater error");
            return;
        }
        // The cast relies on MessageInflater building an HAMFrameLayout as its root view.
        HAMFrameLayout layout = (HAMFrameLayout) inflater.getRootView();
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                return AppMessagingDisplayImpl.this.onOutsideTouch(currentActivity, view, motionEvent);
            }
        });
        layout.setOnBackButtonClickListener(() -> AppMessagingDisplayImpl.this.onBackButtonPressed(currentActivity));
        bindButtonListeners(currentActivity, inflater);
        // Showing waits for this load: an error reports a display error, and success adds the
        // window with this inflater.
        com.huawei.agconnect.appmessaging.display.image.ImageLoader.loadImages(this.appMessage.getMessageType(), inflater.getImageView(), inflater.getImageUrl(), currentActivity.getClass(), new CallBack() {
            @Override
            public void onError(Exception exc) {
                Logger.e(AppMessagingDisplayImpl.TAG, "download message image error");
                AppMessagingDisplayImpl.this.handleDisplayError();
            }

            @Override
            public void onSuccess() {
                Logger.i(AppMessagingDisplayImpl.TAG, "download image success, start to add message window");
                AppMessagingDisplayImpl.this.showMessage(inflater);
            }
        });
    }

    private void onBackButtonPressed(Activity activity) {
        notifyDisplayed();
        dismissMessage(activity, AGConnectAppMessagingCallback.DismissType.BACK_BUTTON);
    }

    /**
     * Reports display once per message: the tracker flag is set before the callback and blocks
     * later calls.
     */
    private void notifyDisplayed() {
        if (hasActiveMessage() && !this.statusTracker.isDisplayed()) {
            Logger.d(TAG, "onMessageDisplay " + this.appMessage.getId());
            this.statusTracker.markDisplayed();
            this.callback.onMessageDisplay(this.appMessage);
        }
    }

    /**
     * Both fields are set and cleared together, so either one being null means no message is
     * active.
     */
    private boolean hasActiveMessage() {
        return this.appMessage != null && this.callback != null;
    }

    /**
     * Resets the tracker and drops the callback and message; timers are cancelled separately.
     */
    private void clearMessage() {
        this.statusTracker.onMessageClear();
        this.callback = null;
        this.appMessage = null;
    }

    private void cancelTimers() {
        this.displayTimer.cancel();
        this.autoDismissTimer.cancel();
    }

    private void onDisplayTimerFired() {
        notifyDisplayed();
    }

    private void onInflateRequested() {
        Logger.i(TAG, "start to inflater layout");
        inflateAndShow();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        // While a share screen is in front, the paused activity keeps its message window.
        if (!this.statusTracker.isSharing()) {
            dismissMessage(activity, AGConnectAppMessagingCallback.DismissType.UNKNOWN_DISMISS_TYPE);
        }
    }

    /**
     * Reports the error and records the message id, then clears state and timers even when no
     * message was active.
     */
    protected void handleDisplayError() {
        if (hasActiveMessage()) {
            this.callback.onMessageError(this.appMessage);
            DisplayErrorRecorder.getInstance().record(this.appMessage.getId());
        }
        clearMessage();
        cancelTimers();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        // Resumes a message that is stored but not shown, for example one kept across a pause
        // before display.
        if (hasActiveMessage()) {
            Logger.d(TAG, "continue to show message");
            scheduleInflate();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the destruction of the activity holding the shown window dismisses it, and the
        // sharing flag is reset so it does not carry over.
        Context context = DisplayManager.getInstance().getMessageContext();
        if (context != null && context == activity) {
            this.statusTracker.setSharing(false);
            dismissMessage(activity, AGConnectAppMessagingCallback.DismissType.UNKNOWN_DISMISS_TYPE);
        }
    }

    @Override
    public void displayMessage(@NonNull AppMessage appMessage, @NonNull AGConnectAppMessagingCallback callback) {
        Logger.d(TAG, "displayMessage callback");
        // A message arriving while another is active is ignored, and its callback is not stored.
        if (hasActiveMessage()) {
            Logger.i(TAG, "some other message is being shown");
            return;
        }
        this.appMessage = appMessage;
        this.callback = callback;
        this.statusTracker.onMessageStart();
        scheduleInflate();
    }
}
