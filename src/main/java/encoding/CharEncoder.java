package encoding;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Turns a password held as characters into the bytes a key derivation works on, without making a
 * String of it.
 */
public final class CharEncoder {

    private CharEncoder() {
    }

    /**
     * Encodes chars as UTF-8. For example {'p', 'é'} gives 70 C3 A9. The encoder's working buffer
     * is cleared before returning.
     */
    public static byte[] toBytes(char[] chars) {
        ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        byte[] bytes = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
        Arrays.fill(buffer.array(), (byte) 0);
        return bytes;
    }
}
