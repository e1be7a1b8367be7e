/*
 * Runs a portrait camera screen for scanning cards: it opens the rear camera, shows the preview
 * under a darkened overlay with a capture frame, and passes frames to a background thread that
 * checks detected corners against that frame. Frames arrive one at a time through a one-shot
 * preview callback. onPreviewFrame copies each frame into previewData. DetectThread reads it,
 * calls detectBorder, updates the overlay's matched flag, and re-arms the callback. The hooks
 * updatePreviewUI, recognizeCard, detectBorder and closePreviewUI do nothing or return empty
 * defaults here, so no card is matched or recognised unless they are overridden. onCreate reads
 * the intent and builds the views, onResume opens the camera and arms the callback, and onPause
 * releases it.
 */
package com.pelrofen.sdk.vpumorecardpicprekv.ccrengine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.pelrofen.sdk.vpumorecardpicprekv.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;

/*
 * Model Activity 负责View的展示和对外接口的实现
 */
public class ISBaseScanActivity extends Activity implements Camera.PreviewCallback {

	private static final String TAG = "ISBaseScanActivity";

	/**
	 * Values for EXTRA_KEY_ORIENTATION; only ORIENTATION_VERTICAL changes behaviour, by turning on
	 * mSmallCardRectMode in onCreate, and any other or missing value gives the horizontal layout.
	 */
	public static final String ORIENTATION_HORIZONTAL = "ORIENTATION_HORIZONTAL"; //横向，用于身份证，名片等
	public static final String ORIENTATION_VERTICAL = "ORIENTATION_VERTICAL"; // 竖向，用于银行卡等

	public static final String EXTRA_KEY_APP_KEY = "EXTRA_KEY_APP_KEY";
	public static final String EXTRA_KEY_DEBUG_MODE = "EXTRA_KEY_DEBUG_MODE";

	/**
	 * Intent keys read once in onCreate; each has a fallback default there if absent.
	 */
	public static final String EXTRA_KEY_ORIENTATION = "EXTRA_KEY_ORIENTATION";
	public static final String EXTRA_KEY_COLOR_MATCH = "EXTRA_KEY_COLOR_MATCH";
	public static final String EXTRA_KEY_COLOR_NORMAL = "EXTRA_KEY_COLOR_NORMAL";
	public static final String EXTRA_KEY_TIPS = "EXTRA_KEY_TIPS";
	public static final String EXTRA_KEY_SHOW_CLOSE = "EXTRA_KEY_SHOW_CLOSE";
	public static final String EXTRA_KEY_TIPS_FONT_SIZE = "EXTRA_KEY_TIPS_FONT_SIZE";
	public static final String EXTRA_KEY_TIPS_FONT_COLOR = "EXTRA_KEY_TIPS_FONT_COLOR";
	public static final String EXTRA_KEY_BOOL_ALL_SCREEN = "EXTRA_KEY_BOOL_ALL_SCREEN";
	public static final String EXTRA_DEFAULT_CARD_VALID_RANGE = "EXTRA_DEFAULT_CARD_VALID_RANGE";

	public int numberOfCameras;
	/**
	 * Set in onResume to the id that was opened.
	 */
	public int cameraCurrentlyLocked;
	/**
	 * Index of the first back-facing camera found in onCreate; it stays 0 when no camera reports
	 * CAMERA_FACING_BACK.
	 */
	public int defaultCameraId;
	/**
	 * Compared against the argument of setCardType.
	 */
	public final int TYPE_BANKCARD = 0;
	public final int TYPE_IDCARD = 1;
	private PreviewView mPreview;
	public DetectThread mDetectThread;

	public boolean mDebugMode = false;
	/**
	 * True for the vertical orientation extra; it selects the tips layout branch in addTipsView
	 * and adds an extra 90 degree turn in yuv2rgba.
	 */
	public boolean mSmallCardRectMode = false;

	public RelativeLayout mRootView;
	/**
	 * Guards addTipsView, which OverlayView.onSizeChanged can call again whenever the overlay is
	 * resized.
	 */
	public boolean mHasAddTips = false;

	public boolean mShowClose = false;
	public int tipFontSize;
	/**
	 * Extra tolerance, in preview pixels, for how far a detected corner may sit from the capture
	 * frame. Because it is static, a value passed through the intent stays in effect for later
	 * instances in the same process.
	 */
	private static int DEFAULT_CARD_VALID_RANGE = 300;
	// for isbankcard
	public boolean isFlight = false;



	/**
	 * Message 100 drives a repeating autofocus: each run focuses once and schedules the next run
	 * 2000 ms later, for as long as mCamera is non-null.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 100) {
				// 重新聚焦
				try {
					if (mCamera != null)
						mCamera.autoFocus(null);
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				// 继续聚焦
				if (mCamera != null) {
					// onPause sets mCamera to null, so this chain stops by itself once the camera
					// is released; onDestroy also removes any pending message.
					mHandler.sendEmptyMessageDelayed(100, 2000);
				}
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Latest copied NV21 frame; written by onPreviewFrame and read by DetectThread on its own
	 * thread.
	 */
	public byte[] previewData = null;
	public int previewWidth, previewHeight;
	public Camera mCamera;

	private boolean boolAllScreen = true;
	private int tipFontColor = 0xFFFFFFFF;

