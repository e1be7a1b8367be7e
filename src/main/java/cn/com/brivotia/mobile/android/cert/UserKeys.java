/*
 * Stores named key material as Base64 strings in a Properties file, one file per name, with a PIN
 * hash and a try counter beside it. Callers get a copy with of, change it through the chainable
 * put, putBytes and setPin, and must call save to write it, while checkPin and resetTries save on
 * their own. Each copy is loaded once and does not see saves made later through another copy.
 */
package cn.com.brivotia.mobile.android.cert;

import android.util.Base64;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.algorithm.SM3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 设备上按名称保存的密钥材料（应用私有目录下的明文属性文件），以及PIN码校验与剩余次数：
 * 10000 为正确，大于0为剩余次数，0为已锁定，小于0为没有该密钥。
 */
public final class UserKeys {
    public static final int PIN_OK = 10000;
    /**
     * A correct PIN and a newly set PIN both restore this count.
     */
    public static final int MAX_TRIES = 6;

    private final File file;
    private final Properties props = new Properties();

    private UserKeys(String kind, String name) {
        File dir = new File(IMSSdk.mContext.getFilesDir(), "ims_" + kind);
        dir.mkdirs();
        // URL-safe Base64 of the name, e.g. "alice" becomes "YWxpY2U", so names containing '/' or
        // other characters still give a name of letters, digits, '-' and '_'.
        file = new File(dir, Base64.encodeToString(name.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                // An unreadable file starts out empty, which looks the same as a name with no
                // keys, and the next save replaces it.
                props.clear();
            }
        }
    }

    public static UserKeys of(String kind, String name) {
        return new UserKeys(kind, name);
    }

    public String get(String key) {
        return props.getProperty(key);
    }

    public byte[] getBytes(String key) {
        String value = props.getProperty(key);
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    public UserKeys put(String key, String value) {
        if (value == null) {
            // A null value removes the key; callers clear certificates and keys this way.
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }
        return this;
    }

    public UserKeys putBytes(String key, byte[] value) {
        return put(key, value == null ? null : Base64.encodeToString(value, Base64.NO_WRAP));
    }

    public boolean save() {
        // Writes the whole property set, replacing the file's previous contents.
        try (FileOutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean delete() {
        props.clear();
        // Returns true when no file is left, including when none existed.
        return !file.exists() || file.delete();
    }

    public UserKeys setPin(String pin) {
        put("tries", String.valueOf(MAX_TRIES));
        return put("pin", pinHash(pin));
    }

    private String pinHash(String pin) {
        // The file name is hashed with the PIN, so one PIN gives different hashes under different
        // names.
        return new SM3().digestString((file.getName() + ":" + pin).getBytes());
    }

    public int checkPin(String pin) {
        // -1 means no PIN is set, that is, no key exists under this name.
        if (get("pin") == null) {
            return -1;
        }
        int tries = Integer.parseInt(get("tries"));
        // Even a correct PIN gets 0 once tries reach 0, so a locked key stays locked until
        // resetTries or setPin.
        if (tries <= 0) {
            return 0;
        }
        if (pinHash(pin).equals(get("pin"))) {
            put("tries", String.valueOf(MAX_TRIES)).save();
            return PIN_OK;
        }
        // With 6 tries left, a wrong PIN stores and returns 5; six wrong PINs in a row end at 0.
        put("tries", String.valueOf(tries - 1)).save();
        return tries - 1;
    }

    /** Gives a PIN-protected key its full number of tries again. */
    public void resetTries() {
        if (get("pin") != null) {
            put("tries", String.valueOf(MAX_TRIES)).save();
        }
    }

    public boolean changePin(String oldPin, String newPin) {
        // A wrong old PIN costs a try and leaves the stored PIN unchanged.
        return checkPin(oldPin) == PIN_OK && setPin(newPin).save();
    }
}
