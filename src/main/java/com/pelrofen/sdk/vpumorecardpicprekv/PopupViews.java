package com.pelrofen.sdk.vpumorecardpicprekv;

import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Holds the popup and its title view, which are set from elsewhere; popupWindow must be set before
 * a dismiss click.
 */
public class PopupViews {
    public interface PreviewHost {
        // Resets the preview start time and resumes the preview callback.
        void resetAndResumePreview();
    }

    public PopupWindow popupWindow;
    public TextView titleText;

}
