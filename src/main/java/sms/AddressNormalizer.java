package sms;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Reduces an SMS address to a key for the restore's duplicate check, so "+86 138-0000 0000" and
 * "+8613800000000" match: separators are dropped (a number keeps its digits and a leading '+'; a
 * text sender such as "Bank" keeps its letters in lower case) and the result is hashed with MD5.
 */
public final class AddressNormalizer {

    private AddressNormalizer() {
    }

    /**
     * A null address gives the key of "".
     */
    public static String normalize(String address) {
        String text = address == null ? "" : address.trim();
        String digits = text.replaceAll("[^0-9]", "");
        String key;
        if (digits.length() > 0 && text.replaceAll("[0-9+()\\-. /]", "").isEmpty()) {
            key = (text.startsWith("+") ? "+" : "") + digits;
        } else {
            key = text.toLowerCase(Locale.ROOT).replaceAll("\\s", "");
        }
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // Zero-padded to 32 hex digits, so equal keys always give equal text.
            return String.format(Locale.ROOT, "%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            return key;
        }
    }
}
