package com.huawei.agconnect.appmessaging.display;

import android.view.View;

import com.huawei.agconnect.appmessaging.model.Action;

/**
 * A clickable part of a message and its action; no action closes the message.
 */
public class MessageButton {
    private final View view;
    private final Action action;

    /**
     * A null action marks a close button.
     */
    public MessageButton(View view, Action action) {
        this.view = view;
        this.action = action;
    }

    public View getView() {
        return view;
    }

    public Action getAction() {
        return action;
    }
}
