/*
 * Resolves IHSM implementations by type name. A null or empty type yields the shared SoftImpl; a
 * name starting with CUSTOM_HSM is a class name after that prefix; any other name is looked up as
 * a class in hsmDescriptor. New instances are made reflectively, given that type's GM symmetric
 * algorithms and cached in hsms, so repeat calls return the same object.
 */
package cn.com.brivotia.mobile.netcert.framework.crypto;

import cn.com.brivotia.mobile.netcert.framework.crypto.impl.SoftImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 硬件加密机管理类
 */
public class HSM {

    /**
     * Returned for null or empty types and never stored in hsms.
     */
    private static IHSM defaultImpl = new SoftImpl();

    /*
     * 硬件加密机具体实现映射表
     */
    private static Map<String, IHSM> hsms = new HashMap<String, IHSM>();

    public static final String CUSTOM_HSM = "_custom_hsm_";

    private static Properties hsmDescriptor = new Properties();

    private static Map<String, String[]> gmSupportedSymAlg = new HashMap<String, String[]>();

    /**
     * 获得加密机实体类，类型为空时返回软实现
     *
     * @param hsmType 加密机类型，或以CUSTOM_HSM开头的实现类名
     * @return
     * @throws CryptoException
     */
    public static IHSM getInst(String hsmType) throws CryptoException {
        if (hsmType == null || hsmType.length() == 0) {
            return defaultImpl;
        }

        if (hsms.containsKey(hsmType)) {
            return hsms.get(hsmType);
        }

        String cls = null;
        if (hsmType.startsWith(CUSTOM_HSM)) {
            cls = hsmType.substring(CUSTOM_HSM.length());
        } else if (hsmDescriptor.containsKey(hsmType)) {
            cls = hsmDescriptor.getProperty(hsmType);
        } else {
            throw new CryptoException("HSM [" + hsmType + "] NOT support.");
        }

        try {
            // The class needs a public no-argument constructor and must implement IHSM. Any
            // reflection or cast failure becomes CryptoException and nothing is cached.
            IHSM impl = (IHSM) Class.forName(cls).newInstance();
            // Receives null when gmSupportedSymAlg has no entry for the type.
            impl.setSupportedSymAlg_GM(gmSupportedSymAlg.get(hsmType));
            hsms.put(hsmType, impl);
            return impl;
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Lists only the descriptor's type names, not custom types or the default.
     */
    public static String[] getSupportedHSM() {
        Set<Object> keys = hsmDescriptor.keySet();
        String[] hsms = new String[keys.size()];
        int i = 0;
        for (Iterator<Object> iter = keys.iterator(); iter.hasNext(); i++) {
            hsms[i] = (String) iter.next();
        }
        return hsms;
    }
}
