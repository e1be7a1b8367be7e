// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): a message button's action and its content (URL or text).
package com.huawei.agconnect.appmessaging.model;

public class Action {
    private final ActionType actionType;
    private final String content;

    public Action(ActionType actionType, String content) {
        this.actionType = actionType;
        this.content = content;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public String getContent() {
        return content;
    }
}
