// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): an in-app message as the host fetched it: its id, type,
// texts, picture and the action of its main button.
package com.huawei.agconnect.appmessaging.model;

public class AppMessage {
    private final long id;
    private final MessageType messageType;
    private final String title;
    private final String body;
    private final String imageUrl;
    private final Action action;

    public AppMessage(long id, MessageType messageType, String title, String body, String imageUrl, Action action) {
        this.id = id;
        this.messageType = messageType;
        this.title = title;
        this.body = body;
        this.imageUrl = imageUrl;
        this.action = action;
    }

    public long getId() {
        return id;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Action getAction() {
        return action;
    }
}
