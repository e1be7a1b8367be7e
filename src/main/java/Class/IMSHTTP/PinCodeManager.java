package Class.IMSHTTP;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PinCodeManager {

    private static final String PIN_CODE_KEY = "pin_code";

    /**
     * The SharedPreferences argument is not read. Each call returns a new random UUID string.
     */
    private static String generateUniquePinCode(SharedPreferences sharedPreferences) {
        // 使用 UUID 生成唯一的 PIN 码
        String pinCode = UUID.randomUUID().toString();
        return pinCode;
    }

    /**
     * Returns the value stored under "pin_code" in "MyAppPrefs". When there is none, it generates a
     * UUID and stores it there.
     */
    public static String getOrCreatePinCode(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE);
        String pinCode = sharedPreferences.getString(PIN_CODE_KEY, null);
        if (pinCode == null) {
            // 未保存过 PIN 码时生成一个新的
            pinCode = generateUniquePinCode(sharedPreferences);
            sharedPreferences.edit().putString(PIN_CODE_KEY, pinCode).apply();
        }
        return pinCode;
    }
}
