/*
 * Shows a full-screen portrait camera preview with a framing box, and runs a background loop that
 * looks for a card inside that box. onCreate picks the back camera, onResume opens it and onPause
 * releases it. onPreviewFrame copies each one-shot frame into previewData; the first frame starts
 * DetectThread and a Handler loop that autofocuses every two seconds. DetectThread maps the
 * overlay's box into frame coordinates, hands the frame to the detectBorder hook, checks the
 * returned corners against the box, calls the recognizeCard hook and then requests the next frame.
 * The camera callbacks, the worker thread and the UI share previewData, mCamera and the overlay's
 * matched flag, while addTipsView adds hint text and optional close and flash buttons.
 */
package com.pelrofen.sdk.vpumorecardpicprekv.idcardscan;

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
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.pelrofen.sdk.vpumorecardpicprekv.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;

@SuppressWarnings({ "deprecation", "serial" })
public class ISBaseScanActivity extends Activity implements PreviewCallback
{
	private final static String TAG = "ISBaseScanActivity";
	
	// Keys of the launching intent's extras, read in onCreate. EXTRA_KEY_ORIENTATION switches on
	// mSmallCardRectMode only when it equals ORIENTATION_VERTICAL; any other value, or none,
	// leaves it off.
	public static final String EXTRA_KEY_COLOR_MATCH 				= "EXTRA_KEY_COLOR_MATCH";	
	public static final String EXTRA_KEY_COLOR_NORMAL 				= "EXTRA_KEY_COLOR_NORMAL";
	public static final String EXTRA_KEY_ORIENTATION 				= "EXTRA_KEY_ORIENTATION";
	public static final String EXTRA_KEY_DEBUG_MODE 				= "EXTRA_KEY_DEBUG_MODE";
	public static final String EXTRA_KEY_TIPS 						= "EXTRA_KEY_TIPS";	
	public static final String EXTRA_KEY_SHOW_CLOSE      			= "EXTRA_KEY_SHOW_CLOSE" ;
	public static final String EXTRA_KEY_TIPS_FONT_SIZE  			= "EXTRA_KEY_TIPS_FONT_SIZE"  ;
	public static final String EXTRA_KEY_TIPS_FONT_COLOR 			= "EXTRA_KEY_TIPS_FONT_COLOR" ;
	public static final String EXTRA_KEY_BOOL_ALL_SCREEN 			= "EXTRA_KEY_BOOL_ALL_SCREEN" ;
	public static final String EXTRA_KEY_BOOL_SUPPORT_PAD_UI 		= "EXTRA_KEY_BOOL_SUPPORT_PAD_UI" ;
	public static final String ORIENTATION_VERTICAL 					= "ORIENTATION_VERTICAL";
	public static final String ORIENTATION_HORIZONTAL 					= "ORIENTATION_HORIZONTAL";
	public static final String EXTRA_DEFAULT_CARD_VALID_RANGE = "EXTRA_DEFAULT_CARD_VALID_RANGE";
	// Tolerance, in preview-frame pixels, for how far a detected corner may lie from a box corner.
	// Being static, a value read from one launch's intent stays in effect for later launches in
	// the same process that omit the extra.
	private static int DEFAULT_CARD_VALID_RANGE = 300;
	public final int TYPE_BANKCARD = 0;
	public final int TYPE_IDCARD = 1;
	private String mTips = null;
	
	public static final String EXTRA_KEY_APP_KEY="EXTRA_KEY_APP_KEY";	
	public boolean mDebugMode=false;	

	private CameraPreview mPreview = null;

	public int numberOfCameras;
	public int cameraCurrentlyLocked;

	// The first rear facing camera
	public int defaultCameraId;

	private int tipFontSize;
	private int tipFontColor= Color.WHITE ;
	private boolean mPreviewForBankCard=false ;

	// Size of the latest preview frame, updated on every onPreviewFrame; DetectThread reads it
	// once, when it starts.
	public int previewWidth;
	public int previewHeight;

	// Overlay corner colors. When the activity has an intent, onCreate replaces both with the
	// extras or with its own defaults before the preview is built.
	private int mColorNormal 	= 0xff2a7df3;
	private int mColorMatch 	= 0xff01d2ff;

	public RelativeLayout mRootView = null;
	public TextView tips;

