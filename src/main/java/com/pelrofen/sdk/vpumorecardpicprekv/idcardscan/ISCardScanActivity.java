/*
 * Runs the ID card scan screen on the base scanner in the same steps as the bank card screen, but
 * returns the idcardscan ResultData. When a frame parses as an ID card, the NV21 frame is saved as
 * a JPEG in the app's files directory, and the result carries that path. Refusals are shown in the
 * inherited tips view once it exists.
 */
package com.pelrofen.sdk.vpumorecardpicprekv.idcardscan;

import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.pelrofen.sdk.vpumorecardpicprekv.utils.ICCardUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 身份证扫描：授权后逐帧检测边框、识别，成功时以 EXTRA_KEY_RESULT 返回 ResultData
 */
public class ISCardScanActivity extends ISBaseScanActivity {
    public static final String EXTRA_KEY_RESULT = "EXTRA_KEY_RESULT";

    private volatile String refusal;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("EXTRA_KEY_BOOL_FLAG_SECURE", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        setCardType(TYPE_IDCARD);
        final String appKey = getIntent().getStringExtra(EXTRA_KEY_APP_KEY);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = ICCardUtil.initICCardRecognizer(ISCardScanActivity.this, appKey);
                if (code != 0) {
                    showRefusal(code);
                }
            }
        }).start();
    }

    private void showRefusal(int code) {
        refusal = "授权失败 ：" + ICCardUtil.commentMsgRecg(code);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tips != null) {
                    tips.setText(refusal);
                }
            }
        });
    }

    @Override
    public void updatePreviewUI(RelativeLayout rootView, Camera camera) {
        addTipsView();
        // tips is null-checked here and in showRefusal because a refusal may arrive before the
        // view is added.
        if (refusal != null && tips != null) {
            tips.setText(refusal);
        }
    }

    @Override
    public int[] detectBorder(byte[] pic, int w, int h, int top, int invertedRight, int bottom, int invertedLeft) {
        return ICCardUtil.detectBorder(pic, w, h);
    }

    @Override
    public int recognizeCard(byte[] data, int w, int h) {
        String json = ICCardUtil.recognizeCardYUV(data, w, h, getFilesDir().getPath());
        if ("304".equals(json)) {
            showRefusal(304);
            // -3 is returned both for a refusal and for a frame that held no ID card; 1 is
            // returned only after a result has been set.
            return -3;
        }
        // The path is chosen before parsing so the result can record it, and the millisecond
        // timestamp gives each scan its own file name.
        File image = new File(getFilesDir(), "idcard_" + System.currentTimeMillis() + ".jpg");
        ResultData result = TextUtils.isEmpty(json) ? null : ResultData.fromJson(json, image.getPath());
        if (result == null) {
            return -3;
        }
        // The frame is written only after parsing succeeds; a failed write is just logged, so the
        // returned path may then point to no file.
        try (FileOutputStream out = new FileOutputStream(image)) {
            // The whole frame, from 0,0 to w,h, is compressed as NV21 data at JPEG quality 90.
            new YuvImage(data, ImageFormat.NV21, w, h, null).compressToJpeg(new Rect(0, 0, w, h), 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_KEY_RESULT, result));
        finish();
        return 1;
    }

    @Override
    public void closePreviewUI() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