	/**
	 * 重新获得buffer，继续预览
	 */
	private void resumePreviewCallback() {
		// Re-arms the one-shot callback so exactly one more frame is delivered; skipped while the
		// activity is finishing, so no frame arrives after finish().
		if (mCamera != null && !isFinishing()) {
			try {
				mCamera.setOneShotPreviewCallback(this);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Switches the flash to OFF only when it is not already off; cameras without flash modes, or
	 * with null parameters, are left untouched.
	 */
	public static void turnLightOff(Camera mCamera2) {
		if (mCamera2 == null) {
			return;
		}
		Parameters parameters = mCamera2.getParameters();
		if (parameters == null) {
			return;
		}
		List<String> flashModes = parameters.getSupportedFlashModes();
		String flashMode = parameters.getFlashMode();
		// Check if camera flash exists
		if (flashModes == null) {
			return;
		}
		// Parameters are written only when the mode actually changes, which avoids an extra
		// setParameters call.
		if (!Parameters.FLASH_MODE_OFF.equals(flashMode)) {
			// Turn off the flash
			if (flashModes.contains(Parameters.FLASH_MODE_OFF)) {
				parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
				mCamera2.setParameters(parameters);
			} else {
				LogUtils.log(TAG, "turnLightOff", "FLASH_MODE_OFF not supported");
			}
		}
	}

	/**
	 * TORCH keeps the flash lit continuously. If TORCH is unsupported, the method returns quietly
	 * without a log.
	 */
	public  static void turnLightOn(Camera mCamera2) {
		if (mCamera2 == null) {
			return;
		}
		Parameters parameters = mCamera2.getParameters();
		if (parameters == null) {
			return;
		}
		List<String> flashModes = parameters.getSupportedFlashModes();
		// Check if camera flash exists
		if (flashModes == null) {
			return;
		}
		String flashMode = parameters.getFlashMode();
		if (!Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
			// Turn on the flash
			if (flashModes.contains(Parameters.FLASH_MODE_TORCH)) {
				parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
				mCamera2.setParameters(parameters);
			}
		}
	}

	/**
	 * Overlay corner colours; onCreate replaces both with intent values, whose own defaults differ
	 * from these initialisers.
	 */
	private int mColorNormal = 0xFF2A7DF3;
	private int mColorMatch = 0xFF01D2FF;

	/**
	 * Builds the tips text and, when mShowClose is set, the close and flash buttons. rectHeight is
	 * the capture frame's top edge in overlay pixels. It runs once per activity unless an image
	 * fails to decode.
	 */
	public void addTipsView(int rectHeight) {
		if (mHasAddTips) {
			return;
		}
		// 添加文字
		final TextView tipsText = new TextView(ISBaseScanActivity.this);
		tipsText.setTextSize(tipFontSize);
		tipsText.setTextColor(tipFontColor);
		tipsText.setText(mTips);

		final ImageView closeIV = new ImageView(ISBaseScanActivity.this);
		final ImageView flashIV = new ImageView(ISBaseScanActivity.this);

		RelativeLayout.LayoutParams tipsTextParams = null;
		RelativeLayout.LayoutParams closeIVParams = null;
		RelativeLayout.LayoutParams flashIVParams = null;
		// The rotated layout needs View.setRotation, which exists from API 11 (Honeycomb); older
		// devices and vertical mode use the flat layout below.
		if (!mSmallCardRectMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int displayWidth = getResources().getDisplayMetrics().widthPixels;
			float scale = getResources().getDisplayMetrics().density;
			tipsTextParams = new RelativeLayout.LayoutParams(
					displayWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);

			// The text view is as wide as the display and is rotated 90 degrees about its centre.
			// The negative right margin moves that centre to 20 dp from the right edge. With 1080
			// px at density 3, deltaX is 540 - 60 = 480, which puts the centre at x = 1080 - 540 +
			// 480 = 1020.
			int deltaX = displayWidth/2 - (int) (20 * scale);
			tipsTextParams.rightMargin = -deltaX;
			tipsText.setRotation(90);
			tipsText.setGravity(Gravity.CENTER);
			tipsTextParams.addRule(RelativeLayout.CENTER_VERTICAL,
					RelativeLayout.TRUE);
			tipsTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					RelativeLayout.TRUE);
			mRootView.addView(tipsText, tipsTextParams);

			if (mShowClose) {
				try {
					BitmapFactory.Options opts		 =  new BitmapFactory.Options();
					opts.inSampleSize = 1;

					InputStream is		 =  getAssets().open("cui_close.png");
					Bitmap bitmap			 =  BitmapFactory.decodeStream(is, null, opts);

					closeIV.setImageBitmap(bitmap);

					closeIVParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

					closeIVParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					closeIVParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					LogUtils.log(TAG, "density", "" + scale);
					LogUtils.log(TAG, "width", "" + displayWidth);
					closeIVParams.rightMargin = (int) (scale * 20);
					closeIVParams.bottomMargin = (int) (scale * 30);

					closeIV.setFocusableInTouchMode(false);
					closeIV.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Tracker.onClick(v);
							LogUtils.log(TAG, "closeImageViewonClick", "onClick");
							// In this layout the close button only calls the closePreviewUI hook;
							// it does not finish the activity itself.
							closePreviewUI();
						}
					});

					opts		 =  new BitmapFactory.Options();
					opts.inSampleSize = 1;

					is					 =  getAssets().open("cui_flash.png");
					Bitmap bitmapOpen			 =  BitmapFactory.decodeStream(is, null, opts);
					is					 =  getAssets().open("cui_flash_close.png");
					Bitmap bitmapClose			 =  BitmapFactory.decodeStream(is, null, opts);
					// If either flash image fails to decode, the method returns here, so neither
					// button is added and mHasAddTips stays false.
					if (bitmapOpen == null) {
						return;
					}
					if(bitmapClose == null){
						return;
					}

					final Bitmap finalBitmapOpen = bitmapOpen;
					final Bitmap finalBitmapClose = bitmapClose;

					// Starts with the "off" image to match isFlight being false.
					flashIV.setImageBitmap(bitmapClose);

					flashIVParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

					flashIVParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
					flashIVParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					LogUtils.log(TAG, "density", "" + scale);
					LogUtils.log(TAG, "width", "" + displayWidth);
					flashIVParams.rightMargin = (int) (scale * 20);
					flashIVParams.topMargin = (int) (scale * 30);

					flashIV.setFocusableInTouchMode(false);
					flashIV.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Tracker.onClick(v);
							// Each tap flips the image, the camera torch and isFlight together, so
							// the three stay in step.
							if (isFlight) {
								flashIV.setImageBitmap(finalBitmapClose);
								ISBaseScanActivity.turnLightOff(mCamera);
								isFlight = false;
							} else {
								flashIV.setImageBitmap(finalBitmapOpen);
								ISBaseScanActivity.turnLightOn(mCamera);
								isFlight = true;
							}
						}
					});
				}catch (IOException e){
					e.printStackTrace();
				}
			}
		} else {
			tipsTextParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			tipsText.setGravity(Gravity.CENTER_HORIZONTAL);

			tipsTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
					RelativeLayout.TRUE);

			float scale = getResources().getDisplayMetrics().density;

			// Places the text 32 dp above the capture frame's top edge; for example, top 304 px at
			// density 3 gives a margin of 304 - 96 = 208 px.
			tipsTextParams.topMargin = (int) (rectHeight - 32 * scale);

			mRootView.addView(tipsText, tipsTextParams);

			scale = getResources().getDisplayMetrics().density;
			if(mShowClose){
				try {
					BitmapFactory.Options opts		 =  new BitmapFactory.Options();
					opts.inSampleSize = 1;

					InputStream is		 =  getAssets().open("cui_close.png");
					Bitmap bitmap			 =  BitmapFactory.decodeStream(is, null, opts);

					closeIV.setImageBitmap(bitmap);

					closeIVParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

					closeIVParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					closeIVParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

					closeIVParams.leftMargin = (int) (20 * scale);
					closeIVParams.topMargin = (int) (30 * scale);

					closeIV.setFocusableInTouchMode(false);
					closeIV.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Tracker.onClick(v);
							LogUtils.log(TAG, "closeImageViewonClick", "onClick");
							// Unlike the rotated layout, this close button finishes the activity
							// with result code 0.
							setResult(0);
							finish();
						}
					});




					opts		 =  new BitmapFactory.Options();
					opts.inSampleSize = 1;

					is					 =  getAssets().open("cui_flash.png");
					Bitmap bitmapOpen			 =  BitmapFactory.decodeStream(is, null, opts);
					is					 =  getAssets().open("cui_flash_close.png");
					Bitmap bitmapClose			 =  BitmapFactory.decodeStream(is, null, opts);
					if (bitmapOpen == null) {
						return;
					}
					if(bitmapClose == null){
						return;
					}

					final Bitmap finalBitmapOpen = bitmapOpen;
					final Bitmap finalBitmapClose = bitmapClose;

					flashIV.setImageBitmap(bitmapClose);

					flashIVParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

					flashIVParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					flashIVParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					flashIVParams.rightMargin = (int) (scale * 20);
					flashIVParams.topMargin = (int) (scale * 30);

					flashIV.setFocusableInTouchMode(false);
					flashIV.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Tracker.onClick(v);
							if (isFlight) {
								flashIV.setImageBitmap(finalBitmapClose);
								ISBaseScanActivity.turnLightOff(mCamera);
								isFlight = false;
							} else {
								flashIV.setImageBitmap(finalBitmapOpen);
								ISBaseScanActivity.turnLightOn(mCamera);
								isFlight = true;
							}
						}
					});
				}catch (IOException e){
					e.printStackTrace();
				}
			}
		}
		// A button is added only if its params were created, which means the decoding above got
		// that far without an IOException.
		if (mShowClose){
			if (closeIVParams != null)
				mRootView.addView(closeIV, closeIVParams);
			if (flashIVParams != null)
				mRootView.addView(flashIV, flashIVParams);
		}

		mHasAddTips = true;
	}

	/**
	 * 预览ui初始化，子类重写
	 */
	public void updatePreviewUI(RelativeLayout mRootView2, Camera mCamera2) {

	}

	/**
	 * 识别卡片，子类重写
	 */
	public int recognizeCard(byte[] data, int width, int height) {
		// Default returns 0, which DetectThread treats as "not recognised", so scanning keeps
		// going; any positive value ends the detect loop.
		return 0;
	}

	/**
	 * 初步检测边缘，子类重写
	 */
	public int[] detectBorder(byte[] data, int w, int h, int px, int py, int px2, int py2) {
		// Expected to return eight ints, four x,y corner pairs in landscape frame coordinates, or
		// null when no card is found. The default null keeps the overlay unmatched.
		return null;
	}

	/**
	 * NV21 数据转为 Bitmap，有角点时按角点外接矩形裁剪并旋转
	 */
	@SuppressLint("NewApi")
	public Bitmap yuv2rgba(byte[] data, int width, int height, int[] rect,
			int screenDegree) {
		// Round-trips the frame through JPEG at quality 80 to get a decodable Bitmap. When corners
		// are given, it crops their bounding box and rotates it. For example, corners (100,50)
		// (400,60) (390,300) (110,290) crop a 300x250 region at (100,50) before rotation. Any
		// exception, such as a box outside the image, yields null.
		try {
			ByteArrayOutputStream outputSteam = new ByteArrayOutputStream();
			YuvImage image = new YuvImage(data, ImageFormat.NV21, width,
					height, null);
			image.compressToJpeg(new Rect(0, 0, width, height), 80, outputSteam);
			byte[] jpegBytes = outputSteam.toByteArray();
			Bitmap srcBgm = BitmapFactory.decodeByteArray(jpegBytes, 0,
					jpegBytes.length);
			if (rect == null) {
				return srcBgm;
			}
			Matrix m = new Matrix();
			// The rotation is applied by createBitmap while cropping; vertical mode adds another
			// 90 degrees on top of screenDegree.
			m.postRotate(screenDegree);
			if (mSmallCardRectMode) {
				m.postRotate(90);
			}

			// Starting values are chosen so that the first corner always replaces them; right and
			// bottom start at 0 and so assume non-negative coordinates.
			int top = Integer.MAX_VALUE;
			int left = Integer.MAX_VALUE;
			int right = 0;
			int bottom = 0;
			for (int i = 0; i < 4; i++) {
				if (left > rect[i * 2 + 0]) {
					left = rect[i * 2 + 0];
				}
				if (right < rect[i * 2 + 0]) {
					right = rect[i * 2 + 0];
				}
				if (top > rect[i * 2 + 1]) {
					top = rect[i * 2 + 1];
				}
				if (bottom < rect[i * 2 + 1]) {
					bottom = rect[i * 2 + 1];
				}
			}

			Bitmap resizedBitmap = Bitmap.createBitmap(srcBgm, left, top,
					right - left, bottom - top, m, false);
			srcBgm.recycle();
			return resizedBitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 竖屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 安卓系统可能自动休眠，使用这个保持应用常亮，避免休眠
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //隐藏状态栏
		// API 12 to 18 only get the legacy visibility call; API 19 and above get sticky immersive
		// mode, which hides the status and navigation bars.
		if(Build.VERSION.SDK_INT> Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT< Build.VERSION_CODES.KITKAT)
		{
			getWindow().getDecorView().setSystemUiVisibility(View.GONE);
		}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams
					.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams
					.FLAG_TRANSLUCENT_NAVIGATION);
		}
		String type = ORIENTATION_HORIZONTAL;
		Intent intent = getIntent();
		if (intent != null) {
			// When an intent exists but lacks this extra, type becomes null, which fails the
			// VERTICAL check and so gives the horizontal mode.
			type = intent.getStringExtra(EXTRA_KEY_ORIENTATION);
			mColorMatch = intent.getIntExtra(EXTRA_KEY_COLOR_MATCH,0xFFFFFFFF);
			mColorNormal = intent.getIntExtra(EXTRA_KEY_COLOR_NORMAL,0xFF00FF00);
			mTips = intent.getStringExtra(EXTRA_KEY_TIPS);
			mShowClose = intent.getBooleanExtra(EXTRA_KEY_SHOW_CLOSE, false);
			tipFontSize = intent.getIntExtra(EXTRA_KEY_TIPS_FONT_SIZE, 16);
			tipFontColor = intent.getIntExtra(EXTRA_KEY_TIPS_FONT_COLOR, tipFontColor);
			boolAllScreen = intent.getBooleanExtra(EXTRA_KEY_BOOL_ALL_SCREEN, true);
			DEFAULT_CARD_VALID_RANGE = intent.getIntExtra(EXTRA_DEFAULT_CARD_VALID_RANGE, DEFAULT_CARD_VALID_RANGE);
		}

		if (ORIENTATION_VERTICAL.equals(type)) {
			mSmallCardRectMode = true;
		}

		// Created only after the extras are read, because its constructor copies mColorMatch and
		// mColorNormal into the overlay.
		mPreview = new PreviewView(ISBaseScanActivity.this);

		float scale = getResources().getDisplayMetrics().density;

