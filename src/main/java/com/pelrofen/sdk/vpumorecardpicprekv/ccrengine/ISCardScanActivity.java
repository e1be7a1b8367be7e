/*
 * Runs the bank card scan screen on top of the base scanner. The recognizer is authorized on a
 * background thread. Each preview frame's border comes from ICCardUtil, and each frame is then
 * recognized into a CCREngine.ResultData. A parsed card ends the screen with RESULT_OK and the
 * result as an extra, while closing the preview ends it with RESULT_CANCELED. An authorization
 * failure is kept as text and shown in a label at the bottom.
 */
package com.pelrofen.sdk.vpumorecardpicprekv.ccrengine;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrofen.sdk.vpumorecardpicprekv.utils.ICCardUtil;

/**
 * 银行卡扫描：授权后逐帧检测边框、识别，成功时以 EXTRA_KEY_RESULT 返回 CCREngine.ResultData
 */
public class ISCardScanActivity extends ISBaseScanActivity {
    public static final String EXTRA_KEY_RESULT = "EXTRA_KEY_RESULT";

    /**
     * Written by the background init thread and by recognizeCard and read on the UI thread, so it
     * is volatile; it stays null unless authorization fails.
     */
    private volatile String refusal;
    private TextView status;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("EXTRA_KEY_BOOL_FLAG_SECURE", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        setCardType(TYPE_BANKCARD);
        final String appKey = getIntent().getStringExtra(EXTRA_KEY_APP_KEY);
        // Authorization runs off the main thread, and a non-zero code is turned into visible
        // refusal text.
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
                // The label only exists after the first updatePreviewUI, so a refusal that arrives
                // earlier is kept in the field and shown there.
                if (status != null) {
                    status.setText(refusal);
                }
            }
        });
    }

    @Override
    public void updatePreviewUI(RelativeLayout rootView, Camera camera) {
        // The label is created once and reused on later calls, each of which resets its text to
        // the current refusal.
        if (status == null) {
            status = new TextView(this);
            status.setTextColor(Color.WHITE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Raw pixels, not converted from dp.
            params.bottomMargin = 120;
            rootView.addView(status, params);
        }
        status.setText(refusal);
    }

    @Override
    public int[] detectBorder(byte[] data, int w, int h, int px, int py, int px2, int py2) {
        // Only the frame and its size are passed on; the four border coordinates are not used.
        return ICCardUtil.detectBorder(data, w, h);
    }

    @Override
    public int recognizeCard(byte[] data, int width, int height) {
        String json = ICCardUtil.recognizeCardYUV(data, width, height, getFilesDir().getPath());
        // The recognizer answers with the string "304" for an authorization refusal, and that
        // frame counts as not recognized.
        if ("304".equals(json)) {
            showRefusal(304);
            return 0;
        }
        CCREngine.ResultData result = TextUtils.isEmpty(json) ? null : CCREngine.ResultData.fromJson(json);
        if (result == null) {
            return 0;
        }
        // The result goes back to the caller under EXTRA_KEY_RESULT; 1 is returned only here, and
        // 0 for every frame that yields no card.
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