	private boolean mShowClose		= false ;
	private boolean mBoolSupportPad	= false;
	// Set when the orientation extra is ORIENTATION_VERTICAL. It keeps the controls upright at the
	// top in addTipsView, and yuv2rgba adds a further 90 degree turn when it is set.
	public boolean mSmallCardRectMode = false;
	// Guards addTipsView so that its views are added only once.
	public boolean mHasAddTips = false ;
	// Tracks whether the torch was last switched on through the flash button.
	public boolean isFlight = false ;  
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// requestWindowFeature has to run before any content is set, so it comes before
		// setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		LogUtils.log(TAG, "ISBaseScanActivity", "coming no set requestWindowFeature");
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (Build.VERSION.SDK_INT < 19)
		{
			getWindow().getDecorView().setSystemUiVisibility(View.GONE);
		}
		else
		{
			// Sticky immersive mode keeps the status and navigation bars hidden and shows them
			// only briefly after a swipe.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}

		if (Build.VERSION.SDK_INT >= 19)
		{
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

		Intent intent = getIntent();
		String strMode = null;
		if (intent != null) {
			strMode = intent.getStringExtra(ISBaseScanActivity.EXTRA_KEY_ORIENTATION);
			// These defaults differ from the field initializers: when an intent is present but the
			// color extras are absent, the matched color becomes white and the normal color green.
			mColorMatch = intent.getIntExtra(ISBaseScanActivity.EXTRA_KEY_COLOR_MATCH, 0xffffffff);
			mColorNormal = intent.getIntExtra(ISBaseScanActivity.EXTRA_KEY_COLOR_NORMAL, 0xff00ff00);
			mTips = intent.getStringExtra(ISBaseScanActivity.EXTRA_KEY_TIPS);
			mShowClose  = intent.getBooleanExtra(ISBaseScanActivity.EXTRA_KEY_SHOW_CLOSE, false) ;
			tipFontSize = intent.getIntExtra(ISBaseScanActivity.EXTRA_KEY_TIPS_FONT_SIZE, 16);
			tipFontColor= intent.getIntExtra(ISBaseScanActivity.EXTRA_KEY_TIPS_FONT_COLOR, tipFontColor);
			tipFontColor= intent.getIntExtra(ISBaseScanActivity.EXTRA_KEY_TIPS_FONT_COLOR, tipFontColor);
			DEFAULT_CARD_VALID_RANGE = intent.getIntExtra(ISBaseScanActivity.EXTRA_DEFAULT_CARD_VALID_RANGE,DEFAULT_CARD_VALID_RANGE);
			mBoolSupportPad = intent.getBooleanExtra(EXTRA_KEY_BOOL_ALL_SCREEN, true);
		}
		if (strMode != null && strMode.equals(ORIENTATION_VERTICAL)) {
			mSmallCardRectMode = true;
		}

		// Built only after the extras are read, because CameraPreview's constructor copies
		// mColorMatch and mColorNormal into its overlay.
		mPreview = new CameraPreview(this);

		DisplayMetrics dm = getResources().getDisplayMetrics(); 
		float density = dm.density;

		RelativeLayout layout = new RelativeLayout(this);
		layout.setBackgroundColor(0xaa666666);
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		
		// The preview fills the root layout, and addTipsView later adds its views on top of this
		// same layout through mRootView.
		layout.addView(mPreview, rllp);

		RelativeLayout.LayoutParams rllp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		rllp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		rllp2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		rllp2.bottomMargin = (int) (50 * density);

		setContentView(layout);
		LogUtils.log(TAG, "ISBaseScanActivity", "coming setContentView");
		mRootView = layout;

		// Find the total number of cameras available
		numberOfCameras = Camera.getNumberOfCameras();

		// Find the ID of the rear facing camera
		CameraInfo cameraInfo = new CameraInfo();
		// On Samsung devices the loop stops early only when camera 0 faces back; otherwise each
		// later back camera overwrites the choice, so the last one wins. On other brands the first
		// back camera wins. With no back camera, or when every getCameraInfo call throws,
		// defaultCameraId stays 0.
		for (int i = 0; i < numberOfCameras; i++) {
			LogUtils.log(TAG, "Camera index", "" + i);
			try {
				Camera.getCameraInfo(i, cameraInfo);
				String brand = Build.BRAND.toLowerCase();
				LogUtils.log(TAG, "Build.BRAND", brand);
				if ("samsung".equals(brand)) {
					if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
						LogUtils.log(TAG, "Camera defaultCameraId", "" + i);
						defaultCameraId = i;
						if (i == 0) {
							break;
						}
					}
				} else if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
					LogUtils.log(TAG, "Camera defaultCameraId", "" + i);
					defaultCameraId = i;
					break;
				}
			} catch (Exception ex) {

			}
		}

