/*
 * Supplies one random id per class load: the 32 hex digits of a UUID with its dashes removed, cut
 * to the first 20.
 */
package kd.bos.kdtx.common.idemponent.utils;

import java.util.UUID;

/**
 * 续期实例标识: 本进程生命周期内不变, 最长20个字符(FRENEWALINSTANCE VARCHAR(20))
 */
public class RenewalInstanceUtil {

    private static final String RENEWAL_INSTANCE = UUID.randomUUID().toString().replace("-", "").substring(0, 20);

    private RenewalInstanceUtil() {
    }

    public static String getRenewalInstance() {
        return RENEWAL_INSTANCE;
    }
}
