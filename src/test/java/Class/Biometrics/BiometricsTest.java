/*
 * Drives the biometrics activity under Robolectric with a shadowed fingerprint sensor and checks
 * the result each flow finishes with. Each case builds the activity from an intent naming the flow
 * (savePwd or getPwd), the user and, for saving, a trade password. The test then makes the shadow
 * sensor succeed, fail or raise an error, idles the main looper and reads the type extra of the
 * result intent. Setup resets the fingerprint helper's static instance and the sensor before every
 * test, and the saved password is read back from shared preferences to show it is not kept as
 * plain text.
 */
package Class.Biometrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;

import androidx.fragment.app.DialogFragment;

import com.pengyang.retail.hjt_plus_flutter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import Class.Biometrics.DL.fingerlib.helper.FingerPrintHelper;
import Class.Biometrics.DL.fingerlib.ui.KernelDialogFragment;
import Class.Biometrics.DL.fingerlib.utils.FingerUtils;

@RunWith(RobolectricTestRunner.class)
public class BiometricsTest {
    /**
     * Application context, used to build intents and to read or clear the shared preferences the
     * flows are checked against.
     */
    private Context app;
    /**
     * Shadow of the system fingerprint manager, whose settings decide hardware, enrolment and
     * authentication outcomes.
     */
    private ShadowFingerprintManager sensor;

    @Before
    public void enrolledFinger() throws Exception {
        // Clears FingerPrintHelper's static field named instance so no helper from an earlier test
        // is carried over; it must be static, as set is given a null target.
        java.lang.reflect.Field instance = FingerPrintHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        sensor = org.robolectric.shadow.api.Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        // One default fingerprint counts as enrolled; with hardware detected, this is the state
        // every flow starts from.
        sensor.setDefaultFingerprints(1);
    }

    /**
     * Builds and fully sets up the activity (create, start, resume), which opens the fingerprint
     * dialog before the test drives the sensor.
     */
    private BiometricsActivity start(String intentType, String userId, String tradePwd) {
        Intent intent = new Intent(app, BiometricsActivity.class).putExtra("intentType", intentType).putExtra("userId", userId);
        // getPwd cases pass null, so userTradePwd is left out of their intent rather than set to
        // null.
        if (tradePwd != null) {
            intent.putExtra("userTradePwd", tradePwd);
        }
        return Robolectric.buildActivity(BiometricsActivity.class, intent).setup().get();
    }

    private static Intent result(Activity activity) {
        // Runs work queued on the main looper, so the activity's reaction to the sensor, up to
        // finishing, is done before the checks.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        return Shadows.shadowOf(activity).getResultIntent();
    }

    private static DialogFragment dialog(BiometricsActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("");
    }

    private static void sensorError(int code, String message) throws Exception {
        // The shadow keeps the callback of the latest authenticate call in a static field named
        // pendingCallback; calling its onAuthenticationError delivers any chosen code and message.
        java.lang.reflect.Field pending = ShadowFingerprintManager.class.getDeclaredField("pendingCallback");
        pending.setAccessible(true);
        ((FingerprintManager.AuthenticationCallback) pending.get(null)).onAuthenticationError(code, message);
    }

    @Test
    public void aRecognisedFingerSavesTheTradePasswordEncryptedAndReturnsIt() {
        // Saving with a recognised finger finishes with success and stores a value under
        // hjt_trade_pwd_ followed by the user id.
        BiometricsActivity save = start("savePwd", "u1", "135790");
        assertTrue(dialog(save).getDialog().isShowing());
        sensor.authenticationSucceeds();
        assertEquals("success", result(save).getStringExtra("type"));
        String stored = app.getSharedPreferences("hjtSharePreferences", Context.MODE_PRIVATE).getString("hjt_trade_pwd_u1", "");
        // The stored value is non-empty and does not contain the password digits.
        assertFalse(stored.isEmpty());
        assertFalse(stored.contains("135790"));

        // Reading back needs no userTradePwd; a recognised finger returns success_pwd with the
        // original password in tradePwd.
        BiometricsActivity get = start("getPwd", "u1", null);
        sensor.authenticationSucceeds();
        Intent answer = result(get);
        assertEquals("success_pwd", answer.getStringExtra("type"));
        assertEquals("135790", answer.getStringExtra("tradePwd"));
    }

    @Test
    public void nothingSavedOrAKeyThatNoLongerOpensItClearsTheCache() {
        // Nothing was saved for this user, so even a recognised finger ends with clearCache.
        BiometricsActivity none = start("getPwd", "nobody", null);
        sensor.authenticationSucceeds();
        assertEquals("clearCache", result(none).getStringExtra("type"));

        start("savePwd", "u2", "111111");
        sensor.authenticationSucceeds();
        // Wiping the hjt_encry_keys preferences after saving leaves a stored password that is no
        // longer readable, which also ends with clearCache.
        app.getSharedPreferences("hjt_encry_keys", Context.MODE_PRIVATE).edit().clear().commit();
        BiometricsActivity stale = start("getPwd", "u2", null);
        sensor.authenticationSucceeds();
        assertEquals("clearCache", result(stale).getStringExtra("type"));
    }

    @Test
    public void cancelMissingFingerMissingHardwareLockoutAndErrorsAreReported() throws Exception {
        BiometricsActivity cancel = start("getPwd", "u3", null);
        KernelDialogFragment shown = (KernelDialogFragment) dialog(cancel);
        boolean[] told = new boolean[1];
        // This listener removes itself while dismiss listeners are being called; told shows the
        // listener added after it still ran.
        shown.addOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                shown.removeOnDismissListener(this);
            }
        });
        shown.addOnDismissListener(d -> told[0] = true);
        shown.getDialog().findViewById(R.id.finger_dialog_cancel).performClick();
        assertEquals("cancel", result(cancel).getStringExtra("type"));
        assertTrue(told[0]);

        BiometricsActivity lockout = start("getPwd", "u3", null);
        // A failed match followed by error 7, FingerprintManager's FINGERPRINT_ERROR_LOCKOUT, with
        // this message finishes with stop.
        sensor.authenticationFails();
        sensorError(7, "尝试次数过多，请稍后重试");
        assertEquals("stop", result(lockout).getStringExtra("type"));

        BiometricsActivity error = start("getPwd", "u3", null);
        // The same code with a different message finishes with error, and errorMsg carries the
        // activity's own text instead of the sensor's message.
        sensorError(7, "暂时无法使用");
        Intent answer = result(error);
        assertEquals("error", answer.getStringExtra("type"));
        assertEquals("操作过于频繁,请稍后重试", answer.getStringExtra("errorMsg"));

        // With no enrolled finger, starting a save finishes with notEntered without any sensor
        // event.
        sensor.setHasEnrolledFingerprints(false);
        assertEquals("notEntered", result(start("savePwd", "u3", "1")).getStringExtra("type"));
        assertFalse(FingerUtils.hasEnrolledFingerPrints(app));
        sensor.setDefaultFingerprints(1);
        assertTrue(FingerUtils.hasEnrolledFingerPrints(app));

        // Resets helper and sensor as before a test, so missing hardware is the only difference
        // for the last case.
        enrolledFinger();
        sensor.setIsHardwareDetected(false);
        assertEquals("notSupport", result(start("savePwd", "u3", "1")).getStringExtra("type"));
    }
}
