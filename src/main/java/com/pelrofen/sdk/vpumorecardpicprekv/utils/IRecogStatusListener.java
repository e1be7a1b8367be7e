/*
 * Callback pair for one recognition: an error code, or the result JSON on success.
 */
package com.pelrofen.sdk.vpumorecardpicprekv.utils;

/**
 * 识别结果回调
 */
public interface IRecogStatusListener {
    void onRecognizeError(int code);

    void onRecognizeSuccess(String json);
}
