/*
 * Runs a camera scan screen that reads an identity, bank or similar card from the back camera's
 * live preview and returns the recognizer's JSON to the caller. The camera hands over one preview
 * frame per one-shot callback, and a single background DetectThread handles it. That thread finds
 * the card's corners, checks they sit inside the on-screen frame, can run a quality/risk check,
 * and then runs recognition. Each frame that does not finish the scan re-arms the callback, so
 * only one frame is ever in flight. Settings come from intent extras and the "config" preferences.
 * Frames are ignored until the recognizer, started in an AsyncTask, reports success. A gallery
 * button offers a second path that recognizes a picked image file.
 */
package com.pelrofen.sdk.vpumorecardpicprekv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.YuvImage;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bytedance.applog.tracker.Tracker;
import com.google.gson.Gson;
import com.pelrofen.idcardscan.R;
import com.pelrofen.sdk.vpumorecardpicprekv.models.QualityInspectionBean;
import com.pelrofen.sdk.vpumorecardpicprekv.models.RecognizeResultData;
import com.pelrofen.sdk.vpumorecardpicprekv.utils.ICCardUtil;
import com.pelrofen.sdk.vpumorecardpicprekv.utils.IRecogStatusListener;
import com.pelrofen.sdk.vpumorecardpicprekv.utils.LogUtils;
import com.pelrofen.sdk.vpumorecardpicprekv.utils.SensorManagerHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Registered as the camera's one-shot preview callback, so onPreviewFrame fires once per
 * registration. Every path that is done with a frame must call resumePreviewCallback, or the
 * preview stops feeding frames.
 */
public class SdkPreviewAttackActivity extends Activity implements Camera.PreviewCallback {

    private static final String TAG = "SdkPreviewAttackActivity";
    /**
     * Key under which showResult puts the recognition JSON string in the RESULT_OK intent returned
     * to the caller.
     */
    public static final String EXTRA_KEY_APP_RESULT = "EXTRA_KEY_APP_RESULT";
    public static final String EXTRA_KEY_SHOW_FULL = "EXTRA_KEY_SHOW_FULL";
    public static final String EXTRA_KEY_ID_CARD_TYPE = "EXTRA_KEY_ID_CARD_TYPE";
    public static final String EXTRA_KEY_SHOW_VERTICAL = "EXTRA_KEY_SHOW_VERTICAL";
    public static final String EXTRA_KEY_SHOW_TIPS = "EXTRA_KEY_SHOW_TIPS";
    public static final String EXTRA_KEY_SHOW_CLOSE = "EXTRA_KEY_SHOW_CLOSE";
    public static final String EXTRA_KEY_SHOW_SCANLINE = "EXTRA_KEY_SHOW_SCANLINE";
    public static final String EXTRA_KEY_CHECK_DETECT_BORDER = "EXTRA_KEY_CHECK_DETECT_BORDER";
    /**
     * The five detect flags are read in initAttackConfig. An extra that is absent or false falls
     * back to the matching "config" preference, so either source can switch a check on.
     */
    public static final String EXTRA_INIT_BOOL_OPEN_DETECT = "EXTRA_INIT_BOOL_OPEN_DETECT";
    public static final String EXTRA_INIT_BOOL_OPEN_DETECT_LIGHT_SPOT = "EXTRA_INIT_BOOL_OPEN_DETECT_LIGHT_SPOT";
    public static final String EXTRA_INIT_BOOL_OPEN_DETECT_BLURRY = "EXTRA_INIT_BOOL_OPEN_DETECT_BLURRY";
    public static final String EXTRA_INIT_BOOL_OPEN_DETECT_INTEGRITY = "EXTRA_INIT_BOOL_OPEN_DETECT_INTEGRITY";
    public static final String EXTRA_INIT_BOOL_OPEN_DETECT_STYLE = "EXTRA_INIT_BOOL_OPEN_DETECT_STYLE";
    /**
     * Read in onCreate into both isMatchAttackCount and isMatchAttackOkCount. It sets how many
     * clean risk checks in a row isMatchAttack needs before it passes. Absent means 0, so the
     * first clean check passes.
     */
    public static final String EXTRA_KEY_MATCH_ATTACK_OK_COUNT = "EXTRA_KEY_MATCH_ATTACK_OK_COUNT";
    /**
     * Passed to ICCardUtil.initICCardRecognizer. A non-zero return from that call closes the
     * screen.
     */
    public static final String EXTRA_KEY_APP_KEY = "EXTRA_KEY_APP_KEY";
    public static final String EXTRA_KEY_CHECK_FOCUS = "EXTRA_KEY_CHECK_FOCUS";
    private RelativeLayout rootView;
    private ImageView ocr_scan_line;
    public SensorManagerHelper sensorHelper;//震动感应
    private TextView tips;
    private ToneGenerator tone;
    private ImageView img_show_id;
    /**
     * False on the first onResume, when the surface callbacks will start the preview themselves.
     * It is true on every later resume, when onResume must call surfaceCreated/surfaceChanged
     * itself and schedule focusing.
     */
    private boolean mNeedInitCameraInResume = false;//如果在onresume里面初始化相机

    /**
     * When true, onPreviewFrame skips frames until isFocus is set or the two-second focus timeout
     * forces it.
     */
    private boolean isCheckFocus = false;//主动刷新执行对焦
    /**
     * Written on the main thread by focusCallback, by autoFocus when it throws, and by the timeout
     * in onPreviewFrame.
     */
    private boolean isFocus = false;//是否对焦完成
    private boolean isFlight = false;//默认是关灯的
    private boolean mHasAddTips = false;
    /**
     * Created lazily by the first frame that passes the gating in onPreviewFrame. It is cleared in
     * onDestroy and when the thread dies from an exception, so the next eligible frame starts a
     * fresh one.
     */
    private DetectThread mDetectThread = null;
    private PreviewView mPreview = null;
    private Camera mCamera = null;
    /**
     * Set only in onPostExecute after the recognizer init returns 0. Until then frames are skipped
     * and the gallery button does nothing.
     */
    private boolean boolInitOk = false;
    private int defaultCameraId;
    private LoadingDialog mLoading;//加载弹出窗
    /**
     * Start of the 20-minute window checked in onPreviewFrame. It is set on the first processed
     * frame and restarted when the timeout popup's host resumes the preview.
     */
    long startPreviewTime = 0;//初始化定时器耗时
    /**
     * Taken in onCreate and only used to log total time in showResult.
     */
    private long startPreviewTime2 = 0;//初始化定时器耗时
    private long endPreviewTime = 0;//结束初始化定时器耗时
    /**
     * Non-zero only when the recognizer type is bank_card. showToast uses it as the flash-hint
     * timer and resets it each time the hint shows.
     */
    private long bankPreviewTime = 0;//此处为了银行卡计时的设置

    private boolean mShowClose = true;// 是否显示关闭按钮
    private boolean mShowTips = true;// 是否显示"将身份证放入扫描框中"提示语
    private boolean mShowScanLine = true;//是否显示扫描线
    private boolean isVertical = false;// 是否横向或者竖向
    private boolean isFullRecognition = true;// 是否全屏识别
    /**
     * Read from EXTRA_KEY_ID_CARD_TYPE. 1 asks for the portrait side, 2 for the emblem side, 0 for
     * either. It drives the guide image and the side check in checkResult.
     */
    private int selectIdCardType = 0;//是否选择了正反面

    private static int expandPix = 10;

    //主动变化对焦
    private static final int MSG_AUTO_FOCUS = 100;//定时器主动连续 调用对焦
    /**
     * Created as a field while the activity is built on the main thread, so autoFocus always runs
     * on the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUTO_FOCUS:
                    autoFocus();
                    break;
            }
        }
    };

    /**
     * 连续对焦
     */
    private void autoFocus() {
        // Null when the camera was released in onPause or failed to open. If the autoFocus call
        // throws, isFocus is forced true so focus gating in onPreviewFrame cannot block frames
        // forever.
        if (mCamera != null) {
            try {
                mCamera.autoFocus(focusCallback);
            } catch (Exception e) {
                e.printStackTrace();
                isFocus = true;
            }
        }
    }

