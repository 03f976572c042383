/*
 * Encrypts and decrypts with AES using a 16-byte key built from either a built-in constant or a
 * caller-supplied string plus a constant suffix. encrypt and decrypt add UTF-8 text conversion and
 * Base64 on top of the raw byte operations. Encryption and decryption must go through matching
 * pairs with the same key: encrypt with decrypt, encryptBytes with decryptBytes, and
 * encryptWithKey with decryptWithKey. Every call creates a fresh Cipher, so nothing is shared
 * between calls.
 */
package app.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
    /**
     * The bare algorithm name leaves mode and padding to the provider's default transformation.
     */
    private static final String KEY_ALGORITHM = "AES";
    /**
     * defaultKey reads only the first 16 UTF-8 bytes of this value. Changing it makes data already
     * encrypted by encrypt or encryptBytes impossible to decrypt.
     */
    private static final String KEY_STRING = "<BACKUP_KEY>";
    /**
     * A 16-byte key selects AES-128.
     */
    private static final int RAW_KEY_SIZE = 16;
    /**
     * Appended to the caller's key in deriveKey before truncation, so it only affects the key when
     * the caller's string is shorter than 16 bytes.
     */
    private static final String SUFFIX = "<KEY_SUFFIX>";

    public static String encrypt(String clear)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        byte[] data = clear.getBytes("UTF-8");
        byte[] enc = encryptBytes(data);

        // Base64.DEFAULT inserts line breaks into the output and ends it with one. decodeBase64
        // accepts that form.
        return encodeBase64(enc);
    }

    public static byte[] encryptBytes(byte[] data)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        Cipher cipher = Cipher.getInstance(KEY_ALGORITHM);
        // getParameters() is called on a cipher that is not yet initialized, and its result is
        // passed straight back to init.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(defaultKey(),
                KEY_ALGORITHM), cipher.getParameters());
        return cipher.doFinal(data);
    }

    public static byte[] encryptWithKey(byte[] data, String key)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        Cipher cipher = Cipher.getInstance(KEY_ALGORITHM);
        // With the same key string, encryptWithKey and decryptWithKey derive identical key bytes.
        // A different string yields a different key, unless the two strings agree in their first
        // 16 bytes after the suffix is added.
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(deriveKey(key), KEY_ALGORITHM),
                cipher.getParameters());
        return cipher.doFinal(data);
    }

    public static String decrypt(String enc)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            UnsupportedEncodingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        Cipher cipher = Cipher.getInstance(KEY_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(defaultKey(),
                KEY_ALGORITHM), cipher.getParameters());
        // The Base64 text is decoded before decryption. A wrong key or corrupted input surfaces as
        // an exception from doFinal.
        byte[] data = cipher.doFinal(decodeBase64(enc));
        // This reverses encrypt's UTF-8 encoding, so decrypt(encrypt(s)) returns s.
        return new String(data, "UTF-8");
    }

    public static byte[] decryptBytes(byte[] enc)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            UnsupportedEncodingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        Cipher cipher = Cipher.getInstance(KEY_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(defaultKey(),
                KEY_ALGORITHM), cipher.getParameters());
        return cipher.doFinal(enc);
    }

    public static byte[] decryptWithKey(byte[] enc, String key)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            UnsupportedEncodingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        Cipher cipher = Cipher.getInstance(KEY_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(deriveKey(key), KEY_ALGORITHM),
                cipher.getParameters());
        byte[] data = cipher.doFinal(enc);
        return data;
    }

    // Key bytes are zero-padded or truncated to 16 bytes.
    private static byte[] defaultKey() throws UnsupportedEncodingException {
        byte[] raw = new byte[RAW_KEY_SIZE];
        byte[] rawKey = KEY_STRING.getBytes("UTF-8");
        // This matches deriveKey's logic. A 10-byte constant fills raw[0..9] and leaves
        // raw[10..15] as zero. A 20-byte constant keeps bytes 0..15 and drops the last 4.
        if (rawKey.length <= RAW_KEY_SIZE) {
            System.arraycopy(rawKey, 0, raw, 0, rawKey.length);
        } else {
            System.arraycopy(rawKey, 0, raw, 0, RAW_KEY_SIZE);
        }
        return raw;
    }

    private static byte[] deriveKey(String key)
            throws UnsupportedEncodingException {
        byte[] raw = new byte[RAW_KEY_SIZE];
        // Java string concatenation turns a null key into "null" before the suffix is added.
        // Because the result is cut by bytes, a multi-byte UTF-8 character that straddles byte 16
        // contributes only part of its bytes.
        byte[] rawKey = (key + SUFFIX).getBytes("UTF-8");
        if (rawKey.length <= RAW_KEY_SIZE) {
            System.arraycopy(rawKey, 0, raw, 0, rawKey.length);
        } else {
            System.arraycopy(rawKey, 0, raw, 0, RAW_KEY_SIZE);
        }
        return raw;
    }

    private static byte[] decodeBase64(String enc) throws UnsupportedEncodingException {
        // The input must be ASCII Base64 text such as encodeBase64 produces; malformed input makes
        // Base64.decode throw IllegalArgumentException.
        return Base64.decode(enc.getBytes("US-ASCII"), Base64.DEFAULT);
    }
    
    private static String encodeBase64(byte[] raw) throws UnsupportedEncodingException {
        return new String(Base64.encode(raw, Base64.DEFAULT), "US-ASCII");
    }
}
