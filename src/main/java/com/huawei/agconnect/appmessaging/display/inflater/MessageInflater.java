/*
 * Inflates the layout for a message's type, fills in the title and body, gathers the clickable
 * views as MessageButtons, and computes the window layout. create picks the layout, and the
 * constructor finds optional views by id and checks each one for null, so the three layouts can
 * differ in which views they contain. The image view and its URL are kept so the image can be
 * loaded separately.
 */
package com.huawei.agconnect.appmessaging.display.inflater;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.agconnect.appmessaging.display.MessageButton;
import com.huawei.agconnect.appmessaging.display.MessageLayoutParams;
import com.huawei.agconnect.appmessaging.display.MessageSizeCalculator;
import com.huawei.agconnect.appmessaging.model.AppMessage;
import com.pengyang.retail.hjt_plus_flutter.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The view of a banner, card or picture message, its window layout and its buttons: the banner as a
 * whole and the card's action button carry the message's action, the picture carries it on the
 * picture, and the close buttons none.
 */
public class MessageInflater {
    private final View rootView;
    private final MessageLayoutParams layoutParams;
    private final List<MessageButton> buttons = new ArrayList<>();
    private final ImageView imageView;
    private final String imageUrl;

    private MessageInflater(Activity activity, AppMessage message, int layout) {
        // A null parent inflates the view detached, so no parent layout parameters are applied to
        // it.
        rootView = LayoutInflater.from(activity).inflate(layout, null);
        imageView = rootView.findViewById(R.id.hms_message_image);
        imageUrl = message.getImageUrl();
        TextView title = rootView.findViewById(R.id.hms_message_title);
        if (title != null) {
            title.setText(message.getTitle());
        }
        TextView body = rootView.findViewById(R.id.hms_message_body);
        if (body != null) {
            body.setText(message.getBody());
        }
        View action = rootView.findViewById(R.id.hms_message_action);
        // The first button always carries the message's action: it uses the action view when the
        // layout has one, and the image view otherwise. If neither exists, the button's view is
        // null.
        buttons.add(new MessageButton(action != null ? action : imageView, message.getAction()));
        View close = rootView.findViewById(R.id.hms_message_close);
        if (close != null) {
            // The null action marks a close button, which closes the message, as MessageButton
            // describes.
            buttons.add(new MessageButton(close, null));
        }
        Configuration configuration = activity.getResources().getConfiguration();
        // The third argument is true when the smallest screen width is at least 600dp, so it is
        // true for a 600dp tablet and false for a 411dp phone. The fourth argument is true only in
        // landscape.
        layoutParams = MessageSizeCalculator.createLayout(activity, message.getMessageType(), configuration.smallestScreenWidthDp >= 600,
                configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    public static MessageInflater create(Activity activity, AppMessage message) {
        switch (message.getMessageType()) {
            case BANNER:
                return new MessageInflater(activity, message, R.layout.hms_message_banner);
            case CARD:
                return new MessageInflater(activity, message, R.layout.hms_message_card);
            case PICTURE:
                return new MessageInflater(activity, message, R.layout.hms_message_picture);
            default:
                // Any type other than the three listed gets no view, so callers must handle null.
                return null;
        }
    }

    public View getRootView() {
        return rootView;
    }

    public MessageLayoutParams getLayoutParams() {
        return layoutParams;
    }

    public List<MessageButton> getButtons() {
        return buttons;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