		// A tap on the preview requests a single autofocus with no callback. The null check covers
		// taps while no camera is open, as between onPause and onResume.
		mPreview.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				Tracker.onClick(view);
				try
				{
					if(null!=mCamera)
					{
						mCamera.autoFocus(null);
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			};
		});
		
	
	}
	
    @Override
    public void onDestroy() 
    {
    	this.mDetectThread = null;
    	previewData = null;
    	// Pending autofocus messages are removed so that the main-thread Handler does not fire
    	// after the activity is gone.
    	mHandler.removeMessages(100);
        super.onDestroy();
    }

	@Override
	public void onPause() {
		super.onPause();
		// mCamera is cleared before release so that the autofocus Handler, the preview click and
		// resumePreviewCallback see null and leave the released camera alone. The one-shot
		// callback is removed first so that no frame is delivered during release.
		if (null != mCamera) {
			Camera cameraTemp = mCamera; 
			mCamera = null;
			try {
				 cameraTemp.setOneShotPreviewCallback(null);
				 mPreview.camera = null;
				 cameraTemp.release();
				    
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	
	// Latest frame copy, written on the main thread by onPreviewFrame and read by DetectThread.
	// Each new frame replaces the whole array rather than writing into the old one.
	public byte[] previewData = null;
	// Recognition hook, returning 0 here. DetectThread stops on any result above zero. A result of
	// -1 or -2 shows a hint to place the front or the back of the ID card, -3 restores the
	// configured tip, and any other value changes nothing.
	public int recognizeCard(byte[] data, final int w, final int h) {
        return 0;
    }
	
	// Asks the camera for one more preview frame. The detect loop calls this after every pass, so
	// frames keep arriving only while detection runs.
	private void resumePreviewCallback(){
		if (null != mCamera) {
			try{
				mCamera.setOneShotPreviewCallback(this);
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	// A single worker, started on the first frame. It runs until recognizeCard succeeds, the
	// buffer has length 1, or an exception ends run. It does not wait for a new frame between
	// passes, so it may process the same previewData more than once.
	public class DetectThread extends Thread {

		public int frameWidth;
		public int frameHeight;

		/**
		 * Counts consecutive frames with at least three corners within tolerance; any frame with
		 * fewer resets it to zero.
		 */
		public int matchCount;

		public DetectThread() {
			new ArrayBlockingQueue<int[]>(1);
			matchCount = 0;
		}

		/**
		 * data holds four corners as x,y pairs, already turned into portrait preview coordinates.
		 * Pairs 0 to 3 are checked against the box's top-right, bottom-right, bottom-left and
		 * top-left corners. A corner counts when it lies within validX horizontally and within
		 * validY vertically.
		 */
		public boolean isMatch(float left, float top, float right, float bottom, float validX, float validY, int[] data) {
			boolean match = false;
			int count = 0;
			if (Math.abs(left - data[6]) < validX && Math.abs(top - data[7]) < validY) {
				count++;
			}
			if (Math.abs(right - data[0]) < validX && Math.abs(top - data[1]) < validY) {
				count++;
			}
			if (Math.abs(right - data[2]) < validX && Math.abs(bottom - data[3]) < validY) {
				count++;
			}
			if (Math.abs(left - data[4]) < validX && Math.abs(bottom - data[5]) < validY) {
				count++;
			}

			LogUtils.log(TAG, "isMatch, clip in preview range: [" + left + ", " + top + ", " + right + ", " + bottom + "]\n" +
					"valid recognize range: [" + validX + ", " + validY + "]\n" +
					"object in preview coordinate: " + Arrays.toString(data) + "\n" +
					"match num: " + count);

			// Three or four close corners are enough. Because matchCount is at least 1 right after
			// the increment, a single such frame already returns true. Example: box left 135, top
			// 377, validX 345 and validY 300; a top-left corner at (400, 600) differs by 265 and
			// 223, so it counts.
			if (count > 2) {
				matchCount++;
				if (matchCount >= 1) {
					match = true;
				}
			} else {
				matchCount = 0;
			}

			return match;
		}

		@Override
		public void run() {
			try {
				// The frame size and the box mapping are fixed once, at thread start; a later
				// change of preview size or overlay size is not picked up.
				frameHeight = previewHeight;
				frameWidth = previewWidth;
				RectF clipRect = mPreview.overlay.clipRect;
				
				LogUtils.log(TAG, "clip in view range: " + clipRect.toShortString());
				// Frames are landscape while the view is portrait, so the frame height spans the
				// view width and the frame width spans the view height. Example: a 1920x1080 frame
				// and a 1080x2160 view give scales 1.0 and 0.889, which turn the view box (135,
				// 424.7, 945, 1735.3) into (135, 377.5, 945, 1542.5).
				float relativeViewScaleWidth = (float) frameHeight / (float) mPreview.getWidth();
				float relativeViewScaleHeight = (float) frameWidth / (float) mPreview.getHeight();
				LogUtils.log(TAG, "preview relative view scale: [" + relativeViewScaleWidth + ", " + relativeViewScaleHeight + "]");
				float clipLeft = clipRect.left * relativeViewScaleWidth;
				float clipRight = clipRect.right * relativeViewScaleWidth;
				float clipTop = clipRect.top * relativeViewScaleHeight;
				float clipBottom = clipRect.bottom * relativeViewScaleHeight;
				LogUtils.log(TAG, "clip in view range: [" + clipLeft + ", " + clipTop + ", " + clipRight + ", " + clipBottom + "]");
				
				float clipViewWidth = clipRight - clipLeft;
				float clipViewHeight = clipBottom - clipTop;
				
				// previewRatio is the box's height over width after the uneven scaling, and
				// clipRatio is the same ratio on screen. The tolerance grows on the side where the
				// scaled box is relatively longer, by half the difference. Example: previewRatio
				// 1165/810 = 1.438 is below clipRatio 1.618, so validW = 300 + (810 - 1165 /
				// 1.618) / 2 = 300 + 45 = 345, and validH stays 300.
				float previewRatio = clipViewHeight / clipViewWidth;
				float clipRatio = clipRect.height() / clipRect.width();
				float validW;
				float validH;
				if (clipRatio > previewRatio) {
					validW = DEFAULT_CARD_VALID_RANGE + (clipViewWidth - clipViewHeight / clipRatio) / 2;
					validH = DEFAULT_CARD_VALID_RANGE;
				} else {
					validW = DEFAULT_CARD_VALID_RANGE;
					validH = DEFAULT_CARD_VALID_RANGE + (clipViewHeight - clipViewWidth * clipRatio) / 2;
				}
				
				LogUtils.log(TAG, "clip in view ratio: " + clipRatio + ", preview ratio: " + previewRatio + "\n" +
						"card valid recognize range: [" + validW + ", " + validH + "]" );
                while (true)
                {
                    // A buffer of exactly one byte ends the loop; the frames copied by
                    // onPreviewFrame are always width*height*3/2 bytes long.
                    if (previewData.length == 1) {
                        break;
                    }
                    // The box is passed in frame coordinates. The view's top and bottom become
                    // frame x, and the view's left and right become frame y measured from the
                    // opposite side. Example: with frame height 1080, box left 135 and right 945
                    // become 945 and 135.
                    int[] localbound = detectBorder(previewData, frameWidth, frameHeight, (int) clipTop, (int) (frameHeight - clipRight), (int) clipBottom, (int) (frameHeight - clipLeft));
                    
                    if (localbound != null) {
                        /**<识别到需要转换数据格式*/
                        int[] transfer = new int[8];
                        // Turns each frame point (x, y) back into portrait preview space as
                        // (frameHeight - y, x). Example: frame point (400, 900) with frame height
                        // 1080 becomes (180, 400).
                        for (int id = 0; id < 4; id++) {
                            transfer[2 * id] = frameHeight - localbound[2 * id + 1];
                            transfer[2 * id + 1] = localbound[2 * id];
                        }
                        boolean isMatch = isMatch(clipLeft, clipTop, clipRight, clipBottom,validW, validH, transfer);
						// matched is written from this thread but drawn on the UI thread;
						// postInvalidate is the variant of invalidate that may be called from a
						// non-UI thread.
						mPreview.overlay.matched = isMatch;
						mPreview.overlay.postInvalidate();
						if(isMatch){
							final int result = recognizeCard(previewData, frameWidth, frameHeight);
							if(result > 0){
								//success
								break;
							}
							// tips exists only once addTipsView has run, hence the null check.
							// Changing the text has to happen on the UI thread.
							runOnUiThread(new Runnable(){
								@Override
								public void run(){
									if(null != tips){
										if(result == -1){
											tips.setText("注意：请将身份证正面放入预览框");
										}else if(result == -2){
											tips.setText( "注意：请将身份证反面放入预览框");
										}else if (result == -3){
											tips.setText(mTips);
										}
									}
								}
							});
						}
                    } 
                    else {
                        mPreview.overlay.matched = false;
                        mPreview.overlay.postInvalidate();
                    }

                    resumePreviewCallback();
				}//end of while
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
	
	// Only TYPE_BANKCARD sets the flag. It affects the hint only if this is called before
	// addTipsView, which reads it once.
	public void setCardType(int type)
	{
		mPreviewForBankCard = (type==TYPE_BANKCARD);
	}
	
	// False until the first onResume ends, and false again after surfaceDestroyed. When it is true
	// the surface has survived the pause, so no surfaceCreated or surfaceChanged callback will
	// come and onResume calls them itself.
	public boolean mNeedInitCameraInResume=false;
	
	@Override
	public void onResume() 
	{
		super.onResume(); 

		// Open the default i.e. the first rear facing camera.
		try {
			// If opening fails, the dialog is shown and onResume returns, so mCamera stays null
			// and none of the setup below runs. updatePreviewUI is an empty hook here, called with
			// the newly opened camera.
			mCamera = Camera.open(defaultCameraId);
            updatePreviewUI(mRootView, mCamera);
		} catch (RuntimeException e) {
			e.printStackTrace();
			showFailedDialogAndFinish();
			return;
		}

		cameraCurrentlyLocked = defaultCameraId;

		// The preview's camera must be set before the surface callbacks run, since they configure
		// and start whichever camera it holds. Setting supportedPreviewSizes and requesting layout
		// lets onMeasure choose previewSize, which surfaceChanged needs.
		mPreview.camera = mCamera;
		if (mCamera != null) {
			mPreview.supportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
			mPreview.requestLayout();			
		}
		
		setDisplayOrientation();
		try{
			// Registers for exactly one frame; every later frame is requested by the detect loop
			// through resumePreviewCallback.
			mCamera.setOneShotPreviewCallback(this);
		}catch(Exception e){
			e.printStackTrace();
		}
		if(mNeedInitCameraInResume){
			mPreview.surfaceCreated(mPreview.holder);
			mPreview.surfaceChanged(mPreview.holder, 0, mPreview.surfaceView.getWidth(), mPreview.surfaceView.getHeight());
			
			// Restarts the autofocus cycle, which stopped rescheduling once onPause cleared
			// mCamera.
			mHandler.sendEmptyMessageDelayed(100, 100);
		} 
		
		mNeedInitCameraInResume=true;
	}
	
	// Rotates the preview to match the display, using the camera's mounting angle minus the screen
	// rotation. Example: a sensor mounted at 90 degrees with the screen at ROTATION_0 gives (90 -
	// 0 + 360) % 360 = 90, and at ROTATION_90 gives 0. It reads the info of defaultCameraId, the
	// camera that onResume opens.
	public void setDisplayOrientation() {
	    int result;
	    CameraInfo info = new CameraInfo();
	    Camera.getCameraInfo(defaultCameraId, info);
	    int rotation = getWindowManager().getDefaultDisplay().getRotation();
	    int degrees = 0;
	    switch (rotation) {
	        case Surface.ROTATION_0: degrees = 0; break;
	        case Surface.ROTATION_90: degrees = 90; break;
	        case Surface.ROTATION_180: degrees = 180; break;
	        case Surface.ROTATION_270: degrees = 270; break;
	    }
	    result = (info.orientation - degrees + 360) % 360;

		try {
			mCamera.setDisplayOrientation(result);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void showFailedDialogAndFinish(){
        // The message is in Chinese when the default locale's language starts with zh and in
        // English otherwise. The dialog cannot be cancelled, so OK, which finishes the activity,
        // is the only way out.
        new AlertDialog.Builder(this).setMessage(Locale.getDefault().getLanguage().startsWith("zh") ? "无法连接到相机,请检查权限设置" : "Fail to connect to camera service, Please check system permission setting.")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Tracker.onClick(dialog, which);
                        finish();
                    }
                })
                .create()
                .show();
	}

	// Turns an NV21 frame into a Bitmap by compressing it to JPEG at quality 80 and decoding the
	// result. With a boundary, the bitmap is cut to the box around the four x,y points and rotated
	// by rotate, plus 90 more degrees in small-card mode. Example: points (100,50), (500,60),
	// (490,300) and (110,290) give a 400x250 crop starting at (100,50), before rotation. Any
	// exception returns null.
	public Bitmap yuv2rgba(byte[] data, int w, int h, int[] boundary, int rotate) {
		Bitmap bitmap = null;
		try {
			YuvImage image = new YuvImage(data, ImageFormat.NV21, w, h, null);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			image.compressToJpeg(new Rect(0, 0, w, h), 80, baos);
			bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
			if (boundary == null) {
				return bitmap;
			} else {
				Matrix m = new Matrix();
				m.postRotate(rotate);
				if (mSmallCardRectMode) {
					m.postRotate(90);
				}

				int minx = Integer.MAX_VALUE;
				int maxx = 0;
				int miny = Integer.MAX_VALUE;
				int maxy = 0;
				for (int i = 0; i < 4; i++) {
					if (minx > boundary[2 * i]) {
						minx = boundary[2 * i];
					}
					if (maxx < boundary[2 * i]) {
						maxx = boundary[2 * i];
					}
					if (miny > boundary[2 * i + 1]) {
						miny = boundary[2 * i + 1];
					}
					if (maxy < boundary[2 * i + 1]) {
						maxy = boundary[2 * i + 1];
					}
				}
				Bitmap tBitmap = Bitmap.createBitmap(bitmap, minx, miny, maxx - minx, maxy - miny, m, false);
				bitmap.recycle();
				bitmap = tBitmap;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) 
	{
		// The size is read from the camera on every frame rather than cached, so previewWidth and
		// previewHeight follow whatever size surfaceChanged set.
		Camera.Size sizeInfo=camera.getParameters().getPreviewSize();
		LogUtils.log(TAG, "onPreviewFrame, size w: "+sizeInfo.width+", h: "+ sizeInfo.height+", data len: "+ data.length);
		
		this.previewWidth  = sizeInfo.width ;
		this.previewHeight = sizeInfo.height ;
		
		// Each frame is copied, as NV21 (a full Y plane plus half as much interleaved chroma, e.g.
		// 3,110,400 bytes for 1920x1080), into an array of its own, so that the detect thread
		// reads a buffer neither the camera nor a later frame overwrites.
		byte[] frame = new byte[previewWidth * previewHeight * 3 / 2];
	        System.arraycopy(data, 0, frame, 0, previewWidth * previewHeight * 3 / 2);
	        previewData = frame;
       
	        // Only the first frame after creation finds no thread; it starts DetectThread and the
	        // autofocus cycle. Later frames only replace previewData for the loop that is already
	        // running.
	        if (null == mDetectThread){
	        	mDetectThread = new DetectThread();
				mDetectThread.start();
				mHandler.sendEmptyMessageDelayed(100, 100);
	        }  
	}
	
	// Empty hooks. updatePreviewUI is called from onResume right after the camera opens, and
	// closePreviewUI is called by the close button of the rotated tips layout.
	public void updatePreviewUI(RelativeLayout rootView, Camera camera) {
	}
	public void closePreviewUI() {
	}

	public Camera    mCamera 		= null;
	public DetectThread mDetectThread 	= null ;
	// Detect border
	public int[] detectBorder(byte[] pic, int w, int h, int top, int invertedRight, int bottom, int invertedLeft) {
		return null;
	}
	
	
	// Runs on the main looper. Message 100 asks for an autofocus and reschedules itself while a
	// camera is open. onPause ends the cycle by clearing mCamera, and onDestroy removes any
	// pending message.
	public Handler mHandler = new Handler(Looper.getMainLooper())
	{
		public void handleMessage(Message msg) 
		{
			if(100==msg.what)
			{
				if(null!=mCamera)
				{
					try
					{
						mCamera.autoFocus(null);
					} catch (Exception e) 
					{
						e.printStackTrace();
					}			
					
					if(null!=mCamera)
					{
						// autofocus every 2s
						mHandler.sendEmptyMessageDelayed(100, 2000);
					}					
				}
			}
			super.handleMessage(msg);
		};
	};

    /**
	 * Determine if a 'value' is contained in candidate list
	 */
	public boolean isSupported(String value, List<String> items) {
		// A null list counts as not supported.
		if (items != null) {
			int pos = items.indexOf(value);
			if (pos >= 0) {
				return true;
			}
		}
		return false;
	}

	
	/** View to draw a cropped overlay to narrow the visible area of the surface */
	@SuppressLint("InlinedApi")
	public class OverlayView extends View 
	{
		/**
		 * clipPath and clipRect describe the same box. onSizeChanged sets both, and DetectThread
		 * reads clipRect to locate the box in frame coordinates.
		 */
		public Path 	clipPath 	= new Path();
		public RectF 	clipRect 	= new RectF();
		public float 	strokeWidth = 0.0f;
		/**
		 * Corner arm length in pixels, not scaled by density, unlike strokeWidth, which the
		 * constructor sets to 4dp.
		 */
		public float 	cornorLength = 80.0f;
		public Paint 	paint 	  	= null;
		public boolean 	matched 	= false; 
		public int matchColor 	= 0xff01d2ff;
		public int normalColor 	= 0xff2a7df3;

		public OverlayView(Context context)
		{
			super(context);
			this.paint = new Paint();
			paint.setColor(Color.RED);
			strokeWidth = 4.0f*(getResources().getDisplayMetrics().density);
			// A software layer keeps the path clipping in onDraw working whatever the hardware
			// acceleration setting.
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		@Override
		public void onDraw(Canvas canvas) 
		{
			canvas.save();
			// Clipping with DIFFERENCE leaves the box out, so only the area around it is darkened
			// and the preview stays clear inside.
			canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
			canvas.drawColor(0xaa000000);
			canvas.drawRoundRect(clipRect, 0, 0, paint);
			canvas.restore();

			
			if (matched) {
				paint.setColor(matchColor);
			} else {
				paint.setColor(normalColor);
			}
			
			
			// 画四个角，每次画两条相邻的直线
			float lineLength = cornorLength;
			float strokeWidth = this.strokeWidth;
			paint.setStrokeWidth(strokeWidth);
			// Each corner gets one horizontal and one vertical line. The lines are offset by half
			// a stroke so that the stroke's outer edge lies on the box edge, and each reaches
			// lineLength plus half a stroke from its corner.
			canvas.drawLine(clipRect.left, clipRect.top + strokeWidth / 2, clipRect.left + lineLength + strokeWidth / 2, clipRect.top + strokeWidth / 2, paint);
			canvas.drawLine(clipRect.left + strokeWidth / 2, clipRect.top + strokeWidth / 2, clipRect.left + strokeWidth / 2, clipRect.top + lineLength + strokeWidth / 2, paint);
			canvas.drawLine(clipRect.right - lineLength - strokeWidth / 2, clipRect.top + strokeWidth / 2, clipRect.right, clipRect.top + strokeWidth / 2, paint);
			canvas.drawLine(clipRect.right - strokeWidth / 2, clipRect.top + strokeWidth / 2, clipRect.right - strokeWidth / 2, clipRect.top + lineLength + strokeWidth / 2, paint);
			canvas.drawLine(clipRect.right - lineLength - strokeWidth / 2, clipRect.bottom - strokeWidth / 2, clipRect.right, clipRect.bottom - strokeWidth / 2, paint);
			canvas.drawLine(clipRect.right - strokeWidth / 2, clipRect.bottom - lineLength - strokeWidth / 2, clipRect.right - strokeWidth / 2, clipRect.bottom - strokeWidth / 2, paint);
			canvas.drawLine(clipRect.left , clipRect.bottom - strokeWidth / 2, clipRect.left + lineLength + strokeWidth / 2, clipRect.bottom - strokeWidth / 2, paint);
			canvas.drawLine(clipRect.left + strokeWidth / 2, clipRect.bottom - lineLength - strokeWidth / 2, clipRect.left + strokeWidth / 2, clipRect.bottom - strokeWidth / 2, paint);
		}

		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh) 
		{
			super.onSizeChanged(w, h, oldw, oldh);

			// Example: a 1080x2160 view gives left 135 and right 945, so the 810-wide box is 810 /
			// 0.618 = 1310.7 tall, with top 424.7 and bottom 1735.3, which is within the 1944
			// limit. On a 2000x1000 view the 2427 height exceeds 900, so the box becomes 900 tall
			// and 556.2 wide, running from 721.9 to 1278.1.
			int width = getWidth();
			float height = getHeight();
			// the box keeps a 5% margin at top and bottom and a 0.618 width to height ratio
			float maxBoxHeight = height - 0.05f * height * 2;
			float viewWidth = width;
			float boxLeft = 0.125f * viewWidth;
			float boxRight = viewWidth - boxLeft;
			float boxTop = (height - (boxRight - boxLeft) / 0.618f) / 2;
			float boxBottom = height - boxTop;
			if (boxBottom - boxTop > maxBoxHeight)
			{
				boxTop = (height - maxBoxHeight) / 2;
				boxBottom = height - boxTop;
				boxLeft = (viewWidth - (boxBottom - boxTop) * 0.618f) / 2;
				boxRight = viewWidth - boxLeft;
			}

			int left = Math.abs(0) > boxLeft ? (int) boxLeft : 0;
			int top = Math.abs(0) > boxTop ? (int) boxTop : 0;

			float cx = boxLeft + left;
			float cx2 = boxRight + left;
			float cy = boxTop + top;
			float cy2 = boxBottom + top;
			LogUtils.log(TAG, "clip range, left: " + cx + ", top: " + cy + ", right: " + cx2 + ", bottom: " + cy2);
			RectF rect = new RectF(cx, cy, cx2, cy2);
			clipPath.reset();
			clipRect.set(rect);
			clipPath.addRoundRect(clipRect, 0, 0, Path.Direction.CW);
		}
	}

	/** A simple wrapper around a Camera and a SurfaceView that renders a preview of
	 * the Camera to the surface. */
	public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
		public SurfaceView surfaceView  = null;
		public SurfaceHolder holder 	            = null;
		/**
		 * Chosen by onMeasure and read by surfaceChanged.
		 */
		public Camera.Size previewSize 				= null;
		/**
		 * Set by onResume; onMeasure chooses no size while it is null.
		 */
		public List<Camera.Size> supportedPreviewSizes  = null;
		public Camera camera 		    = null;
		public OverlayView overlay 		= null;
		public TextView previewSizeText = null ;

		/**
		 * Children are added in this order: surface, size text, overlay. onLayout positions child
		 * 0 and the overlay.
		 */
		public CameraPreview(Context context) {
			super(context);
			surfaceView = new SurfaceView(context);
			addView(surfaceView);
			
			previewSizeText = new TextView(context);
			addView(previewSizeText);

			overlay = new OverlayView(context);
			overlay.matchColor = mColorMatch;
			overlay.normalColor = mColorNormal;
			addView(overlay);

			// Install a SurfaceHolder.Callback so we get notified when the
			// underlying surface is created and destroyed.
			holder = surfaceView.getHolder();
			holder.addCallback(this);
		}

		@Override
		public void onLayout(boolean changed, int l, int t, int r, int b) 
		{
			if (changed && getChildCount() > 0) 
			{
				final View child = getChildAt(0); 
				final int width  = r - l;
				final int height = b - t;
				// Since area / width equals height, the surface and the overlay both fill the
				// whole group. Layout runs only when the bounds changed.
				final int area   = width*height;

				// the area is compared with itself, so the else branch always runs
				if (area > area) {
					final int scaledChildWidth = area / height;
					child.layout((width - scaledChildWidth) / 2, 0, (width + scaledChildWidth) / 2, height);
					overlay.layout((width - scaledChildWidth) / 2, 0, (width + scaledChildWidth) / 2, height);
				} else {
					final int scaledChildHeight = area / width;
					child.layout(0, (height - scaledChildHeight) / 2, width, (height + scaledChildHeight) / 2);
					overlay.layout(0, (height - scaledChildHeight) / 2, width, (height + scaledChildHeight) / 2);
				}
			}
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// We purposely dismiss the aspect ratio of preview here to get the largest
			// non-distorted preview in the background
			final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
			final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
			setMeasuredDimension(width, height);

			if (supportedPreviewSizes != null) {

				// Among sizes with at least a third of the view's pixel count, this picks the one
				// whose long-to-short ratio is closest to the view's, taking the larger one on a
				// tie. Example: a 1080x2160 view (ratio 2.0, threshold 777,600) offered 1920x1080,
				// 1280x720 and 640x480 keeps 1920x1080. It comes first with distance 0.222,
				// 1280x720 ties but is smaller, and 640x480 is below the threshold.
				float displ5R;
				if(width>height){
					displ5R = (float)width/height;
				}else{
					displ5R = (float)height/width;
				}
				int displaySize = width*height;

				LogUtils.log("Preview", "view width: "+width + ", height: "+height + ", radio:" + displ5R +", resolution:" + displaySize);
				
				float headr = 0.0f;
				Size best = null;
				Size second = null;
				int arear = displaySize/3;
				for (Camera.Size supportSize : supportedPreviewSizes) {
					float ratio;
					if(supportSize.width > supportSize.height) {
						ratio = ((float) supportSize.width) / ((float) supportSize.height);
					}else{
						ratio = ((float) supportSize.height) / ((float) supportSize.width);
					}
					
					
					int area = supportSize.width * supportSize.height;
					LogUtils.log("Preview", "preview width:" + supportSize.width + ", height:" + supportSize.height + ", ratio:" + ratio + ", resolution:" + area);
					if (area >= arear) {
						
						final float dr = Math.abs(displ5R - ratio);
						LogUtils.log("Preview", "distortion rate: " + dr);
						if (best == null || dr < headr) {
							headr = dr;
							best = supportSize;
							continue;
						}
						if (dr == headr && area > best.width * best.height) {
							best = supportSize;
						}
					}

					// A size that has just become best skips this check through continue. When no
					// size reaches the threshold, none of them skips it, so the fallback is the
					// largest supported size.
					if (second == null || area > second.width * second.height) {
						second = supportSize;
					}
					
				}

				if (best == null) {
					LogUtils.log("Preview", "Don't find compatible, use max.");
					best = second;
				}

				LogUtils.log("Preview", "selected preview size, width: " + best.width + ", height: " + best.height);
				previewSize = best;
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// The Surface has been created, tell the camera where to draw.
			try {
                // Any failure, not only an IOException, shows the camera dialog that finishes the
                // activity.
                if (null != camera) {
                    camera.setPreviewDisplay(holder);
                }
            } catch (Exception exception) {
                showFailedDialogAndFinish();
                LogUtils.log("Preview", "IOException caused by setPreviewDisplay()", exception);
            }
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Surface will be destroyed when we return, so stop the preview.
			if (null != camera) {
				try
				{
			        camera.stopPreview();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			// Clearing the flag makes the next onResume wait for the real surface callbacks
			// instead of calling them itself.
			mNeedInitCameraInResume = false;
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			// Now that the size is known, set up the camera parameters and begin
			// the preview.
			if (null != camera) {
				Camera.Parameters parameters = camera.getParameters();
				// setRotation sets the orientation recorded for captured pictures only; the
				// preview's rotation comes from setDisplayOrientation.
				parameters.setRotation(90);
				// previewSize must already have been chosen by onMeasure, which in turn needs
				// supportedPreviewSizes set by onResume.
				parameters.setPreviewSize(previewSize.width, previewSize.height);
				parameters.setPreviewFormat(ImageFormat.NV21);
				
				requestLayout();
			
				previewSizeText.setText("preview：" + previewSize.width + "," + previewSize.height);
				// The picture size closest to 4,000,000 pixels is chosen. Example: 2592x1944
				// differs by 1,038,848 and 1920x1080 by 1,926,400, so 2592x1944 wins; on a tie the
				// earlier size stays.
				List<Size> pictureSizeList = parameters.getSupportedPictureSizes();
				int minVal = Integer.MAX_VALUE;
				int val = 0;
				Size picSize = null;
				for (Size size : pictureSizeList) {
					val = Math.abs(size.width * size.height - 2000 * 2000);
					if (val < minVal) {
						picSize = size;
						minVal = val;
					}
				}
				if (picSize != null) {
					parameters.setPictureSize(picSize.width, picSize.height);
				}
				
				camera.setParameters(parameters);
				// startPreview comes after setParameters so that frames, including the one for the
				// pending one-shot callback, arrive at the new size and format.
				camera.startPreview();
			}
		}
	}
	
	

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Each touch is reported to Tracker before normal dispatch, and the result is the
		// platform's own.
		Tracker.dispatchTouchEvent(ev);

		return super.dispatchTouchEvent(ev);
	}
	
//闪光灯---开关
	public static void turnLightOff(Camera mCamera) {
	    
	    if (mCamera == null) {
	        return;
	    }
	    
	    Parameters parameters = mCamera.getParameters();
	    if (parameters == null) {
	        return;
	    }

	    List<String> flashModes = parameters.getSupportedFlashModes();
	    String flashMode = parameters.getFlashMode();
	    // Check if camera flash exists
	    if (flashModes == null) {
	        return;
	    }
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

	// Switches to torch mode, which keeps the flash lit during preview. A camera without torch
	// support is left as it is.
	public static void turnLightOn(Camera mCamera) {
	    if (mCamera == null) {
	        return;
	    }
	    Parameters parameters = mCamera.getParameters();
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

	// Adds the hint and the optional buttons to mRootView once. tips must exist before
	// DetectThread can change its text. A missing asset returns early, so mHasAddTips stays false
	// and the buttons prepared so far are not added.
	public void addTipsView(){
		if(this.mHasAddTips){
			return;
		}

		tips = new TextView(this);
		tips.setTextSize(tipFontSize);
		tips.setTextColor(tipFontColor);
		
		if(mPreviewForBankCard){			
			String languageCode = Locale.getDefault().getLanguage();
			boolean isChinese = languageCode.startsWith("zh");
			tips.setText(isChinese ? "请将卡片放于框内" : "Please put card to this box.");
		}else{
			tips.setText(mTips);
		}
		
		final RelativeLayout root = this.mRootView;
		
		final ImageView closeImageView = new ImageView(this);
		final ImageView flashImageView = new ImageView(this);
		RelativeLayout.LayoutParams tipsParams = null ;
		RelativeLayout.LayoutParams closeButton = null ;
		RelativeLayout.LayoutParams flashButton = null ;

		// Without small-card mode the controls are turned 90 degrees to read along the long side.
		// In small-card mode, or below API 11 where View.setRotation does not exist, they stay
		// upright at the top.
		if(!mSmallCardRectMode && Build.VERSION.SDK_INT >= 11){

			int displayWidth = getResources().getDisplayMetrics(). widthPixels;
			float density = getResources().getDisplayMetrics().density;			
			tipsParams = new RelativeLayout.LayoutParams(displayWidth, LayoutParams.WRAP_CONTENT);
			// The tips view is display-wide and rotated about its center, so a negative right
			// margin of 20dp minus half the width puts that center 20dp from the right edge.
			// Example: width 1080 and density 3 give 60 - 540 = -480, which places the center at
			// 1080 + 480 - 540 = 1020.
			tipsParams.rightMargin = (int) (20 * density) - (int) (displayWidth / 2);

			tips.setRotation(90);
			tips.setGravity(Gravity.CENTER);

			tipsParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			tipsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

			root.addView(tips, tipsParams);
			if(this.mShowClose){
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					Bitmap createTextImage = BitmapFactory.decodeStream(getAssets().open("cui_close.png"), null, options);
					if (createTextImage == null) {
						return;
					}
					closeImageView.setImageBitmap(createTextImage);
				} catch (IOException e) {
					return;
				}
				RelativeLayout.LayoutParams closemarginLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				closemarginLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				closemarginLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				
				LogUtils.log(TAG, "density", ""+density);
				LogUtils.log(TAG, "width", ""+displayWidth);
				closemarginLayoutParams.rightMargin = (int) (20 * density);
				closemarginLayoutParams.bottomMargin = (int) (30 * density);
				
				closeImageView.setFocusableInTouchMode(false);
				closeImageView.setRotation(90);
				closeImageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Tracker.onClick(v);
						LogUtils.log(TAG, "closeImageViewonClick", "onClick");
						// In this layout the close button calls the closePreviewUI hook, which is
						// empty in this class, rather than finishing as the upright layout's
						// button does.
						closePreviewUI();						
					}
				});
				closeButton = closemarginLayoutParams ;
				Bitmap cropFlashOnTextImage = null ;
				Bitmap cropFlashOffTextImage = null ;
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					cropFlashOnTextImage = BitmapFactory.decodeStream(getAssets().open("cui_flash.png"), null, options);
					cropFlashOffTextImage = BitmapFactory.decodeStream(getAssets().open("cui_flash_close.png"), null, options);
					if (cropFlashOnTextImage == null) {
						return;
					}
					if (cropFlashOffTextImage == null) {
						return;
					}
					flashImageView.setImageBitmap(cropFlashOffTextImage);
				} catch (IOException e1) {
					return;
				}
				RelativeLayout.LayoutParams flashmarginLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				flashmarginLayoutParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
				flashmarginLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				
				LogUtils.log(TAG, "density", ""+density);
				LogUtils.log(TAG, "width", ""+displayWidth);
				flashmarginLayoutParams.rightMargin = (int) (20 * density);
				flashmarginLayoutParams.topMargin = (int) (30 * density);
				flashImageView.setFocusableInTouchMode(false);
				flashImageView.setRotation(90);
				final Bitmap flashOffTextImage = cropFlashOffTextImage;
				final Bitmap flashOnTextImage  = cropFlashOnTextImage;
				flashImageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Tracker.onClick(v);
						// The icon is swapped before the camera call. isFlight flips even when the
						// camera is null or lacks torch mode, since turnLightOn and turnLightOff
						// just return early in those cases.
						if (isFlight) {
							flashImageView.setImageBitmap(flashOffTextImage);
							turnLightOff(mCamera);
							isFlight = false;
						} else {
							flashImageView.setImageBitmap(flashOnTextImage);
							turnLightOn(mCamera);
							isFlight = true;
						}
					}
				});
				flashButton = flashmarginLayoutParams ;
			}
		}else{
			float density = getResources().getDisplayMetrics().density;			
			tipsParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			
			// topMargin 100 is in raw pixels, unlike the density-scaled margins of the buttons.
			tipsParams.topMargin = 100;
			tips.setGravity(Gravity.CENTER);
			
			tipsParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			tipsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			
			root.addView(tips, tipsParams);
			if(this.mShowClose){
				try {// close button
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					Bitmap createTextImage = BitmapFactory.decodeStream(getAssets().open("cui_close.png"), null, options);
					closeImageView.setImageBitmap(createTextImage);
					closeButton = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					closeButton.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					closeButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					
					closeButton.leftMargin = (int) (20 * density);
					closeButton.topMargin = (int) (30 * density);
					closeImageView.setFocusableInTouchMode(false);
					closeImageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Tracker.onClick(v);

							LogUtils.log(TAG, "closeImageViewonClick", "onClick");
							// RESULT_CANCELED is reported to the caller before the activity
							// finishes.
							setResult(RESULT_CANCELED);
							finish();
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// the flash button is only set up once the close button could be loaded
				if (null != closeButton) {
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 1;
						Bitmap cropFlashOnTextImage = BitmapFactory.decodeStream(getAssets().open("cui_flash.png"), null, options);
						Bitmap cropFlashOffTextImage = BitmapFactory.decodeStream(getAssets().open("cui_flash_close.png"), null, options);
						if (cropFlashOnTextImage == null) {
							return;
						}
						if (cropFlashOffTextImage == null) {
							return;
						}

						flashImageView.setImageBitmap(cropFlashOffTextImage);
						flashButton = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						flashButton.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
						flashButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
						flashButton.rightMargin = (int) (20 * density);
						flashButton.topMargin = (int) (30 * density);

						flashImageView.setFocusableInTouchMode(false);
						final Bitmap flashOnTextImage  = cropFlashOnTextImage;
						final Bitmap flashOffTextImage = cropFlashOffTextImage;
						flashImageView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Tracker.onClick(v);
								if (isFlight) {
									flashImageView.setImageBitmap(flashOffTextImage);
									turnLightOff(mCamera);
									isFlight = false;
								} else {
									flashImageView.setImageBitmap(flashOnTextImage);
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
		}
		
		// Each button is added only if its layout params were built. In the rotated branch both
		// params are built together, once both of the flash assets load.
		if(this.mShowClose){
			if(null != closeButton){
				root.addView(closeImageView, closeButton);
			}
			
			if(null != flashButton){
				root.addView(flashImageView, flashButton);
			}			
		}
		this.mHasAddTips = true;
	}
}
