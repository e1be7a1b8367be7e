/*
 * Static helper returning the same fixed negative-button label as the listener interface's default
 * getNegative.
 */
package Class.Biometrics.DL.fingerlib.helper;

public final class BiometricSetTextListenerDefaults {
  public static String $default$getNegative(BiometricFingerPrintHelper.BiometricSetTextListener listener) {
    return "取消";
  }
}
