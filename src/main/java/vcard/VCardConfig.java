package vcard;

/**
 * The vCard type flags the contact code passes around: the low two bits name the version
 * (V21_GENERIC = -1073741824, V30_GENERIC = -1073741823, V40_GENERIC = -1073741822), the high bits
 * say "generic", that is no vendor dialect.
 */
public final class VCardConfig {
    public static final int V21_GENERIC = 0xC0000000;
    public static final int V30_GENERIC = 0xC0000001;
    public static final int V40_GENERIC = 0xC0000002;

    public static final String VERSION_21 = "2.1";
    public static final String VERSION_30 = "3.0";
    public static final String VERSION_40 = "4.0";

    private VCardConfig() {
    }

    /**
     * "2.1", "3.0" or "4.0" for a type flag; unknown low bits read as 3.0.
     */
    public static String versionOf(int vcardType) {
        switch (vcardType & 0x3) {
            case 0:
                return VERSION_21;
            case 2:
                return VERSION_40;
            default:
                return VERSION_30;
        }
    }
}