    /**
     * 定时器不断发送对焦
     */
    public Camera.AutoFocusCallback focusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            LogUtils.log(TAG, "xxxonAutoFocus3() called with: success = [" + success + "], camera = [" + camera + "]");
            if (success) {//聚焦成功
                if (camera != null) {
                    isFocus = true;
                }

            } else {
                if (camera != null) {
                    isFocus = false;
                    mHandler.sendEmptyMessage(MSG_AUTO_FOCUS);//聚焦失败时立即重新对焦
                }
            }
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 2 * 1000);//两秒后再次对焦
        }
    };

    /**
     * Time the focus wait started. It is set on the first frame, and again whenever the two-second
     * focus timeout fires.
     */
    private long startonPreviewFrame = 0;//对焦计时起点
    /**
     * Focus timeout in milliseconds. Once it passes without focus, onPreviewFrame treats the
     * camera as focused anyway.
     */
    private long setOverPreviewFrame = 2 * 1000;//主动连续聚焦
    /**
     * Warm-up counter decremented on every frame. Frames are skipped while it is still >= 0 after
     * the decrement, so the first 10 frames are dropped and the 11th (counter -1) is the first
     * that can reach the detect thread.
     */
    private int setPreviewFrameCount = 10;//主动连续聚焦
    private boolean boolOpenDetect = false;//是否开启破解检测
    private boolean boolDetectOk = false;//破解结果是否成功
    private boolean light_spot = true;//是否analysis检测值
    private boolean blurry = true;
    private boolean style = true;
    private boolean integrity = true;
    /**
     * Time a bank-card scan may run without the torch before showToast suggests turning it on. The
     * same interval separates repeated hints.
     */
    public static long setBankOverTimeMillis = 5 * 1000;//银行卡延迟多久提示打开闪光灯
    private static String APP_KEY = "YOUR_APP_KEY";
    /**
     * After this long since startPreviewTime, onPreviewFrame shows a popup instead of queueing the
     * frame.
     */
    public static long setOverTimeMillis = 20 * 60 * 1000;//超过20分钟弹出提示

    /**
     * Tip text shared between threads. The detect thread, isMatch, checkResult and isMatchAttack
     * overwrite it; showTips copies whatever it holds at that moment into the tips view on the UI
     * thread.
     */
    public String commentTipsString = "请将卡片放置此区域，并对齐扫描框边缘";
    //默认断点匹配失败的次数
    private int isMatchAttackOkCount = 2;
    //默认断点匹配失败的次数
    private int isMatchAttackCount = 2;
    //是否使用通用版API识别
    private boolean useAPIRecognizeCard = false;
    //默认提示颜色
    public static int textColor = 0xFFFFFFFF;//默认颜色
    //默认提示字号
    public static int textSize = 14;//默认字号
    //是否开启角点检测
    private static boolean isDetectBorder = true;

    //震动的计时
    public long startNoShakeTime = 0;

    public boolean boolShare;

    /**
     * 将 addView 操作放到后面去做
     */
    private void addCustomViews() {
        LogUtils.log(TAG, "addCustomViews() called");
        RelativeLayout.LayoutParams relParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        LayoutInflater mInflater = getLayoutInflater();

        //加载界面
        View camera = mInflater.inflate(R.layout.vpumorecardpicprekv_camera, null);
        //加载手电筒
        final TextView flash_text = (TextView) camera.findViewById(R.id.tv_flash);
        flash_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                // isFlight tracks the torch state the UI shows. turnLightOn/turnLightOff return
                // quietly when mCamera is null, so the label can change even when the camera is
                // released.
                if (isFlight) {//关灯
                    flash_text.setText("轻点照亮");
                    Drawable topOn = getResources().getDrawable(R.drawable.baseline_flash_off_24);
                    topOn.setBounds(0, 0, topOn.getMinimumWidth(), topOn.getMinimumHeight());
                    flash_text.setCompoundDrawables(topOn, null, null, null);
                    turnLightOff(mCamera);
                    isFlight = false;
                } else {//开灯
                    flash_text.setText("轻点关闭");
                    Drawable topOn = getResources().getDrawable(R.drawable.baseline_flash_on_24);
                    topOn.setBounds(0, 0, topOn.getMinimumWidth(), topOn.getMinimumHeight());
                    flash_text.setCompoundDrawables(topOn, null, null, null);
                    turnLightOn(mCamera);
                    isFlight = true;
                }
            }
        });

        rootView.addView(camera, relParam);

        // Looked up on the activity only after the inflated layout was added under rootView;
        // before that findViewById would not find it.
        ImageView img_pick_photo = (ImageView) findViewById(R.id.img_pick_photo);
        img_pick_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                // Only one recognition at a time. working is set here and cleared at the end of
                // doRecogWork; request code 2 is handled as a gallery pick in onActivityResult.
                if (boolInitOk && !working) {//如果初始化完毕
                    working = true;
                    //打开相册
                    Activity activity = SdkPreviewAttackActivity.this;
                    LogUtils.log("GrallyAndPhotoUtils", "openGrally() called with: act = [" + activity + "]");
                    if (activity != null) {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        activity.startActivityForResult(intent, 2);
                    }
                }
            }
        });

    }

    /**
     * Adds the tip text, close/flash icons, scan line and ID-side guide once the overlay knows its
     * frame rectangle; called from OverlayView.onSizeChanged with the overlay size and frame.
     * mHasAddTips makes later size changes no-ops. Every early return below happens before any
     * view is added, so a failed asset decode leaves the flag false and the next size change tries
     * again.
     */
    private void addView(int w, int h, RectF
            mClipRect) {
        LogUtils.log(TAG, "addTipsView() called with: w = [" + w + "], h = [" + h + "], mClipRect = [" + mClipRect + "]");
        if (mHasAddTips) {
            return;
        }
        tips = new TextView(this);//仅适用短提示
        tips.setTextSize(textSize);
        tips.setTextColor(textColor);
        if (mShowTips) {
            tips.setText(commentTipsString);
        }
        ImageView closeImg = new ImageView(this);
        ImageView flightImg = new ImageView(this);
        RelativeLayout.LayoutParams relParam = null;
        RelativeLayout.LayoutParams closerelParam = null;
        RelativeLayout.LayoutParams flightrelParam = null;
        // Full-screen recognition, or landscape framing on API 11+, uses a tip rotated onto the
        // right edge. Otherwise the tip sits just below the frame and the close button goes
        // top-left.
        if (isFullRecognition
                || (!isVertical && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {//全屏遮罩的逻辑
            int screen_w = getResources().getDisplayMetrics().widthPixels;
            float density = getResources().getDisplayMetrics().density;//dpi的比例，密度越大，该值越大
            relParam = new RelativeLayout.LayoutParams(screen_w, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int rlMargin = (int) (20 * density);
            // The tip view is screen-wide, and the negative margin pushes its centre to 20dp from
            // the right edge. After the 90-degree rotation about that centre, the text reads as a
            // vertical line there. Example at 1080px wide, density 3: margin 60-540=-480, view
            // spans 480..1560, centre 1020, so the rotated text runs 60px (20dp) from the edge.
            relParam.rightMargin = rlMargin - screen_w / 2;
            //提示语因为是竖排，所以提示语顺时针旋转 90 度
            tips.setRotation(90);
            //提示文字居中显示
            tips.setGravity(Gravity.CENTER);
            relParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            relParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

            // The close and flash icons come from assets. If any of the three bitmaps fails to
            // decode, the method returns without adding anything, tips included.
            if (mShowClose) {
                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inSampleSize = 1;
                    Bitmap img = BitmapFactory.decodeStream(getAssets().open("cui_close.png"), null, opts);
                    if (img != null) {
                        closeImg.setImageBitmap(img);
                    } else {
                        return;
                    }

                    closerelParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    closerelParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    closerelParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    LogUtils.log(TAG, "density", density + "");
                    LogUtils.log(TAG, "width", screen_w + "");
                    closerelParam.rightMargin = (int) (20 * density);
                    closerelParam.bottomMargin = (int) (30 * density);

                    closeImg.setFocusableInTouchMode(false);
                    closeImg.setRotation(90);
                    closeImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Tracker.onClick(v);
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });

                    BitmapFactory.Options opts2 = new BitmapFactory.Options();
                    opts2.inSampleSize = 1;
                    // Both flash bitmaps are final so the click listener can swap between them;
                    // the off icon is shown first because the torch starts off.
                    final Bitmap flashOnImg = BitmapFactory.decodeStream(getAssets().open("cui_flash.png"), null, opts2);
                    final Bitmap flashOffImg = BitmapFactory.decodeStream(getAssets().open("cui_flash_close.png"), null, opts2);
                    if (flashOnImg != null) {
                        if (flashOffImg != null) {
                            flightImg.setImageBitmap(flashOffImg);
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                    flightrelParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    flightrelParam.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
                    flightrelParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    LogUtils.log(TAG, "density", density + "");
                    LogUtils.log(TAG, "width", screen_w + "");
                    flightrelParam.rightMargin = (int) (20 * density);
                    flightrelParam.topMargin = (int) (30 * density);

                    flightImg.setFocusableInTouchMode(false);
                    flightImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Tracker.onClick(v);
                            if (isFlight) {
                                flightImg.setImageBitmap(flashOffImg);
                                turnLightOff(mCamera);
                                isFlight = false;
                            } else {
                                flightImg.setImageBitmap(flashOnImg);
                                turnLightOn(mCamera);
                                isFlight = true;
                            }
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }


            }

        } else {//遮罩的逻辑
            // Margins equal to the frame's insets, with horizontal centring, keep the wrap-content
            // tip under the frame. The bottom margin is 40dp smaller than the inset below the
            // frame, so the tip's bottom edge sits 40dp under the frame's bottom.
            relParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            relParam.leftMargin = (int) mClipRect.left;
            relParam.topMargin = (int) mClipRect.top;
            relParam.rightMargin = (int) (w - mClipRect.right);
            relParam.bottomMargin = (int) (h - mClipRect.bottom - GrallyAndPhotoUtils.toPixels(this, 40f));
            relParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            relParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            tips.setTextSize(textSize);
            tips.setTextColor(textColor);
            tips.setGravity(Gravity.BOTTOM);
            if (mShowTips) {
                tips.setText(commentTipsString);
            }
            tips.setPadding(0, 15, 0, 15);
            // Only this branch rotates the flash icon; the full-screen branch leaves it unrotated.
            flightImg.setRotation(90);

            if (mShowClose) {
                try {
                    float density = getResources().getDisplayMetrics().density;
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inSampleSize = 1;
                    // Unlike the full-screen branch, a null close bitmap is not checked here; the
                    // image view is simply left empty.
                    closeImg.setImageBitmap(BitmapFactory.decodeStream(getAssets().open("cui_close.png"), null, opts));
                    closerelParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    closerelParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    closerelParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    closerelParam.leftMargin = (int) (20 * density);
                    closerelParam.topMargin = (int) (30 * density);
                    closeImg.setFocusableInTouchMode(false);
                    closeImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Tracker.onClick(v);
                            LogUtils.log(TAG, "closeImageViewonClick", "onClick");
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });

                    BitmapFactory.Options opts2 = new BitmapFactory.Options();
                    opts2.inSampleSize = 1;
                    final Bitmap flashOnImg = BitmapFactory.decodeStream(getAssets().open("cui_flash.png"), null, opts2);
                    final Bitmap flashOffImg = BitmapFactory.decodeStream(getAssets().open("cui_flash_close.png"), null, opts2);
                    if (flashOnImg == null) {
                        return;
                    }
                    if (flashOffImg == null) {
                        return;
                    }
                    flightImg.setImageBitmap(flashOffImg);
                    flightrelParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    flightrelParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    flightrelParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    flightrelParam.rightMargin = (int) (20 * density);
                    flightrelParam.topMargin = (int) (30 * density);

                    flightImg.setFocusableInTouchMode(false);
                    flightImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Tracker.onClick(v);
                            if (isFlight) {
                                flightImg.setImageBitmap(flashOffImg);
                                turnLightOff(mCamera);
                                isFlight = false;
                            } else {
                                flightImg.setImageBitmap(flashOnImg);
                                turnLightOn(mCamera);
                                isFlight = true;
                            }
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }

        // The tip is always added, even when mShowTips left its text empty, because showTips
        // writes into it later. The icons are added only if their layout params were built.
        rootView.addView(tips, relParam);
        if (mShowClose) {
            if (closerelParam != null) {
                rootView.addView(closeImg, closerelParam);
            }
            if (flightrelParam != null) {
                rootView.addView(flightImg, flightrelParam);
            }
        }
        // In framed mode a container exactly covering the frame holds the scan line and the
        // ID-side guide. Their MATCH_PARENT sizes then mean "the frame", not the screen.
        if (!isFullRecognition) {
            RelativeLayout linearLayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams clipParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            clipParam.leftMargin = (int) mClipRect.left;
            clipParam.topMargin = (int) mClipRect.top;
            clipParam.rightMargin = (int) (w - mClipRect.right);
            clipParam.bottomMargin = (int) (h - mClipRect.bottom);
            rootView.addView(linearLayout, clipParam);
            if (mShowScanLine) {
                //非全屏识别那一定加上一个扫描线
                ocr_scan_line = new ImageView(this);
                ocr_scan_line.setImageDrawable(this.getResources().getDrawable(R.drawable.scan1));
                ocr_scan_line.setScaleType(ImageView.ScaleType.FIT_XY);
                //扫描线的变换
                boolRestartAnimation(true, ocr_scan_line);
                // The scan line is 40dp tall. The animation moves it by 100% of this container's
                // height, so it sweeps the frame top to bottom.
                RelativeLayout.LayoutParams paramScan = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        GrallyAndPhotoUtils.toPixels(this, 40f));
                linearLayout.addView(ocr_scan_line, paramScan);
            }
            // changeFrontAndBack only shows the guide for side 1 or 2. With side 0 the image view
            // is added without a background.
            if (ICCardUtil.getRecognizerType() == ICCardUtil.RecognizerType.id_card) {//身份证的
                img_show_id = new ImageView(this);
                img_show_id.setScaleType(ImageView.ScaleType.FIT_XY);
                changeFrontAndBack(selectIdCardType);
                RelativeLayout.LayoutParams paramShowId = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                linearLayout.addView(img_show_id, paramShowId);
            }
        }

        mHasAddTips = true;
    }

    /**
     * True while a gallery image is being recognized. While set, the gallery button ignores taps
     * and showResult returns without finishing.
     */
    private boolean working = false;

    /**
     * 回调回来的全图路径，进行识别
     *
     * @param mPicPath
     */

    private void doRecogWork(String mPicPath) {
        LogUtils.log(TAG, "doRecogWork() called with: mTakePicPath = [" + mPicPath + "]");
        //开加载弹出窗
        showLoading();
        long start = System.currentTimeMillis();
        //按最长边不超过1024加载图片
        LogUtils.log("BitmapUtils", "loadBitmap() called with: pathName = [" + mPicPath + "], ww = [" + 1024f + "], hh = [" + 1024f + "]");
        long loadStart = System.currentTimeMillis();
        Bitmap mbitmap;
        try {
            BitmapFactory.Options boundsOpts = new BitmapFactory.Options();
            boundsOpts.inJustDecodeBounds = true;
            // Bounds-only decode: fills outWidth/outHeight without allocating pixels, so the
            // sample size can be picked before the real decode.
            BitmapFactory.decodeFile(mPicPath, boundsOpts);
            int originalWidth = boundsOpts.outWidth;
            int originalHeight = boundsOpts.outHeight;
            int be = 1;
            // The sample size is the long side divided by 1024, truncated. Example: 4032x3024
            // gives be=3, about 1344x1008. A square image matches neither branch and keeps be=1. A
            // side of 1024..2047 also gives 1, so the decode stays full size.
            if (originalWidth > originalHeight && originalWidth > 1024f) {
                be = (int) (originalWidth / 1024f);
            } else if (originalWidth < originalHeight && originalHeight > 1024f) {
                be = (int) (originalHeight / 1024f);
            }
            if (be <= 0) {
                be = 1;
            }
            LogUtils.log("BitmapUtils", "decodeFile", "originalWidth:" + originalWidth + ",originalHeight:" + originalHeight + ",be:" + be);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = false;
            // RGB_565 uses two bytes per pixel instead of four, halving memory for the decoded
            // photo.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inSampleSize = be;
            mbitmap = BitmapFactory.decodeFile(mPicPath, opts);
        } catch (Exception e) {
            e.printStackTrace();
            mbitmap = null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            mbitmap = null;
        }
        LogUtils.log("BitmapUtils", "loadBitmap 耗时 ", System.currentTimeMillis() - loadStart);
        // For this path the attack check comes only from the "config" preference, not from the
        // intent extras read in initAttackConfig.
        boolean boolCheckAttack = getSharedPreferences("config", MODE_PRIVATE).getBoolean("check_attack_detect", false);
        long timerRecognize = System.currentTimeMillis();
        ICCardUtil.recognizeCardBmp(mbitmap, getFilesDir().getAbsolutePath(), new IRecogStatusListener() {
            @Override
            public void onRecognizeError(final int code) {
                LogUtils.log(TAG, "onRecognizeError() called with: code = [" + code + "]");
                LogUtils.log(TAG, "耗时 ：onRecognizeError ", System.currentTimeMillis() - timerRecognize);
                // The listener may be called off the UI thread, so the toast is posted with
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SdkPreviewAttackActivity.this, ICCardUtil.commentMsgRecg(code), Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onRecognizeSuccess(String result) {
                LogUtils.log(TAG, "耗时 ：onRecognizeSuccess ", System.currentTimeMillis() - timerRecognize);
                LogUtils.log(TAG, "onRecognizeSuccess() called with: resultJson = [" + result + "]");
                // An empty result leaves the screen open. A non-empty one finishes the activity
                // without a result intent being set here.
                if (!TextUtils.isEmpty(result)) {
                    finish();
                }
            }
        }, boolCheckAttack);
        LogUtils.log(TAG, "耗时总 run ", System.currentTimeMillis() - start);
        // Runs as soon as recognizeCardBmp returns, whether or not the listener has been called by
        // then.
        dismissLoading();
        working = false;
    }

    /**
     * 初始化破解配置
     */
    private void initAttackConfig() {
        LogUtils.log(TAG, "initAttackConfig() called");
        boolOpenDetect = getIntent().getBooleanExtra(EXTRA_INIT_BOOL_OPEN_DETECT, false);//是否开启破解检测
        light_spot = getIntent().getBooleanExtra(EXTRA_INIT_BOOL_OPEN_DETECT_LIGHT_SPOT, false);
        blurry = getIntent().getBooleanExtra(EXTRA_INIT_BOOL_OPEN_DETECT_BLURRY, false);
        integrity = getIntent().getBooleanExtra(EXTRA_INIT_BOOL_OPEN_DETECT_INTEGRITY, false);
        style = getIntent().getBooleanExtra(EXTRA_INIT_BOOL_OPEN_DETECT_STYLE, false);
        SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
        if (!boolOpenDetect) {
            boolOpenDetect = config.getBoolean("check_attack_detect", false);
        }
        if (!light_spot) {
            light_spot = config.getBoolean("check_light_spot", false);
        }
        if (!blurry) {
            blurry = config.getBoolean("check_blurry", false);
        }
        if (!integrity) {
            integrity = config.getBoolean("check_integrity", false);
        }
        if (!style) {
            style = config.getBoolean("check_style", false);
        }
    }

    /**
     * Registers a shake listener. It keeps boolShare true while the device is shaking, and records
     * in startNoShakeTime when shaking stopped.
     */
    private void initSensorManagerHelper() {
        LogUtils.log(TAG, "initSensorManagerHelper() called");
        //初始化震动事件

        sensorHelper = new SensorManagerHelper(this);
        //震动的监听事件
        sensorHelper.setOnShakeListener(new SensorManagerHelper.OnShakeListener() {
            @Override
            public void onShake() {
                boolShare = true;
                LogUtils.log(TAG, "SensorManagerHelper", "在抖动");
            }

            @Override
            public void onNoShake() {
                startNoShakeTime = System.currentTimeMillis();
                LogUtils.log(TAG, "SensorManagerHelper");
                boolShare = false;
            }
        });
    }

    /**
     * Child 0 is the camera SurfaceView, child 1 a size read-out, child 2 the overlay. Surface
     * callbacks apply the preview size chosen in onMeasure and start or stop the preview of
     * whatever camera is assigned to the camera field.
     */
    public class PreviewView extends ViewGroup implements SurfaceHolder.Callback {

        public SurfaceView surfaceView = null;
        public SurfaceHolder surfaceHolder = null;
        public Camera.Size previewSize = null;
        public List<Camera.Size> supportedPreviewSizes = null;
        public Camera camera = null;
        public OverlayView overlay = null;
        public TextView infoText = null;

        public PreviewView(Context context) {
            super(context);

            surfaceView = new SurfaceView(context);
            addView(surfaceView);

            infoText = new TextView(context);
            addView(infoText);

            overlay = new OverlayView(context);
            addView(overlay);

            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
        }

        @Override
        public void onLayout(boolean changed, int l, int t, int r, int b) {
            if (changed && getChildCount() > 0) {
                final View child = getChildAt(0);

                final int width = r - l;
                final int height = b - t;

                int previewWidth = width;
                int previewHeight = height;

                // previewWidth and previewHeight equal the view size, so the two products are
                // equal, this test is never true, and the else branch lays the surface and overlay
                // over the whole view. Using the real preview size here would letterbox them
                // instead.
                if (width * previewHeight > height * previewWidth) { // 以view高度为基准
                    final int scaledWidth = previewWidth * height / previewHeight;
                    child.layout((width - scaledWidth) / 2, 0, (width + scaledWidth) / 2, height);
                    overlay.layout((width - scaledWidth) / 2, 0, (width + scaledWidth) / 2, height);
                } else { // 以view宽度为基准
                    final int scaledHeight = previewHeight * width / previewWidth;
                    child.layout(0, (height - scaledHeight) / 2, width, (height + scaledHeight) / 2);
                    overlay.layout(0, (height - scaledHeight) / 2, width, (height + scaledHeight) / 2);
                }

                // The read-out text gets the bounds passed to onLayout.
                getChildAt(1).layout(l, t, r, b);
            }
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes whatever size the parent offers. Once onResume supplies the supported sizes
            // and calls requestLayout, this also picks previewSize.
            final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            setMeasuredDimension(width, height);

            if (supportedPreviewSizes != null) {
                previewSize = getOptimalPreviewSize(supportedPreviewSizes, width, height);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();

                parameters.setRotation(90);

                parameters.setPreviewSize(previewSize.width, previewSize.height);
                parameters.setPreviewFormat(ImageFormat.NV21);

                requestLayout();

                infoText.setText("preview：" + previewSize.width + "," + previewSize.height);

                List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();//找最接近400万像素的
                // Picks the supported picture size whose pixel count is closest to 4,000,000.
                // Example: 2592x1944 is off by 1,038,848 and 2048x1536 by 854,272, so 2048x1536
                // wins. With equal distances the earlier size stays, because the test is strict.
                int delta = Integer.MAX_VALUE;
                Camera.Size bestSize = null;
                for (int i = 0; i < supportedPictureSizes.size(); ++i) {
                    int size = supportedPictureSizes.get(i).width * supportedPictureSizes.get(i).height;
                    if (Math.abs(size - 4000000) < delta) {
                        delta = Math.abs(size - 4000000);
                        bestSize = supportedPictureSizes.get(i);
                    }
                }
                if (bestSize != null) {
                    parameters.setPictureSize(bestSize.width, bestSize.height);
                }
                camera.setParameters(parameters);
                camera.startPreview();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                if (camera != null) {
                    camera.setPreviewDisplay(holder);
                }
            } catch (IOException e) {
                com.pelrofen.sdk.vpumorecardpicprekv.utils.LogUtils.log("Preview", "IOException caused by setPreviewDisplay()", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (camera != null) {
                camera.stopPreview();
            }
        }

        /**
         * Ratios are taken long side over short side, so orientation does not matter. Sizes with
         * at least a third of the view's pixels compete on ratio distance; ties go to the larger
         * size. Example: view 1080x2160 (ratio 2.0, limit 777,600 pixels): 1920x1080 and 1280x720
         * both differ by 0.222, 1920x1080 is larger and wins; 640x480 is too small.
         */
        public Camera.Size getOptimalPreviewSize(List<Camera.Size> sizeList, int width, int height) {
            Log.d("Preview", "getOptimalPreviewSize() called with: sizeList = [" + sizeList + "], width = [" + width + "], height = [" + height + "], targetHeight = [0]");
            float radio;
            int rate = 3;
            if (width > height) {
                radio = ((float) width / height);
            } else {
                radio = ((float) height / width);
            }
            long resolution = width * height;
            Log.d("Preview", "view width: " + width + ", height: " + height + ", radio:" + radio + ", resolution:" + resolution);
            // Try to find an size match aspect ratio and size
            Camera.Size optimalSize = null;
            float minDiffRatio = 0;
            long maxResolution = 0;
            Camera.Size maxResolutionSize = null;
            for (Camera.Size size : sizeList) {
                float ratio;
                if (size.width > size.height) {
                    ratio = ((float) size.width / size.height);
                } else {
                    ratio = ((float) size.height / size.width);
                }
                long r = size.width * size.height;
                Log.d("Preview", "preview width:" + size.width + ", height:" + size.height
                        + ", ratio:" + ratio + ", resolution:" + r);
                if (r >= resolution / rate) {
                    float d = Math.abs(radio - ratio);
                    Log.d("Preview", "distortion rate: " + d);
                    // The continue skips the largest-size tracking for the size just chosen. That
                    // only matters when nothing qualifies, and then every size went through the
                    // tracking, so the fallback is still the largest.
                    if (optimalSize == null || d < minDiffRatio) {
                        optimalSize = size;
                        minDiffRatio = d;
                        continue;
                    } else if (d == minDiffRatio) {
                        if (r > (optimalSize.width * optimalSize.height))
                            optimalSize = size;
                    }
                }
                // Cannot find the one match the aspect ratio, ignore the requirement
                if (maxResolutionSize == null || r > maxResolution) {
                    maxResolutionSize = size;
                    maxResolution = r;
                }
            }
            if (optimalSize == null) {
                Log.d("Preview", "Don't find compatible, use max.");
                optimalSize = maxResolutionSize;
            }
            Log.d("Preview", "selected preview size, width: " + optimalSize.width + ", height: " + optimalSize.height);
            return optimalSize;
        }

    }

    /**
     * In full-screen mode it outlines the detected card from corners. Otherwise it dims everything
     * outside clipRect and draws corner brackets on it. matched turns the colour from normalColor
     * to matchedColor.
     */
    public class OverlayView extends View {

        public Path clipPath = new Path();
        public RectF clipRect = new RectF();

        /**
         * Eight values x0,y0..x3,y3 written by the detect thread after its axis swap, or null when
         * no card is found. The thread calls postInvalidate after each write.
         */
        public int[] corners = null;
        public float strokeWidth = 0;
        public float cornerLength = 80;
        public Paint paint = null;

        public boolean matched = false;
        public int normalColor = 0xFF01D2FF;
        public int matchedColor = 0xFF2A7DF3;

        public OverlayView(Context context) {
            super(context);
            paint = new Paint();
            paint.setColor(0xffff0000);
            strokeWidth = 4 * getResources().getDisplayMetrics().density;

            // A software layer lets the DIFFERENCE clip in onDraw work whatever the hardware
            // renderer supports.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        public void onDraw(Canvas canvas) {
            if (matched) {
                paint.setColor(matchedColor);
            } else {
                paint.setColor(normalColor);
            }
            if (isFullRecognition) {//全屏的逻辑
                if (corners != null) {
                    paint.setStrokeWidth(3);
                    // 左上角 -> 右上角
                    canvas.drawLine(corners[0], corners[1], corners[2], corners[3], paint);
                    // 右上角 -> 右下角
                    canvas.drawLine(corners[2], corners[3], corners[4], corners[5], paint);
                    // 右下角 -> 左下角
                    canvas.drawLine(corners[4], corners[5], corners[6], corners[7], paint);
                    // 左下角 -> 左上角
                    canvas.drawLine(corners[6], corners[7], corners[0], corners[1], paint);
                }
            } else {
                canvas.save();
                // DIFFERENCE keeps everything outside clipPath, so the translucent black dims only
                // the area around the scan frame.
                canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
                canvas.drawColor(0xAA000000);
                canvas.drawRoundRect(clipRect, 0, 0, paint);
                canvas.restore();

                float len = cornerLength;
                float w = strokeWidth;

                // Each bracket is two strokes of length len. The strokes are offset by half the
                // stroke width because a stroke is centred on its line, so this keeps the
                // bracket's outer edge on the frame edge.
                paint.setStrokeWidth(w);
                // 左上角
                canvas.drawLine(clipRect.left, clipRect.top + w / 2, clipRect.left + len + w / 2, clipRect.top + w / 2, paint);
                canvas.drawLine(clipRect.left + w / 2, clipRect.top + w / 2, clipRect.left + w / 2, clipRect.top + len + w / 2, paint);
                // 右上角
                canvas.drawLine(clipRect.right - len - w / 2, clipRect.top + w / 2, clipRect.right, clipRect.top + w / 2, paint);
                canvas.drawLine(clipRect.right - w / 2, clipRect.top + w / 2, clipRect.right - w / 2, clipRect.top + len + w / 2, paint);
                // 右下角
                canvas.drawLine(clipRect.right - len - w / 2, clipRect.bottom - w / 2, clipRect.right, clipRect.bottom - w / 2, paint);
                canvas.drawLine(clipRect.right - w / 2, clipRect.bottom - len - w / 2, clipRect.right - w / 2, clipRect.bottom - w / 2, paint);
                // 左下角
                canvas.drawLine(clipRect.left, clipRect.bottom - w / 2, clipRect.left + len + w / 2, clipRect.bottom - w / 2, paint);
                canvas.drawLine(clipRect.left + w / 2, clipRect.bottom - len - w / 2, clipRect.left + w / 2, clipRect.bottom - w / 2, paint);
            }
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            final int viewWidth = getWidth();
            final float viewHeight = getHeight();

            final float bgRate = 0.05f;

            //扫描框允许的最大高度
            float maxHeight = viewHeight - viewHeight * bgRate * 2;
            float bottom;
            float right;
            float top;
            float left;
            if (isVertical) {
                //竖向：宽度两侧各留 bgRate，高宽比 0.618
                left = bgRate * viewWidth;
                right = viewWidth - left;
                top = (viewHeight - (right - left) * 0.618f) / 2;
                bottom = viewHeight - top;
                if (bottom - top > maxHeight) {
                    top = (viewHeight - maxHeight) / 2;
                    bottom = viewHeight - top;
                    float frameWidth = (bottom - top) / 0.618f;
                    left = (viewWidth - frameWidth) / 2;
                    right = viewWidth - left;
                }
            } else {
                //横向：宽度两侧各留 0.125，宽高比 0.618
                left = 0.125f * viewWidth;
                right = viewWidth - left;
                top = (viewHeight - (right - left) / 0.618f) / 2;
                bottom = viewHeight - top;
                if (bottom - top > maxHeight) {
                    top = (viewHeight - maxHeight) / 2;
                    bottom = viewHeight - top;
                    float frameWidth = (bottom - top) * 0.618f;
                    left = (viewWidth - frameWidth) / 2;
                    right = viewWidth - left;
                }
            }

            int l = 0;
            int t = 0;
            // l and t start at 0, so this shift changes nothing unless left or top came out
            // negative.
            if (Math.abs(l) > left) {
                l = (int) left;
            }
            if (Math.abs(t) > top) {
                t = (int) top;
            }

            left = left + l;
            right = right + l;
            top = top + t;
            bottom = bottom + t;

            com.pelrofen.sdk.vpumorecardpicprekv.utils.LogUtils.log(TAG, "clip range, left: " + left + ", top: " + top + ", right: " + right + ", bottom: " + bottom);

            RectF rect = new RectF(left, top, right, bottom);

            clipPath.reset();
            clipRect.set(rect);
            clipPath.addRoundRect(clipRect, 0, 0, Path.Direction.CW);

            // View has no addView, so this calls the activity's addView(int, int, RectF). That
            // method adds its views only once.
            addView(w, h, clipRect);//加载提示语，一些关键的动画点在这里
        }
    }
    //角点距预览边缘的最小距离
    private final static int maxPoint = 60;
    /**
     * The single consumer of preview frames. It blocks on frameQueue and processes one frame at a
     * time. It ends when it finishes the activity, when an exception escapes, or when it reads the
     * one-byte stop frame queued by onDestroy.
     */
    public class DetectThread extends Thread {
        //count of successful match
        public int matchStreak = 0;

        /**
         * Capacity 1, so only the newest frame is kept. enqueueFrame drops an unread one before
         * adding.
         */
        public ArrayBlockingQueue<byte[]> frameQueue;
        public int previewWidth;
        public int previewHeight;
        /**
         * checkResult rejects a result of the wrong card type only while this is above zero. After
         * five rejections per thread, type mismatches fall through to the field count.
         */
        public int errorCount = 5;

        public DetectThread() {
            frameQueue = new ArrayBlockingQueue<byte[]>(1);
        }

        /**
         * Called from onPreviewFrame and onDestroy on the main thread. Clearing before add keeps
         * the add from failing on a full queue. The width and height stored here are read by the
         * detect thread with the next frame.
         */
        public final void enqueueFrame(byte[] frame, int width, int height) {
            if (frameQueue.size() == 1) {
                frameQueue.clear();
            }
            previewWidth = width;
            previewHeight = height;
            frameQueue.add(frame);
        }

        public static final int UNUSED_FLAG = 0x00;

        /**
         * Runs on the detect thread. It beeps, returns the JSON with RESULT_OK and finishes. It
         * does nothing while a gallery recognition has set working. The tone is created lazily,
         * shared with useAPIRecognizeCard and released in onDestroy.
         */
        public final void showResult(String result) {
            com.pelrofen.sdk.vpumorecardpicprekv.utils.LogUtils.log(TAG, "showResult() called with: result = [" + result + "]", working);
            com.pelrofen.sdk.vpumorecardpicprekv.utils.LogUtils.log(TAG, "耗时总 ", System.currentTimeMillis() - startPreviewTime2);
            if (working)
                return;
            if (tone == null) {
                tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            }
            tone.startTone(ToneGenerator.TONE_PROP_BEEP);

            Intent intent = new Intent();
            intent.putExtra(EXTRA_KEY_APP_RESULT, result);
            setResult(RESULT_OK, intent);

            finish();
        }

        @Override
        public void run() {
            try {
                // Preview frames are landscape while the screen is portrait, so the frame's width
                // and height are swapped to match the view. previewSize is read once, when the
                // thread starts.
                int rotatedWidth = mPreview.previewSize.height;
                int rotatedHeight = mPreview.previewSize.width;

                RectF viewCrop = mPreview.overlay.clipRect;
                com.pelrofen.sdk.vpumorecardpicprekv.utils.LogUtils.log(TAG, "clip in view range: " + viewCrop.toShortString());

                // Maps the overlay frame into rotated preview pixels. Example: preview 1920x1080,
                // view 1080x2160: x scale 1080/1080=1, y scale 1920/2160=0.889, so the frame
                // 135..945 by 424.7..1735.3 becomes 135..945 by 377.5..1542.5.
                float zoomInRate = rotatedWidth / (float) mPreview.getWidth();
                float zoomOutRate = rotatedHeight / (float) mPreview.getHeight();
                com.pelrofen.sdk.vpumorecardpicprekv.utils.LogUtils.log(TAG, "preview relative view scale: [" + zoomInRate + ", " + zoomOutRate + "]");

                float left = viewCrop.left * zoomInRate;
                float right = viewCrop.right * zoomInRate;
                float top = viewCrop.top * zoomOutRate;
                float bottom = viewCrop.bottom * zoomOutRate;
                com.pelrofen.sdk.vpumorecardpicprekv.utils.LogUtils.log(TAG, "clip in preview range: [" + left + ", " + top + ", " + right + ", " + bottom + "]");

                // Each corner may be up to 300 preview pixels from its frame corner. When the view
                // and preview ratios differ, half the mismatch is added on the affected axis.
                // Example above: view ratio 1.618 > preview 1.438, so sizeW = 300 + (810 -
                // 1165/1.618)/2 = 345, sizeH stays 300.
                final float sizeWWW = 300;
                final float sizeHHH = 300;
                float cutWithVertical = (float) (bottom - top) / (float) (right - left);//预览中裁剪区域的高宽比
                float viewWidthHeightRadio = viewCrop.height() / viewCrop.width();//扫描框的高宽比
                float sizeW, sizeH;
                sizeW = sizeWWW;
                sizeH = sizeHHH;
                if (viewWidthHeightRadio > cutWithVertical) {//算出实体身份证的回旋范围
                    sizeW += (right - left - (bottom - top) / viewWidthHeightRadio) / 2;//竖排的
                } else {
                    sizeH += (bottom - top - (right - left) * viewWidthHeightRadio) / 2;//横排的
                }
                com.pelrofen.sdk.vpumorecardpicprekv.utils.LogUtils.log(TAG, "clip in view ratio: " + viewWidthHeightRadio + ", preview ratio: " + cutWithVertical + "\ncard valid recognize range: [" + sizeW + ", " + sizeH + "]");

                boolean match;
                byte[] frame;
                //长度为1的数据是结束信号
                while ((frame = frameQueue.take()).length != 1) {
                    int[] qua;

                    // The tip is reset to the default every frame; later steps replace it when
                    // they reject the frame.
                    commentTipsString = getString(R.string.comment_tips_string);
                    //获取角点
                    long timerNow = System.currentTimeMillis();
                    // With border detection off the array stays all zeros. The else branch below
                    // still rotates it, and isMatch then accepts it.
                    qua = new int[8];
                    if (isDetectBorder) {//是否选择检测边缘
                        qua = ICCardUtil.detectBorder(frame, previewWidth, previewHeight);
                    }
                    LogUtils.log(TAG, "耗时 detectBorder ", System.currentTimeMillis() - timerNow);
                    com.pelrofen.sdk.vpumorecardpicprekv.utils.LogUtils.log(TAG, "object in preview coordinate: " + Arrays.toString(qua));
                    //如果没有角点
                    if (isDetectBorder && qua == null) {//边缘检测并且角点是空
                        mPreview.overlay.corners = null;
                        mPreview.overlay.matched = false;
                        mPreview.overlay.postInvalidate();
                        commentTipsString = getString(R.string.comment_tips_string_inside);
                        showTips();
                    } else {
                        // Quarter turn from landscape sensor coordinates to portrait: (x, y)
                        // becomes (previewHeight - y, x). Example with previewHeight 1080: (400,
                        // 300) becomes (780, 400). After this, even indexes are portrait x and odd
                        // indexes portrait y.
                        int temp;
                        for (int qq = 0; qq < 4; qq++) {
                            temp = previewHeight - qua[2 * qq + 1];
                            qua[2 * qq + 1] = qua[2 * qq];
                            qua[2 * qq] = temp;
                        }
                        //四个角点的矩形位置是否匹配
                        match = isMatch(left, top, right, bottom, sizeW, sizeH, qua);
                        mPreview.overlay.corners = qua;
                        mPreview.overlay.matched = match;
                        mPreview.overlay.postInvalidate();

                        com.pelrofen.sdk.vpumorecardpicprekv.utils.LogUtils.log(TAG, "match isCheckFocus isFocus ", match, isCheckFocus, isFocus);
                        if (match) {
                            if (startPreviewTime == 0) {
                                startPreviewTime = System.currentTimeMillis();
                            }
                            // With risk detection on, recognition runs only on frames that
                            // isMatchAttack passes; the tip is refreshed either way.
                            if (boolOpenDetect) {
                                long detectTimer = System.currentTimeMillis();
                                String detect_risk = ICCardUtil.detectYuvImageAndAttackStr(SdkPreviewAttackActivity.this, frame, previewWidth, previewHeight);
                                LogUtils.log(TAG, "耗时 detectYuvImageAndAttackStr  ", System.currentTimeMillis() - detectTimer);
                                boolDetectOk = isMatchAttack(detect_risk);
                                showTips();
                                if (boolDetectOk) {
                                    if (useAPIRecognizeCard) {//通用版API识别
                                        useAPIRecognizeCard(frame, previewWidth, previewHeight);
                                        // Returning ends the thread without re-arming the
                                        // callback; useAPIRecognizeCard has already finished the
                                        // activity.
                                        return;
                                    }
                                    timerNow = System.currentTimeMillis();
                                    String result = ICCardUtil.recognizeCardYUV(frame, previewWidth, previewHeight, getFilesDir().getAbsolutePath());
                                    LogUtils.log(TAG, "耗时 recognizeCardYUV  ", System.currentTimeMillis() - timerNow);
                                    if (checkResult(result)) {
                                        showLoading();//开加载弹出窗
                                        // Preview stops before the result is returned. The return
                                        // skips resumePreviewCallback, so no more frames are
                                        // delivered.
                                        mCamera.stopPreview();
                                        showResult(result);
                                        return;
                                    } else {
                                        showTips();//提示语怎么设置，关系到用户体验
                                        showToast();
                                    }
                                }

                            } else {
                                if (useAPIRecognizeCard) {
                                    useAPIRecognizeCard(frame, previewWidth, previewHeight);
                                    return;
                                }
                                timerNow = System.currentTimeMillis();
                                String result = ICCardUtil.recognizeCardYUV(frame, previewWidth, previewHeight, getFilesDir().getAbsolutePath());
                                LogUtils.log(TAG, "耗时 recognizeCardYUV ", System.currentTimeMillis() - timerNow);
                                if (checkResult(result)) {
                                    showLoading();//开加载弹出窗
                                    mCamera.stopPreview();
                                    showResult(result);
                                    return;
                                } else {
                                    showTips();//提示语怎么设置，关系到用户体验
                                    showToast();
                                }
                            }
                        }
                    }
                    // Re-arming only after the frame is fully processed is what limits the camera
                    // to one frame in flight. onPreviewFrame itself does not re-arm when it queues
                    // a frame.
                    resumePreviewCallback();//再一次开启预览
                }

            } catch (Exception e) {
                com.pelrofen.sdk.vpumorecardpicprekv.utils.LogUtils.log(TAG, e);
                e.printStackTrace();
                // After an exception the thread exits; mDetectThread is reset, so the next frame
                // the re-armed callback delivers starts a new detect thread.
                mDetectThread = null;
                resumePreviewCallback();
            }
        }
        //区间范围，是不是在扫描范围里

        public final boolean isMatch(float left, float top, float right, float bottom, float sizeW, float sizeH,
                                     int[] qua) {
            com.pelrofen.sdk.vpumorecardpicprekv.utils.LogUtils.log(TAG, previewWidth, previewHeight, "isMatch() called with: left = [" + left + "], top = [" + top + "], right = [" + right + "], bottom = [" + bottom + "], wDif = [" + sizeW + "], hDif = [" + sizeH + "], qua = [" + Arrays.toString(qua) + "]");
            //角点在边缘坐标的过滤，1,3,5,7是横坐标，2,4,6,8是纵坐标
            // Without border detection there are no corners to filter.
            for (int qq = 0; isDetectBorder && qq < qua.length; qq++) {
                int temp;
                //是横坐标的如果 超出预览宽度左侧或者右侧，被认为是失败的
                if (qq % 2 == 0) {
                    temp = previewHeight;
                } else {
                    //是纵坐标的太接近预览边缘都被认为是失败的
                    temp = previewWidth;
                }
                if (qua[qq] < maxPoint || qua[qq] + maxPoint > temp) {
                    com.pelrofen.sdk.vpumorecardpicprekv.utils.LogUtils.log(TAG, "过滤太贴边的数据", qq, qua[qq]);
                    return false;
                }
            }
            int num = 0;
            // Rotated point 3 is compared with the frame's top-left, 0 with top-right, 1 with
            // bottom-right and 2 with bottom-left. Example: left 135 against x 150 differs by 15 <
            // 345, top 377.5 against y 400 by 22.5 < 300, so that corner counts.
            if (isDetectBorder && !isFullRecognition) {//数一下每个角点是不是在扫描范围内
                if (Math.abs(left - qua[6]) < sizeW && Math.abs(top - qua[7]) < sizeH) {
                    num++;
                }
                if (Math.abs(right - qua[0]) < sizeW && Math.abs(top - qua[1]) < sizeH) {
                    num++;
                }
                if (Math.abs(right - qua[2]) < sizeW && Math.abs(bottom - qua[3]) < sizeH) {
                    num++;
                }
                if (Math.abs(left - qua[4]) < sizeW && Math.abs(bottom - qua[5]) < sizeH) {
                    num++;
                }
                //四个都在扫描范围
                LogUtils.log(TAG, "isMatch: num", num);
                if (num >= 4) {
                    LogUtils.log(TAG, "continue_match_time", matchStreak);
                    commentTipsString = getString(R.string.comment_tips_string);
                    // The streak can only be 0 or more before the increment, so this always
                    // returns true. A larger threshold would need that many matching frames in a
                    // row, since any miss zeroes the streak.
                    if (++matchStreak >= 1) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    commentTipsString = getString(R.string.comment_tips_string_inside);
                    matchStreak = 0;
                    return false;
                }
            }

            // In full-screen recognition only the edge filter above decides the match; with border
            // detection off every frame matches.
            return true;

        }

        //判断识别的结果
        public final boolean checkResult(String jsonstr) {
            LogUtils.log(TAG, "checkResult() called with: result = [" + jsonstr + "]");
            boolean resultFre = false;
            try {
                if (TextUtils.isEmpty(jsonstr)) return false;
                //把它变成对象。
                RecognizeResultData items = new Gson().fromJson(jsonstr, RecognizeResultData.class);
                List<RecognizeResultData.ItemListBean> list = items.getItem_list();
                String type = items.getType();
                LogUtils.log(TAG, "checkRresult: list.size() type ", ICCardUtil.getRecognizerType().toString(), list.size(), type);
                //识别类型不符时提示放入正确的证件
                if (errorCount > 0 && !ICCardUtil.getRecognizerType().toString().equals(type)) {
                    errorCount--;
                    commentTipsString = "请放入正确的证件";
                    return false;
                }
                int count = 0;
                int total = list.size();
                int noHeadFooters = 1;
                int headFooters = 0;
                for (int i = 0; i < list.size(); i++) {
                    String value = list.get(i).getValue();
                    String key = list.get(i).getKey();
                    if (!TextUtils.isEmpty(value)) {//只要不为空即为可用字段
                        if (ICCardUtil.getRecognizerType() == ICCardUtil.RecognizerType.id_card) {
                            // Either back-side key with a value marks the result as the emblem
                            // side: noHeadFooters drops to 0 and headFooters counts how many of
                            // the two were found.
                            if ("issue_authority".equals(key)) {//身份证的反面
                                headFooters++;
                                noHeadFooters = 0;
                            }
                            if ("validate_date".equals(key)) {//身份证的反面
                                headFooters++;
                                noHeadFooters = 0;
                            }
                        }
                        count++;
                    }
                }
                if (ICCardUtil.getRecognizerType() == ICCardUtil.RecognizerType.id_card) {
                    // Side 2 (emblem) rejects results without back-side keys, and side 1
                    // (portrait) rejects results with them. Side 0 accepts either.
                    if (noHeadFooters != 0 && selectIdCardType == 2) {
                        commentTipsString = getString(R.string.comment_tips_string_bank);
                        return false;
                    } else if (noHeadFooters == 0 && selectIdCardType == 1) {
                        commentTipsString = getString(R.string.comment_tips_string_front);
                        return false;
                    }
                    // Both back-side fields filled accepts at once. Otherwise the two back-side
                    // keys are taken out of the total before the ratio test.
                    if (headFooters == 2) {
                        return true;
                    } else {
                        total = total - 2;//减去掉正反面字段的字段值
                    }
                }
                double correctRate = 0.5;
                if (ICCardUtil.getRecognizerType() == ICCardUtil.RecognizerType.hk_mocao_taiwan_passport) {
                    correctRate = 0.35;
                }
                // The ratio must be strictly above 0.5, or 0.35 for hk_mocao_taiwan_passport.
                // Example: ID card with 8 items, 3 filled: 3/(8-2)=0.5, rejected; 4 filled gives
                // 0.67, accepted. In double arithmetic a total of 0 gives Infinity (accepted) when
                // count > 0, and NaN (rejected) when count is 0.
                double x = 1.0 * count / total;
                LogUtils.log(TAG, "checkRresult: worthyCount  correctRate", count, x);
                if (x > correctRate) {
                    resultFre = true;
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            return resultFre;
        }

    }

    //切换正反面的提示图
    public void changeFrontAndBack(int selectIdCardStatus) {
        LogUtils.log(TAG, "changeFrontAndBack() called with: selectIdCardStatus = [" + selectIdCardStatus + "]");
        if (selectIdCardStatus == 1) {//人像
            img_show_id.setVisibility(View.VISIBLE);
            if (isVertical) {
                img_show_id.setBackground(getResources().getDrawable(R.drawable.is_camera_headv));
            } else {
                img_show_id.setBackground(getResources().getDrawable(R.drawable.is_camera_head));
            }
        } else if (selectIdCardStatus == 2) {//国徽
            img_show_id.setVisibility(View.VISIBLE);
            if (isVertical) {
                img_show_id.setBackground(getResources().getDrawable(R.drawable.is_camera_emblemv));
            } else {
                img_show_id.setBackground(getResources().getDrawable(R.drawable.is_camera_emblem));
            }
        }
    }

    //扫描线动画
    public TranslateAnimation mTranslateAnimation = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.log(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        super.onCreate(savedInstanceState);
        startPreviewTime2 = System.currentTimeMillis();//保存开始识别的时间
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//强制为竖屏
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕唤醒不变暗
        //requestWindowFeature方法必须在setContentView()方法之前调用,否则会出错
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);  // 不显示程序的标题栏
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);//隐藏navigation导航栏和statusbar状态栏
        }
        if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//透明状态栏和导航栏
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        mPreview = new PreviewView(this);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout rootView = new RelativeLayout(this);
        rootView.setBackgroundColor(0xAA666666);
        rootView.addView(mPreview, param);
        setContentView(rootView);
        this.rootView = rootView;
        addCustomViews();

        //银行卡计时的开始
        if (ICCardUtil.getRecognizerType() == ICCardUtil.RecognizerType.bank_card) {
            bankPreviewTime = System.currentTimeMillis();
        }
        // Find the total number of cameras available
        int numberOfCameras = Camera.getNumberOfCameras();
        // Find the ID of the back-facing ("default") camera
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            LogUtils.log(TAG, "Camera index", i + "");
            try {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    LogUtils.log(TAG, "Camera defaultCameraId", i + "");
                    defaultCameraId = i;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // 对焦
        this.mPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (mCamera != null) {
                    mCamera.autoFocus(focusCallback);
                }
                return false;
            }
        });

        Intent intentAttack = getIntent();

        // extract parameters from intent
        isFullRecognition = intentAttack.getBooleanExtra(EXTRA_KEY_SHOW_FULL, false);// 是否全屏识别
        isVertical = intentAttack.getBooleanExtra(EXTRA_KEY_SHOW_VERTICAL, false);// 是否横向或者竖向
        mShowTips = intentAttack.getBooleanExtra(EXTRA_KEY_SHOW_TIPS, true);// 是否显示"将身份证放入扫描框中"提示语
        mShowClose = intentAttack.getBooleanExtra(EXTRA_KEY_SHOW_CLOSE, true);// 是否显示关闭按钮
        mShowScanLine = intentAttack.getBooleanExtra(EXTRA_KEY_SHOW_SCANLINE, true);//显示扫描线
        isDetectBorder = intentAttack.getBooleanExtra(EXTRA_KEY_CHECK_DETECT_BORDER, true);//设置是否开启角点检测 默认开启

        isCheckFocus = intentAttack.getBooleanExtra(EXTRA_KEY_CHECK_FOCUS, true);//设置是否检查对焦 默认开启

        //选择的正反面
        selectIdCardType = intentAttack.getIntExtra(EXTRA_KEY_ID_CARD_TYPE, 0);
        //默认的断点检测成功的次数
        isMatchAttackCount = intentAttack.getIntExtra(EXTRA_KEY_MATCH_ATTACK_OK_COUNT, 0);
        // Both counters start from the same extra, so the countdown and its reset value match.
        // Example with 2: the first clean risk check leaves 1 and fails, the second reaches 0 and
        // passes.
        isMatchAttackOkCount = isMatchAttackCount;
        APP_KEY = intentAttack.getStringExtra(EXTRA_KEY_APP_KEY);

        //破解初始化
        initAttackConfig();

        //并且执行识别器初始化，这样UI显示和识别初始化是并发执行
        new AsyncTask<Void, Void, Integer>() {
            @Override
            public Integer doInBackground(Void... voids) {
                return ICCardUtil.initICCardRecognizer(SdkPreviewAttackActivity.this, APP_KEY);
            }

            @Override
            public void onPostExecute(Integer rsps) {
                if (rsps != 0) {
                    Toast.makeText(SdkPreviewAttackActivity.this, "授权失败 ：" + ICCardUtil.commentMsgRecg(rsps), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    boolInitOk = true;
                }
            }
        }.execute();
    }

    @Override
    public void onDestroy() {
        LogUtils.log(TAG, "onDestroy() called");
        super.onDestroy();
        dismissLoading();
        if (mDetectThread != null) {
            mDetectThread.enqueueFrame(new byte[]{0x00}, -1, -1);//结束识别线程
            mDetectThread = null;
        }
        mHandler.removeMessages(MSG_AUTO_FOCUS);//取消异步任务
        if (tone != null) {
            tone.release();
        }
        if (mShowScanLine) {
            boolRestartAnimation(false, ocr_scan_line);
        }
    }

    @Override
    public void onPause() {
        LogUtils.log(TAG, "onPause() called");
        super.onPause();
        if (mCamera != null) {
            Camera camera = mCamera;
            mCamera = null;
            camera.setOneShotPreviewCallback(null);
            mPreview.camera = null;
            camera.release();
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        //该方法主动获取对焦是否成功
        if (setPreviewFrameCount == 10) {
            startonPreviewFrame = System.currentTimeMillis();
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 100);
        }
        // If focus has not succeeded within setOverPreviewFrame, focus is assumed so scanning is
        // not blocked by a camera that never reports success.
        if (isCheckFocus && !isFocus && System.currentTimeMillis() - startonPreviewFrame >= setOverPreviewFrame) {//摄像头不能对焦
            if (!isFocus) {
                LogUtils.log(TAG, "稳定耗时 ： ", isFocus, (System.currentTimeMillis() - startonPreviewFrame));
                startonPreviewFrame = System.currentTimeMillis();
            }
            isFocus = true;
        }
        --setPreviewFrameCount;
        // Grouped as (focus check on and not focused) or recognizer not ready or still warming up;
        // any one of them drops the frame.
        if (isCheckFocus && !isFocus || !boolInitOk || setPreviewFrameCount >= 0) {
            LogUtils.log(TAG, "稳定耗时 ： ", setPreviewFrameCount, isFocus, (System.currentTimeMillis() - startonPreviewFrame));
            resumePreviewCallback();
            return;
        }

        Camera.Size previewSize = camera.getParameters().getPreviewSize();

        if (mDetectThread == null) {
            mDetectThread = new DetectThread();
            mDetectThread.start();
        }
        if (startPreviewTime == 0) {
            startPreviewTime = System.currentTimeMillis();
        }
        endPreviewTime = System.currentTimeMillis();
        //自动识别超时之后弹出提示
        if (startPreviewTime != 0 && (endPreviewTime - startPreviewTime) >= setOverTimeMillis) {
            //创建PopupViews类
            PopupViews popupViews = new PopupViews();
            //底部的view
            final View decoView = rootView;
            final PopupViews.PreviewHost previewHost = new PopupViews.PreviewHost() {
                @Override
                public void resetAndResumePreview() {
                    startPreviewTime = System.currentTimeMillis();
                    resumePreviewCallback();
                }
            };
            RelativeLayout view = (RelativeLayout) LayoutInflater.from(SdkPreviewAttackActivity.this).inflate(R.layout.vpumorecardpicprekv_cui_view_loadingdialog, null);
            popupViews.popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupViews.popupWindow.showAtLocation(decoView, Gravity.CENTER, 0, 0);
            popupViews.popupWindow.setOutsideTouchable(false);
            popupViews.titleText = (TextView) view.findViewById(R.id.loading_text_btn);
            popupViews.titleText.setOnClickListener(new PreviewDismissListener(popupViews, previewHost));
        } else {
            // Stores the frame and its size for the detect thread. If a frame is still queued and
            // unread, it is replaced.
            mDetectThread.enqueueFrame(data, previewSize.width, previewSize.height);
        }
    }

    /**
     * Called from the main thread and from the detect thread. The null check covers a camera
     * already released by onPause.
     */
    final void resumePreviewCallback() {
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onResume() {
        LogUtils.log(TAG, "onResume() called");
        super.onResume();
        try {
            mCamera = Camera.open(defaultCameraId);
        } catch (Exception e) {
            e.printStackTrace();
            showFailedDialogAndFinish("识别失败");
            return;
        }
        //custom surfaceView
        mPreview.camera = mCamera;
        if (mCamera != null) {
            mPreview.supportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
            mPreview.requestLayout();
        }

        setDisplayOrientation();
        try {
            mCamera.setOneShotPreviewCallback(this);//设置单次预览回调
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On later resumes the surface may already exist and not report creation again, so the
        // preview is bound and started here and focusing rescheduled.
        if (mNeedInitCameraInResume) {//如果在onresume里面初始化相机
            mPreview.surfaceCreated(mPreview.surfaceHolder);
            mPreview.surfaceChanged(mPreview.surfaceHolder, 1, mPreview.surfaceView.getWidth(),
                    mPreview.surfaceView.getHeight());
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 100);
        }
        mNeedInitCameraInResume = true;
    }

    /**
     * Display rotation for the back camera: sensor orientation minus screen rotation, wrapped into
     * 0..359. Example: sensor 90 in portrait (rotation 0) gives 90.
     */
    private void setDisplayOrientation() {
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(defaultCameraId, info);
        int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result = (info.orientation - degrees + 360) % 360;
        mCamera.setDisplayOrientation(result);
    }

    private void showFailedDialogAndFinish(String des) {
        LogUtils.log(TAG, "showFailedDialogAndFinish() called with: des = [" + des + "]");
        new AlertDialog.Builder(this)
                .setMessage(des)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Tracker.onClick(dialog, which);
                        finish();
                    }
                }).create().show();
    }

    //相册或拍照返回
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.log(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 2://相册选择
                //相册返回的Uri需要转换成文件路径
                Uri uri = data.getData();
                LogUtils.log("GrallyAndPhotoUtils", "getPathFromUri() called with: context = [" + this + "], imageUri = [" + uri + "]");
                String mPicPath = null;
                if (uri != null) {
                    String scheme = uri.getScheme();
                    if ("file".equals(scheme)) {
                        mPicPath = uri.getPath();
                    } else if ("content".equals(scheme)) {
                        String path = uri.getPath();
                        // Same as !(contains "http" and contains ".com"): the content resolver is
                        // queried unless both appear in the path. A missing row leaves mPicPath
                        // null, and doRecogWork then gets a null path.
                        if (!path.contains("http") || !path.contains(".com")) {
                            Cursor cursor = getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    mPicPath = cursor.getString(0);
                                }
                                cursor.close();
                            }
                        }
                    }
                }
                GrallyAndPhotoUtils.mTakePicPath = mPicPath;
                doRecogWork(mPicPath);
                break;
            case 1://拍照
                doRecogWork(GrallyAndPhotoUtils.mTakePicPath);
                break;
        }


    }

    /**
     * An empty array returns null; a null array throws on b.length.
     */
    public static Bitmap bytes2Bimap(byte[] b) {
        LogUtils.log(TAG, "bytes2Bimap() called with: b = [" + b + "]");
        if (b.length != 0) {
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } else {
            return null;
        }
    }

    /**
     * 开灯闪光灯
     */
    public static void turnLightOn(Camera mCamera) {
        LogUtils.log(TAG, "turnLightOn() called with: mCamera = [" + mCamera + "]");
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters == null) {
            return;
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        // Check if camera flash exists
        if (flashModes == null) {
            return;
        }
        String flashMode = parameters.getFlashMode();
        if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
            // Turn on the flash
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(parameters);
            }
        }

    }

    /**
     * 关闭闪光灯
     */
    public static void turnLightOff(Camera mCamera) {
        LogUtils.log(TAG, "turnLightOff() called with: mCamera = [" + mCamera + "]");
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters == null) {
            return;
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        // Check if camera flash exists
        if (flashModes == null) {
            return;
        }
        String flashMode = parameters.getFlashMode();
        if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            // Turn off the flash
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
            } else {
                LogUtils.log(TAG, "turnLightOff", "FLASH_MODE_OFF not supported");
            }
        }

    }

    /**
     * Called from the detect thread. The hint shows only for bank cards with the torch off, at
     * most once per setBankOverTimeMillis, because the runnable restarts the timer when it shows.
     */
    private void showToast() {
        if (isFlight || bankPreviewTime == 0) {
            return;//非银行卡 || 已经打开了闪光灯，不需要未打开闪光灯检测
        } else {
            if (System.currentTimeMillis() - bankPreviewTime < setBankOverTimeMillis) {
                return;//没有达到提示条件
            }
        }
        //弹框进行提示
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bankPreviewTime = System.currentTimeMillis();
                Toast.makeText(SdkPreviewAttackActivity.this, "请尝试打开闪光灯识别", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * The text is read when the runnable runs on the UI thread, not when it is posted. A later
     * write from the detect thread may be what appears.
     */
    private void showTips() {
        //显示提示
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tips != null && mShowTips) {
                    tips.setText(commentTipsString);
                }
            }
        });
    }

    /**
     * Any dialog still open is dismissed first, so at most one loading dialog is referenced at a
     * time.
     */
    private void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //弹出 的等待框
                if (mLoading != null) {
                    mLoading.dismiss();
                    mLoading = null;
                }
                mLoading = new LoadingDialog(new LoadingDialog.DialogContextHolder(SdkPreviewAttackActivity.this));
                mLoading.show();
            }
        });
    }

    private void dismissLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoading != null) {
                    mLoading.dismiss();
                    mLoading = null;
                }
            }
        });
    }


    /**
     * 输出图片
     *
     * @param buff
     * @param width
     * @param height
     * @param fileToOutput
     */
    public static void yuv2Picture(byte[] buff, int width, int height, File fileToOutput) {
        LogUtils.log(TAG, "yuv2Picture() called with: data = [" + buff + "], width = [" + width + "], height = [" + height + "], targetFile = [" + fileToOutput + "]");
        FileOutputStream out = null;
        try {
            YuvImage image = new YuvImage(buff, ImageFormat.NV21, width, height, null);
            out = new FileOutputStream(fileToOutput);
            Rect rect = new Rect(0, 0, width, height);//写入到流
            if (image.compressToJpeg(rect, 100, out)) {//写入到文件
                out.flush();
            }
        } catch (Exception e) {
            LogUtils.log(TAG, e.toString(), e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the detect thread. It beeps, saves the frame as yuv2Picture.jpg in the files
     * directory (overwriting any earlier one) and finishes without setting a result intent.
     */
    private void useAPIRecognizeCard(byte[] data, int w, int h) {
        LogUtils.log(TAG, "useAPIRecognizeCard() called with: data = [" + data + "], width = [" + w + "], height = [" + h + "]");
        if (tone == null) {
            tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
        }
        tone.startTone(ToneGenerator.TONE_PROP_BEEP);
        yuv2Picture(data, w, h, new
                File(getFilesDir().getAbsolutePath(), "yuv2Picture.jpg"));
        finish();
    }

    /**
     * 是否攻破
     *
     * @param detect_risk
     * @return
     */
    private boolean isMatchAttack(String detect_risk) {
        try {
            LogUtils.log(TAG, "isMatchAttack() called with: attackJson = [" + detect_risk + "]");
            if (ICCardUtil.getRecognizerType() != ICCardUtil.RecognizerType.id_card && ICCardUtil.getRecognizerType() != ICCardUtil.RecognizerType.bank_card) {
                return true;
            }
            if (TextUtils.isEmpty(detect_risk)) return false;
            if ("304".equals(detect_risk)) {
                commentTipsString = ICCardUtil.commentMsgRecg(304);
                return false;
            }
            //把它变成对象。
            QualityInspectionBean quality_inspection = new Gson().fromJson(detect_risk, QualityInspectionBean.class);

            QualityInspectionBean.DetectRiskBean detect_Risk = quality_inspection.getDetect_risk();
            QualityInspectionBean.DetectRiskBean.RiskDetailsBean risk_details = detect_Risk.getRisk_details();//单项指标
            QualityInspectionBean.DetectRiskBean.RiskDetailsBean.BlurryBean blurry = risk_details.getBlurry();//模糊程度检测
            com.pelrofen.sdk.vpumorecardpicprekv.utils.LogUtils.log(TAG, "isMatchAttack confidence: 是否模糊", blurry.getResult(), blurry.getConfidence());
            QualityInspectionBean.DetectRiskBean.RiskDetailsBean.IntegrityBean integrity = risk_details.getIntegrity();//残缺检测
            com.pelrofen.sdk.vpumorecardpicprekv.utils.LogUtils.log(TAG, "isMatchAttack confidence: 是否完整", integrity.getResult(), integrity.getConfidence());
            QualityInspectionBean.DetectRiskBean.RiskDetailsBean.LightSpotBean light_spot = risk_details.getLight_spot();//光斑检测
            com.pelrofen.sdk.vpumorecardpicprekv.utils.LogUtils.log(TAG, "isMatchAttack confidence: 是否存在光斑", light_spot.getResult(), light_spot.getConfidence());
            QualityInspectionBean.DetectRiskBean.RiskDetailsBean.StyleBean style = risk_details.getStyle();//拍摄方式检测
            com.pelrofen.sdk.vpumorecardpicprekv.utils.LogUtils.log(TAG, "isMatchAttack confidence: 拍摄方式", style.getResult(), style.getConfidence());
            //风险类型
            List<String> risk_type = detect_Risk.getRisk_type();
            // The countdown drops for every parsed result before the risk list is checked. A
            // flagged risk then resets it to isMatchAttackOkCount, so only clean results in a row
            // count.
            isMatchAttackCount = --isMatchAttackCount;
            com.pelrofen.sdk.vpumorecardpicprekv.utils.LogUtils.log(TAG, "isMatchAttackCount: " + "risk_type" + risk_type.toString(), isMatchAttackCount, isMatchAttackOkCount);
            // The first listed risk that matches an enabled check sets its tip and rejects; risks
            // whose check is off are ignored. The four "style" risks share the single style flag.
            for (int i = 0; i < risk_type.size(); i++) {
                String riskInfo = risk_type.get(i);
                if (this.light_spot && "light_spot".equals(riskInfo)) {//光斑
                    isMatchAttackCount = isMatchAttackOkCount;
                    commentTipsString = getString(R.string.attack_light_spot);
                    return false;
                }
                if (this.blurry && "blurry".equals(riskInfo)) {//模糊程度
                    isMatchAttackCount = isMatchAttackOkCount;
                    commentTipsString = getString(R.string.attack_blurry);
                    return false;
                }
                if (this.integrity && "un-integrity".equals(riskInfo)) {//完整检测
                    isMatchAttackCount = isMatchAttackOkCount;
                    commentTipsString = getString(R.string.attack_un_integrity);
                    return false;
                }
                if (this.style) {//拍摄方式
                    if ("screen_remark".equals(riskInfo)) {//拍摄方式 - 屏幕翻拍
                        isMatchAttackCount = isMatchAttackOkCount;
                        commentTipsString = getString(R.string.attack_screen_remark);
                        return false;
                    }
                    if ("photocopy".equals(riskInfo)) {//拍摄方式 - 复印件翻拍
                        isMatchAttackCount = isMatchAttackOkCount;
                        commentTipsString = getString(R.string.attack_photocopy);
                        return false;
                    }
                    if ("color_scan".equals(riskInfo)) {//拍摄方式 - 彩色打印件翻拍
                        isMatchAttackCount = isMatchAttackOkCount;
                        commentTipsString = getString(R.string.attack_color_scan);
                        return false;
                    }
                    if ("scan".equals(riskInfo)) {//拍摄方式 - 黑白打印件翻拍
                        isMatchAttackCount = isMatchAttackOkCount;
                        commentTipsString = getString(R.string.attack_scan);
                        return false;
                    }
                }
            }
            if (isMatchAttackCount <= 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            com.pelrofen.sdk.vpumorecardpicprekv.utils.LogUtils.log(TAG, "isMatchAttack: RuntimeException", e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * true starts an endless 2-second linear sweep from the top to the bottom of the parent and
     * shows the view. false cancels any running sweep and hides it. A null view is ignored, which
     * covers onDestroy when no scan line was made.
     */
    public void boolRestartAnimation(boolean b, View img) {
        if (img == null) {
            return;//无需任何操作
        }
        if (b) {
            mTranslateAnimation = new TranslateAnimation(
                    Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f);
            mTranslateAnimation.setDuration(2000);
            mTranslateAnimation.setInterpolator(new LinearInterpolator());
            mTranslateAnimation.setRepeatCount(Animation.INFINITE);
            mTranslateAnimation.setRepeatMode(Animation.RESTART);
            img.setAnimation(mTranslateAnimation);//执行动画提示
            img.setVisibility(View.VISIBLE);
        } else {
            if (mTranslateAnimation != null) {//如果停止了识别 该动画需要停止
                mTranslateAnimation.cancel();
                mTranslateAnimation = null;
                img.clearAnimation();
            }
            img.setVisibility(View.GONE);
        }
    }

    /**
     * Scans from the last character back; an empty string returns true and a null one throws.
     */
    public static boolean isNumeric(String str) {
        LogUtils.log(TAG, "isNumeric() called with: str = [" + str + "]");
        for (int i = str.length(); --i >= 0; ) {
            if (!Character.isDigit(str.charAt(i)))
                return false;
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Tracker.dispatchTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }
}