//		预览层布局
		RelativeLayout root = new RelativeLayout(this);
		root.setBackgroundColor(0xAA666666);

		RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		root.addView(mPreview, previewParams);

		RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
				RelativeLayout.TRUE);
		bottomParams.addRule(RelativeLayout.CENTER_HORIZONTAL,//效果是水平居中
				RelativeLayout.TRUE);
		bottomParams.bottomMargin = (int) (50 * scale);

		setContentView(root);
		// Kept for addTipsView and updatePreviewUI, which add views to this root later.
		mRootView = root;

//		初始化摄像头
		numberOfCameras = Camera.getNumberOfCameras();

		// Find the ID of the default camera
		CameraInfo cameraInfo = new CameraInfo();
		// Stops at the first back-facing camera; the chosen id is opened in onResume.
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
				defaultCameraId = i;
				break;
			}
		}

		// Tapping the preview triggers a one-off autofocus in addition to the handler's periodic
		// one.
		mPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracker.onClick(v);
				try {
					if (mCamera != null)
						mCamera.autoFocus(null);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Posts a one-byte frame with width and height -1 to the thread's queue and drops the
		// reference, then clears the shared frame and any pending focus message.
		if (mDetectThread != null) {
			mDetectThread.postFrame(new byte[]{0}, -1, -1);
			mDetectThread = null;
		}
		previewData = null;
		mHandler.removeMessages(100);
	}



	@Override
	public void onPause() {
		super.onPause();

		// Because the Camera object is a shared resource, it's very important
		// to release it when the activity is paused.
		if (mCamera != null) {
			// The field is cleared before release, so the focus handler and the flash buttons see
			// null rather than a released camera.
			Camera camera = mCamera;
			mCamera = null;
			try {
				camera.setOneShotPreviewCallback(null);
				mPreview.camera = null;
				camera.release();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}







	/**
	 * 关闭按钮回调，子类重写
	 */
	public void closePreviewUI() {

	}

	/**
	 * Called once per arming, since setOneShotPreviewCallback is used; DetectThread re-arms it
	 * after each pass.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		Size size = parameters.getPreviewSize(); //获取预览分辨率

		LogUtils.log(TAG, "onPreviewFrame, size w: " + size.width + ", h: " + size.height + ", data len: " + data.length);

		previewWidth = size.width;
		previewHeight = size.height;
		// Each frame gets its own array, so the detect thread never reads one being overwritten.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		System.arraycopy(data, 0, frame, 0, size.width * size.height * 3
				/ 2);
		previewData = frame;

		// The first frame starts the thread, after previewWidth and previewHeight are set, because
		// the thread reads them once at start. It also begins the autofocus chain after 100 ms.
		if (mDetectThread == null) {
			mDetectThread = new DetectThread();
			mDetectThread.start();
			mHandler.sendEmptyMessageDelayed(100, 100);
		}
	}

	/**
	 * Background loop that maps the overlay's capture frame into preview coordinates, asks
	 * detectBorder for corners, and reports matches to the overlay and to recognizeCard.
	 */
	public class DetectThread extends Thread {
		public int matchCount = 0;
		/**
		 * Capacity-one queue; postFrame keeps only the newest array in it.
		 */
		public ArrayBlockingQueue<byte[]> frameQueue = new ArrayBlockingQueue<byte[]>(1);
		public int frameWidth;
		public int frameHeight;
		/**
		 * 拉取数据
		 */
		@Override
		public void run() {
			try {
				// Captured once, so the frame size seen at thread start is used for every pass.
				frameHeight = previewHeight;
				frameWidth = previewWidth;
				RectF rect1 = mPreview.overlayView.clipRect;
				LogUtils.log(TAG, "clip in view range: "+rect1.toShortString());
				// The preview is landscape while the view is portrait, so the preview height
				// scales view x and the preview width scales view y. For a 1920x1080 preview in a
				// 1080x1920 view, both rates are 1.0.
				float rate1 = previewHeight/(float)mPreview.getWidth();
				float rate2 = previewWidth/(float)mPreview.getHeight();
				LogUtils.log(TAG, "preview relative view scale: [" + rate1 + ", " + rate2 + "]");

				float l = rect1.left * rate1;
				float r = rect1.right * rate1;
				float t = rect1.top * rate2;
				float b = rect1.bottom * rate2;
				LogUtils.log(TAG, "clip in view range: [" + l + ", " + t + ", " + r + ", " + b + "]");

				float clipInViewWidth = r - l;
				float clipInViewHeight = b - t;
				// clipInViewRatio is the frame's aspect after scaling, and virtualPreviewRatio is
				// its aspect on screen. The tolerance grows along whichever axis scaling
				// stretched. For example, width 810, screen height 1310.7 and scaled height 1474.5
				// take the else branch: Y = 300 + (1474.5 - 810*1.618)/2, about 381.9.
				float clipInViewRatio = clipInViewHeight / clipInViewWidth;
				float virtualPreviewRatio = (rect1.height()) / (rect1.width());
				float cardValidRecognizeRangeX, cardValidRecognizeRangeY;
				if (virtualPreviewRatio > clipInViewRatio) {
					cardValidRecognizeRangeX = DEFAULT_CARD_VALID_RANGE + (clipInViewWidth - clipInViewHeight / virtualPreviewRatio) / 2;
					cardValidRecognizeRangeY = DEFAULT_CARD_VALID_RANGE;
				} else {
					cardValidRecognizeRangeX = DEFAULT_CARD_VALID_RANGE;
					cardValidRecognizeRangeY = DEFAULT_CARD_VALID_RANGE + (clipInViewHeight - clipInViewWidth * virtualPreviewRatio) / 2;
				}
				LogUtils.log(TAG, "clip in view ratio: " + virtualPreviewRatio + ", " + "preview ratio: " + clipInViewRatio + "\n" +
						"card valid recognize range: [" + cardValidRecognizeRangeX + ", " + cardValidRecognizeRangeY + "]");
				// Each pass takes the current previewData reference; a newer frame may replace it
				// between passes without touching the array in use.
				while (previewData.length != 1) {
					byte[] data = previewData;
					// The frame rectangle is passed in landscape frame coordinates: view top and
					// bottom become x, and frameHeight minus view right and left become y. With
					// frameHeight 1080, l=135 and r=945, py is 135 and py2 is 945.
					int[] corner = detectBorder(data, frameWidth, frameHeight,
							(int) t, (int) (frameHeight - r), (int) b,
							(int) (frameHeight - l));
					if (corner != null) {
						for (int i = 0; i < 4; i++) {
							//对换 x y 坐标以适应portrait
							int temp = corner[i * 2 + 0];
							corner[i * 2 + 0] = frameHeight - corner[i * 2 + 1];
							corner[i * 2 + 1] = temp;
						}
						boolean isMatchCard = isMatch(l, t, r, b, cardValidRecognizeRangeX, cardValidRecognizeRangeY, corner);
						mPreview.overlayView.matched = isMatchCard;
						// postInvalidate is used because this thread is not the UI thread.
						mPreview.overlayView.postInvalidate();
						if (isMatchCard) {
							// Recognition is attempted only on matched frames; a positive result
							// ends the thread, anything else continues the loop.
							if (recognizeCard(data, frameWidth, frameHeight) > 0) {
								return;
							}
						}
					} else {
						mPreview.overlayView.matched = false;
						mPreview.overlayView.postInvalidate();
					}
					// Requests the next frame whether or not this one matched.
					resumePreviewCallback();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		/**
		 * 检查卡片在虚拟预览框中
		 *
		 * @param cardValidRecognizeRangeX  采集框长宽溢出预览框的值
		 * @param cardValidRecognizeRangeY
		 * @param corner 检测到的角点坐标(已对换 x y)
		 */
		public boolean isMatch(float l, float t, float r, float b, float cardValidRecognizeRangeX, float cardValidRecognizeRangeY, int[] corner) {
			// Corner pairs are compared in the order the detector returns them: indices 6-7
			// against top-left, 0-1 top-right, 2-3 bottom-right and 4-5 bottom-left. Each counts
			// when both axis offsets are within range.
			int a = 0;
			if (Math.abs(l - corner[6]) < cardValidRecognizeRangeX &&
					Math.abs(t - corner[7]) < cardValidRecognizeRangeY) {
				a++;
			}
			if (Math.abs(r - corner[0]) < cardValidRecognizeRangeX &&
					Math.abs(t - corner[1]) < cardValidRecognizeRangeY) {
				a++;
			}
			if (Math.abs(r - corner[2]) < cardValidRecognizeRangeX &&
					Math.abs(b - corner[3]) < cardValidRecognizeRangeY) {
				a++;
			}
			if (Math.abs(l - corner[4]) < cardValidRecognizeRangeX &&
					Math.abs(b - corner[5]) < cardValidRecognizeRangeY) {
				a++;
			}
			LogUtils.log(TAG, "isMatch, clip in preview range: [" + l + ", " + t + ", " + r + ", " + b + "]\n" +
					"valid recognize range: [" + cardValidRecognizeRangeX + ", " + cardValidRecognizeRangeY + "]" + "\n" +
					"object in preview coordinate: " + Arrays.toString(corner) + "\n" +
					"match num: " + a);
			// At least three of the four corners must fit; a miss resets matchCount to 0, so a
			// single qualifying frame already returns true.
			if (a > 2) {
				matchCount++;
			} else {
				matchCount = 0;
				return false;
			}
			return (matchCount >= 1);
		}

		public void postFrame(byte[] data, int width, int height) {
			LogUtils.log(TAG, "xxx adddetect " + width + " " + height);
			// Clearing first keeps the capacity-one queue from rejecting the add.
			if (frameQueue.size() >= 1) {
				frameQueue.clear();
			}
			frameQueue.add(data);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Open the default i.e. the first rear facing camera.
		try {
			// updatePreviewUI is called inside the same try, so a RuntimeException from the hook
			// also shows the failure dialog and stops the resume.
			mCamera = Camera.open(defaultCameraId);
			updatePreviewUI(mRootView, mCamera);
		} catch (RuntimeException e1) {
			e1.printStackTrace();
			showFailedDialogAndFinish();
			return;
		}
		cameraCurrentlyLocked = defaultCameraId;

		// Passing the supported sizes and calling requestLayout makes onMeasure pick previewSize
		// before surfaceChanged uses it.
		mPreview.camera = mCamera;
		if (null != mCamera) {
			List<Camera.Size> localSizes = mCamera.getParameters()
					.getSupportedPreviewSizes();
			mPreview.supportedPreviewSizes = localSizes;
			mPreview.requestLayout();
		}

		setDisplayOrientation();

		try {
			// Arms the first one-shot frame; later frames are armed by resumePreviewCallback.
			mCamera.setOneShotPreviewCallback(this);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// False on the first resume, when the surface callbacks configure the preview themselves.
		// On later resumes the surface already exists and is not recreated, so the callbacks are
		// invoked by hand, unless surfaceDestroyed reset the flag.
		if (mNeedInitCameraInResume) {
			mPreview.surfaceCreated(mPreview.surfaceHolder);
			mPreview.surfaceChanged(mPreview.surfaceHolder, 0,
					mPreview.surfaceView.getWidth(),
					mPreview.surfaceView.getHeight());

			mHandler.sendEmptyMessageDelayed(100, 100);
		}
		mNeedInitCameraInResume = true; // 下次resume就需要初始化预览
	}

	public void setCardType(int type) {
		// Records whether the card type is TYPE_BANKCARD.
		mPreviewForBankCard = type == TYPE_BANKCARD;
	}

	/**
	 * 设置预览画面的方向
	 */
	public void setDisplayOrientation() {
		int degrees = 0;
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(defaultCameraId, info);
		// Converts the display rotation to degrees so it can be subtracted from the sensor's
		// mounting angle.
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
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

		// The extra 360 keeps the result non-negative: sensor 90 with rotation 0 gives 90, and
		// sensor 90 with rotation 270 gives (90 - 270 + 360) % 360 = 180.
		int result = (info.orientation - degrees + 360) % 360;
		try {
			mCamera.setDisplayOrientation(result);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public boolean isSupported(String key, List<String> supported) {
		// A null list counts as unsupported rather than throwing.
		return supported != null && supported.indexOf(key) >= 0;
	}

	/**
	 * 弹出错误消息框
	 */
	public void showFailedDialogAndFinish() {
		// The message is Chinese when the default locale's language starts with "zh". The dialog
		// cannot be cancelled, so OK is the only way out and it finishes the activity.
		AlertDialog dlg = new AlertDialog.Builder(this)
				.setMessage(
						Locale.getDefault().getLanguage().startsWith("zh") ? "无法连接到相机,请检查权限设置"
								: "Fail to connect to camera service, Please check system permission setting.")
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Tracker.onClick(dialog, which);
						finish();
					}
				}).create();
		dlg.show();
	}

	/**
	 * Hosts the SurfaceView first, then the info text and the overlay; onLayout relies on child 0
	 * being the SurfaceView. It also chooses previewSize and applies camera parameters when the
	 * surface changes.
	 */
	public class PreviewView extends ViewGroup implements
			SurfaceHolder.Callback {
		public SurfaceView surfaceView = null;
		public SurfaceHolder surfaceHolder = null;
		public Size previewSize = null;
		public List<Size> supportedPreviewSizes = null;
		public Camera camera = null;
		public OverlayView overlayView = null;
		public TextView previewInfoText = null;

		public PreviewView(Context context) {
			super(context);

			surfaceView = new SurfaceView(context);
			addView(surfaceView);

			previewInfoText = new TextView(context);
			addView(previewInfoText);

			overlayView = new OverlayView(context);
			overlayView.matchColor = mColorMatch;
			overlayView.normalColor = mColorNormal;
			addView(overlayView);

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
				// When boolAllScreen is true the surface fills the whole view. Otherwise it keeps
				// the preview aspect, with width and height swapped for portrait.
				if (!boolAllScreen) {
					if (previewSize != null) {
						previewWidth = previewSize.height;
						previewHeight = previewSize.width;
					}
				}

				// Center the child SurfaceView within the parent.
				if (width * previewHeight > height * previewWidth) {
					final int scaledChildWidth = previewWidth * height
							/ previewHeight;
					child.layout((width - scaledChildWidth) / 2, 0,
							(width + scaledChildWidth) / 2, height);
					overlayView.layout((width - scaledChildWidth) / 2, 0,
							(width + scaledChildWidth) / 2, height);
				} else {
					// Example with boolAllScreen false, view 1080x2160 and preview 1920x1080:
					// 1080*1920 is less than 2160*1080, so the height becomes 1920 and the surface
					// spans y 120 to 2040.
					final int scaledChildHeight = previewHeight * width
							/ previewWidth;
					child.layout(0, (height - scaledChildHeight) / 2, width,
							(height + scaledChildHeight) / 2);
					overlayView.layout(0, (height - scaledChildHeight) / 2,
							width, (height + scaledChildHeight) / 2);
				}
			}
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			final int width = resolveSize(getSuggestedMinimumWidth(),
					widthMeasureSpec);
			final int height = resolveSize(getSuggestedMinimumHeight(),
					heightMeasureSpec);
			setMeasuredDimension(width, height);

			// Sizes are chosen only once the camera's supported sizes have been supplied by
			// onResume; until then only the measured size is set.
			if (supportedPreviewSizes != null) {
				float screenRatio;
				if (width > height) {
					screenRatio = (float) width / (float) height;
				} else {
					screenRatio = (float) height / (float) width;
				}
				int screenResolution = width*height;
				LogUtils.log("Preview", "view width: " + width +
								", height: " + height +
								", radio:" + screenRatio //未带方向
								+", resolution:"+screenResolution
						);

				// Sizes below a third of the view's pixel count are not considered; a 1080x1920
				// view gives a threshold of 691,200, so 640x480 at 307,200 is skipped.
				int compatibleThreshold = (int)(width * height /3.0);
				float optimalRatioDiff = Float.MAX_VALUE;
				Size optimalPreviewSize = null;
				Size secondOptimalPreviewSize = null;
				for (Size size : supportedPreviewSizes) {
					float ratio;
					int w = size.width;
					int h = size.height;
					if (w > h) {
						ratio = (float) w / h;
					} else {
						ratio = (float) h / w;
					}
					int resolution = w * h;

					LogUtils.log("Preview",
							"preview width:" + size.width +
									", height:" + size.height +
									", ratio:" + ratio +
									", resolution:" + resolution
							);

					if (resolution >= compatibleThreshold) {
						// 预览的高宽比与显示区域的高宽比也要基本一致
						final float ratioDiff = Math.abs(screenRatio - ratio);
						LogUtils.log("Preview", "distortion rate: " + ratioDiff);
						// Picks the smallest aspect difference, breaking ties by larger
						// resolution. For a 1.778 view, 1920x1080 and 1280x720 both differ by 0,
						// and 1920x1080 wins on pixels.
						if (optimalPreviewSize == null
								|| ratioDiff < optimalRatioDiff) {
							optimalPreviewSize = size;
							optimalRatioDiff = ratioDiff;
						} else if (Float.compare(ratioDiff, optimalRatioDiff) == 0
								&& resolution > optimalPreviewSize.width
								* optimalPreviewSize.height) {
							// 如果预览的高宽比与显示区域的高宽比相同，则选取分辨率最大的
							optimalPreviewSize = size;
							optimalRatioDiff = ratioDiff;
						}
					}
					//保存最大分辨率
					if (secondOptimalPreviewSize == null
							|| resolution > secondOptimalPreviewSize.width
							* secondOptimalPreviewSize.height) {
						secondOptimalPreviewSize = size;
					}
				}

				// Can't find the compatible size.
				if (optimalPreviewSize == null){
					LogUtils.log("Preview", "Don't find compatible, use max.");
					optimalPreviewSize = secondOptimalPreviewSize;
				}

				// onLayout and surfaceChanged both read this; surfaceChanged needs it to be
				// non-null.
				previewSize = optimalPreviewSize;
				LogUtils.log("Preview", "selected preview size, width: " + previewSize.width +
						", height: " + previewSize.height);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			if (camera != null) {
				Camera.Parameters parameters = camera.getParameters();
				// This rotation applies to captured pictures, not to the preview, whose
				// orientation comes from setDisplayOrientation.
				parameters.setRotation(90);
				parameters.setPreviewSize(previewSize.width, previewSize.height);
				parameters.setPreviewFormat(ImageFormat.NV21);

				requestLayout();

				previewInfoText.setText("preview："+previewSize.width+","+previewSize.height);

				List<Camera.Size> PictureSizes = parameters.getSupportedPictureSizes();
				int pictureSize = Integer.MAX_VALUE;
				Camera.Size useSize = null;
				// Picks the picture size whose pixel count is nearest 4,000,000: 2592x1944 is off
				// by 1,038,848 and beats 1600x1200, which is off by 2,080,000.
				int targetArea = 2000 * 2000;//简单策略，400w
				for (Camera.Size size : PictureSizes) {
					int i = Math.abs(size.width * size.height-targetArea);
					if (i < pictureSize) {
						pictureSize = i;
						useSize = size;
					}
				}
				if (useSize != null)
				parameters.setPictureSize(useSize.width,useSize.height);
				// Important: Call startPreview() to start updating the preview
				// surface.
				camera.setParameters(parameters);
				camera.startPreview();
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// The Surface has been created, tell the camera where to draw.
			try {
				if (camera != null) {
					// Connects the camera to the surface before startPreview is called in
					// surfaceChanged; any failure shows the dialog, which finishes the activity.
					camera.setPreviewDisplay(holder);
				}
			} catch (Exception ex) {
				showFailedDialogAndFinish();
				LogUtils.log("Preview", "IOException caused by setPreviewDisplay()", ex);
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Surface will be destroyed when we return, so stop the preview.
			if (camera != null) {
				try {
					camera.stopPreview();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// Tells the next onResume to leave setup to the real surface callbacks, since the
			// surface will be recreated.
			mNeedInitCameraInResume = false;
		}
	}

	@SuppressLint("InlinedApi")
	public class OverlayView extends View {
		public Path clipPath = new Path();
		public RectF clipRect = new RectF();
		/**
		 * Stroke width, set to 4 dp in the constructor.
		 */
		public float clipLineWidth = 0;
		/**
		 * Length of each corner arm in raw pixels, not scaled by density.
		 */
		public float clipLineHeight = 80;
		public Paint paint = null;
		public boolean matched = false;
		public int matchColor = 0xFF01D2FF;
		public int normalColor = 0xFF2A7DF3;

		public OverlayView(Context context) {
			super(context);

			paint = new Paint();
			paint.setColor(Color.RED);
			clipLineWidth = 4 * getResources().getDisplayMetrics().density;
			// Software rendering is used because hardware-accelerated canvases on older Android
			// versions don't support clipPath, which onDraw depends on.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		public void onDraw(Canvas canvas) {
			canvas.save();
			// DIFFERENCE clipping excludes the rectangle, so the 0xAA black tint covers only the
			// area around the frame.
			canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
			canvas.drawColor(0xAA000000);
			canvas.drawRoundRect(clipRect, 0, 0, paint);
			canvas.restore();
			if (matched) {
				paint.setColor(matchColor);
			} else {
				paint.setColor(normalColor);
			}
			final float cornerLineHeight = clipLineHeight;
			final float cornerLineWidth = clipLineWidth;
			paint.setStrokeWidth(cornerLineWidth);
			// Lines are inset by half the stroke so they sit inside the frame edge; 4 dp at
			// density 3 is 12 px, giving an offset of 6 px.
			float cornerOffset = cornerLineWidth / 2;

			canvas.drawLine(clipRect.left, clipRect.top + cornerOffset,
					clipRect.left + cornerLineHeight + cornerOffset,
					clipRect.top + cornerOffset, paint);
			canvas.drawLine(clipRect.left + cornerOffset, clipRect.top + cornerOffset,
					clipRect.left + cornerOffset, clipRect.top
							+ cornerLineHeight + cornerOffset, paint);

			canvas.drawLine(clipRect.right - cornerLineHeight - cornerOffset,
					clipRect.top + cornerOffset, clipRect.right,
					clipRect.top + cornerOffset, paint);
			canvas.drawLine(clipRect.right - cornerOffset, clipRect.top + cornerOffset,
					clipRect.right - cornerOffset, clipRect.top
							+ cornerLineHeight + cornerOffset, paint);

			canvas.drawLine(clipRect.right - cornerLineHeight - cornerOffset,
					clipRect.bottom - cornerOffset, clipRect.right,
					clipRect.bottom - cornerOffset, paint);
			canvas.drawLine(clipRect.right - cornerOffset, clipRect.bottom
					- cornerLineHeight - cornerOffset, clipRect.right
					- cornerOffset, clipRect.bottom - cornerOffset, paint);

			canvas.drawLine(clipRect.left, clipRect.bottom - cornerOffset,
					clipRect.left + cornerLineHeight + cornerOffset,
					clipRect.bottom - cornerOffset, paint);
			canvas.drawLine(clipRect.left + cornerOffset, clipRect.bottom
					- cornerLineHeight - cornerOffset, clipRect.left
					+ cornerOffset, clipRect.bottom - cornerOffset, paint);
		}

		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);


			// For a 1080x1920 overlay: left 135, right 945, height 810/0.618, about 1310.7, which
			// is under the 1728 limit, so top is about 304.6. For 1080x1200 the height exceeds the
			// 1080 limit, so top becomes 60 and the width shrinks to 1080*0.618, making left about
			// 206.3.
			float layoutW = getWidth();
			float layoutH = getHeight();
			// 采集框高度最多占视图高度的 90%
			float insetH = layoutH - layoutH * 0.05f * 2;

			// 左右各留 12.5%，宽高比按 0.618 计算预览框
			float left = layoutW * 0.125f;
			float right = layoutW - left;
			float top = (layoutH - (right - left) / 0.618f) / 2;
			float bottom = layoutH - top;
			if (bottom - top > insetH) {
				top = (layoutH - insetH) / 2;
				bottom = layoutH - top;
				left = (layoutW - (bottom - top) * 0.618f) / 2;
				right = layoutW - left;
			}

			// The offsets are clamped so a shift can never move the frame past the view's left or
			// top edge; at zero the frame stays centred.
			int offsetX = 0;
			int offsetY = 0;
			if (Math.abs(offsetX) > left) {
				offsetX = (int) left;
			}
			if (Math.abs(offsetY) > top) {
				offsetY = (int) top;
			}
			left += offsetX;
			right += offsetX;
			top += offsetY;
			bottom += offsetY;

			LogUtils.log(TAG, "clip range, left: " + left +", top: " + top
					+ ", right: " + right + ", bottom: " + bottom);

			RectF rect = new RectF(left, top, right, bottom);

			clipPath.reset();
			clipRect.set(rect);
			clipPath.addRoundRect(clipRect, 0, 0, Path.Direction.CW);

			// Passes the frame's top edge so the tips text can sit just above it; mHasAddTips
			// stops repeat additions.
			addTipsView((int) clipRect.top);
		}
	}



	/**
	 * See onResume; it is set true at the end of each resume and false in surfaceDestroyed.
	 */
	public boolean mNeedInitCameraInResume = false;
	private String mTips;

	private boolean mPreviewForBankCard;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch is forwarded to Tracker before normal dispatch, so tracking never changes
		// how the event is handled.
		Tracker.dispatchTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}
