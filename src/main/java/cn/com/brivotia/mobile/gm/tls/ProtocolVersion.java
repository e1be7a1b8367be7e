package cn.com.brivotia.mobile.gm.tls;

/**
 * Protocol version of a record or hello; GM TLS (TLCP) 1.1 is 0x0101.
 */
public final class ProtocolVersion {
    public static final ProtocolVersion TLCP11 = new ProtocolVersion(1, 1);

    final int major;
    final int minor;

    private ProtocolVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    int value() {
        // For TLCP11 this gives (1 << 8) | 1 = 0x0101 = 257.
        return (major << 8) | minor;
    }
}
