/*
 * Checks the card-scanning SDK under Robolectric: licence checks, the ID-card and bank-card scan
 * screens, the anti-spoofing screen with its loading dialog, and the result objects built from the
 * engine's JSON. The scan screens share one scenario. It builds the screen from an intent carrying
 * the SDK's extras, feeds one camera preview frame, waits on the main looper until the engine has
 * counted the frame and the refusal text appears, then closes the screen by clicking its image
 * buttons. The back camera registered before each test gives every screen a camera to open.
 */
package com.pelrofen.sdk.vpumorecardpicprekv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.idcardscan.R;
import com.pelrofen.sdk.nativelib.VpuMoreCardPicPreKV;
import com.pelrofen.sdk.vpumorecardpicprekv.ccrengine.CCREngine;
import com.pelrofen.sdk.vpumorecardpicprekv.idcardscan.ResultData;
import com.pelrofen.sdk.vpumorecardpicprekv.utils.ICCardUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CardScannerTest {
    private static final String OFFLINE_KEY = "0123456789ABCDEFGHIJ-KLMNO_second";

    /**
     * Registers camera 0 as back-facing before every test, so each scan screen in these tests has
     * a camera to open.
     */
    @Before
    public void backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * Runs the recogniser's initialisation on a separate thread and joins it before reading the
     * code. The one-element array lets the lambda hand its int result back to this thread.
     */
    private static int authorise(String key) throws InterruptedException {
        int[] code = new int[1];
        Thread thread = new Thread(() -> code[0] = ICCardUtil.initICCardRecognizer(RuntimeEnvironment.getApplication(), key));
        thread.start();
        thread.join();
        return code[0];
    }

    /**
     * The engine's message for a refused code is the code followed by " : ", with no text after
     * it. The offline key is refused with 102, the same code the scan screens later show in their
     * refusal text.
     */
    @Test
    public void theLicenceRefusesTheAppsKeyAndAnOfflineKeyAtTheEngine() throws Exception {
        int appKey = authorise("BANK_APP_KEY_PLACEHOLDER");
        assertNotEquals(0, appKey);
        assertEquals(appKey + " : ", ICCardUtil.commentMsgRecg(appKey));
        assertEquals(102, authorise(OFFLINE_KEY));
        assertNotEquals(0, authorise("newAuthX"));
    }

    /**
     * Passes as long as the call returns without throwing; nothing else is checked.
     */
    @Test
    public void noFaceModelIsPassedOnAsNone() {
        // the caller passes null when the face model file is absent
        new ICCardUtil().SetFaceModelPath(null);
    }

    /**
     * The extras are looked up by these string names; the key is the offline key, so every screen
     * built from this intent is refused by the engine.
     */
    private static Intent scanIntent(Class<? extends Activity> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("EXTRA_KEY_APP_KEY", OFFLINE_KEY)
                .putExtra("EXTRA_KEY_ORIENTATION", "ORIENTATION_HORIZONTAL")
                .putExtra("EXTRA_KEY_SHOW_CLOSE", true)
                .putExtra("EXTRA_KEY_TIPS", "请将卡片放在框内识别")
                .putExtra("EXTRA_KEY_BOOL_FLAG_SECURE", true);
    }

    /**
     * Depth-first search that returns the first TextView whose text starts with the prefix, or
     * null when the tree has none.
     */
    private static TextView findText(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search that reports whether any view in the tree is an instance of the type.
     */
    private static boolean has(View view, Class<? extends View> type) {
        if (type.isInstance(view)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (has(((ViewGroup) view).getChildAt(i), type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clicks, depth-first, each ImageView that has a click listener. Once a click has started
     * finishing the activity, no further views are clicked, though the walk goes on.
     */
    private static void clickImages(View view, Activity activity) {
        if (view instanceof ImageView && view.hasOnClickListeners() && !activity.isFinishing()) {
            view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickImages(((ViewGroup) view).getChildAt(i), activity);
            }
        }
    }

    /**
     * Reads the private mCamera field through reflection, walking up from the activity's class so
     * that a field declared in a superclass is also found. It fails the test when no class in the
     * chain declares it.
     */
    private static Camera camera(Activity activity) throws Exception {
        for (Class<?> type = activity.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField("mCamera");
                field.setAccessible(true);
                return (Camera) field.get(activity);
            } catch (NoSuchFieldException notHere) {
                // look in the superclass
            }
        }
        throw new AssertionError("no camera");
    }

    /**
     * setup() takes the screen through create, start and resume. Before any frame arrives, either
     * the tips text or the refusal text may already be on screen.
     */
    private void scanScreenRefusesAndClosesWithoutResult(Class<? extends Activity> screen) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, scanIntent(screen)).setup();
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        assertTrue(has(root, android.view.SurfaceView.class));
        assertTrue(findText(root, "请将") != null || findText(root, "授权失败") != null);

        // The static frame counter is read before the frame is fed, so the check further down only
        // passes if this frame reached the engine.
        int before = VpuMoreCardPicPreKV.framesSeen;
        Camera camera = camera(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Size of one YUV 4:2:0 frame at 12 bits per pixel; for a 640x480 preview that is
        // 640*480*3/2 = 460800 bytes.
        org.robolectric.Shadows.shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        TextView refusal = null;
        // Waits up to 300 rounds of about 10 ms. It stops early only when the refusal text is
        // shown and the counter has moved, because the engine's work finishes on its own time.
        for (int i = 0; i < 300 && (refusal == null || VpuMoreCardPicPreKV.framesSeen == before); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            refusal = findText(root, "授权失败");
        }
        assertTrue(VpuMoreCardPicPreKV.framesSeen > before);
        assertEquals("授权失败 ：102 : ", refusal.getText().toString());

        // The refusal screen closes without setting a result, so the activity reports
        // RESULT_CANCELED.
        clickImages(root, activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, org.robolectric.Shadows.shadowOf(activity).getResultCode());
        controller.pause().stop().destroy();
    }

    @Test
    public void idCardScanShowsThePreviewHandsFramesToTheEngineShowsItsRefusalAndCloses() throws Exception {
        scanScreenRefusesAndClosesWithoutResult(com.pelrofen.sdk.vpumorecardpicprekv.idcardscan.ISCardScanActivity.class);
    }

    @Test
    public void bankCardScanShowsThePreviewHandsFramesToTheEngineShowsItsRefusalAndCloses() throws Exception {
        scanScreenRefusesAndClosesWithoutResult(com.pelrofen.sdk.vpumorecardpicprekv.ccrengine.ISCardScanActivity.class);
    }

    /**
     * The activity is expected to finish by itself once the looper has run. The loop gives it up
     * to 300 rounds of about 10 ms before the assertion.
     */
    @Test
    public void antiSpoofingScreenAndLoadingDialogShowAndClose() throws Exception {
        ActivityController<SdkPreviewAttackActivity> controller = Robolectric.buildActivity(SdkPreviewAttackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SdkPreviewAttackActivity.class).putExtra("EXTRA_KEY_APP_KEY", OFFLINE_KEY)).setup();
        SdkPreviewAttackActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        assertTrue(root.findViewById(R.id.tv_flash) != null);
        assertTrue(root.findViewById(R.id.img_pick_photo) != null);
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialog gets its context through a holder around a plain host activity; show and
        // dismiss are checked through isShowing.
        LoadingDialog dialog = new LoadingDialog(new LoadingDialog.DialogContextHolder(host));
        dialog.show();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.iv_loading_image) != null);
        dialog.dismiss();
        assertFalse(dialog.isShowing());
    }

    /**
     * Each result is sent through a Bundle and a Parcel, so the assertions check values after
     * serialisation, not just after parsing.
     */
    @Test
    public void scanResultsBuiltFromTheEnginesJsonSurviveTheResultIntent() {
        String idJson = "{\"type\":\"id_card\",\"angle\":90,\"item_list\":[{\"key\":\"name\",\"value\":\"张三\"},{\"key\":\"sex\",\"value\":\"男\"},"
                + "{\"key\":\"nation\",\"value\":\"汉\"},{\"key\":\"birth\",\"value\":\"19900101\"},{\"key\":\"address\",\"value\":\"北京市\"},"
                + "{\"key\":\"id_number\",\"value\":\"110101199001011234\"}]}";
        ResultData id = (ResultData) roundTrip(ResultData.fromJson(idJson, "/data/card.jpg"));
        assertTrue(id.isFront());
        assertEquals("张三", id.getName());
        assertEquals("110101199001011234", id.getId());
        assertEquals("/data/card.jpg", id.getOriImagePath());
        assertEquals(90, id.getAngel());
        // JSON with only back-side items yields a result that is not front.
        String backJson = "{\"type\":\"id_card\",\"item_list\":[{\"key\":\"issue_authority\",\"value\":\"某公安局\"},{\"key\":\"validate_date\",\"value\":\"2010.01.01-2030.01.01\"}]}";
        assertFalse(ResultData.fromJson(backJson, null).isFront());

        // The spaces in the number are dropped, so the 23-character input comes back as 19 digits.
        String bankJson = "{\"type\":\"bank_card\",\"item_list\":[{\"key\":\"number\",\"value\":\"6222 0200 0000 0000 000\"}]}";
        CCREngine.ResultData bank = (CCREngine.ResultData) roundTrip(CCREngine.ResultData.fromJson(bankJson));
        assertEquals("6222020000000000000", bank.getCardNumber());
        // The bank-card parser returns null for the ID card's JSON.
        assertEquals(null, CCREngine.ResultData.fromJson(idJson));
    }

    /**
     * Writes the extras to a Parcel, rewinds it and reads a new Bundle back. Setting the test's
     * class loader lets getSerializable resolve the SDK's result classes.
     */
    private static Object roundTrip(java.io.Serializable result) {
        Bundle extras = new Intent().putExtra("EXTRA_KEY_RESULT", result).getExtras();
        Parcel parcel = Parcel.obtain();
        extras.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = Bundle.CREATOR.createFromParcel(parcel);
        read.setClassLoader(CardScannerTest.class.getClassLoader());
        return read.getSerializable("EXTRA_KEY_RESULT");
    }
}
