/*
 * Converts between hex text and bytes, encrypts and decrypts strings with AES-CBC under a key
 * derived from a passphrase, and reorders characters in four-column patterns. encryptAes and
 * decryptAes derive the key the same way, from the passphrase, the fixed salt bytes and
 * KDF_ITERATIONS, and both use the same fixed IV. A hex string from encryptAes therefore decrypts
 * with the same passphrase. Both swallow every exception and return an empty string on failure.
 */
package app.reader.model;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {
    public static final String KEY_SALT = "E3FFACB4";

    private static final String KDF_ALGORITHM = "PBEWithSHA256And256BitAES-CBC-BC",
                                CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    public static final int KDF_ITERATIONS = 6;

    private static final byte[] IV_BYTES = "1234567890asdfgh".getBytes();
    private static final byte[] SALT_BYTES = "dfghjklpoiuytgftgyhj".getBytes();

    /**
     * Writes the high nibble, then the low one, as uppercase hex. Masking with 15 after the shift
     * keeps negative bytes in range, so -1 (0xFF) gives "FF".
     */
    private static void appendHexByte(StringBuffer buf, byte b) {
        buf.append("0123456789ABCDEF".charAt(b >> 4 & 15));
        buf.append("0123456789ABCDEF".charAt(b & 15));
    }

    /**
     * Returns "" when any step fails, such as bad hex or a padding failure, so callers cannot tell
     * a failure from an empty plaintext.
     */
    public static String decryptAes(String keyText, String bytesString) {
        String result = "";

        try {
            PBEKeySpec pbeKeySpec = new PBEKeySpec(keyText.toCharArray(), SALT_BYTES, KDF_ITERATIONS, 256);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(KDF_ALGORITHM);
            SecretKey secretKey = secretKeyFactory.generateSecret(pbeKeySpec);
            // Only the derived key bytes are reused here, rewrapped as a plain AES key for the CBC
            // cipher.
            SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey.getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(IV_BYTES));
            byte[] textAsBytes = hexToBytes(bytesString);
            byte[] decrypted = cipher.doFinal(textAsBytes);
            // Decodes with the platform default charset, matching text.getBytes() in encryptAes.
            result = new String(decrypted);
        }
        catch (Exception e) {
            // ignore
        }

        return result;
    }

    public static String encryptAes(String keyText, String text) {
        byte[] result = null;

        try {
            PBEKeySpec pbeKeySpec = new PBEKeySpec(keyText.toCharArray(), SALT_BYTES, KDF_ITERATIONS, 256);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(KDF_ALGORITHM);
            SecretKey secretKey = secretKeyFactory.generateSecret(pbeKeySpec);
            SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey.getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(IV_BYTES));
            result = cipher.doFinal(text.getBytes());
        }
        catch (Exception e) {
            // ignore
        }

        // A failure leaves result null, which bytesToHex turns into "".
        return bytesToHex(result);
    }

    /**
     * Applies scrambleText, then unscrambleText. For inputs of length four or eight these two undo
     * each other, as traced below, so the text comes back unchanged.
     */
    public static String decodeText(String text){
        return unscrambleText(scrambleText(text));
    }

    /**
     * Reads two hex digits per byte. An odd length drops the last digit, so "0AF" yields the
     * single byte 0x0A, and a non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] byteData = new byte[len / 2];

        for (int i = 0; i < byteData.length; i++) {
            int j = i * 2;
            byteData[i] = Integer.valueOf(hexString.substring(j, j + 2), 16).byteValue();
        }

        return byteData;
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer(bytes.length * 2);

        for (int i = 0; i < bytes.length; i++) {
            appendHexByte(sb, bytes[i]);
        }

        return sb.toString();
    }

    /**
     * Reads the text as rows of four and collects columns 1, 2, 3 and then 0, skipping positions
     * past the end, before reversing. For "abcdef" this collects b f c d a e and returns "eadcfb".
     */
    public static String scrambleText(String s) {
        StringBuilder buffer = new StringBuilder();
        // Rounds the length up to a multiple of four so the last partial row is still visited; for
        // length 6, k1 is 8.
        int k1 = (s.length() + 3) / 4 * 4;

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < k1 / 4; j++) {
                int k = j * 4 + (i + 1) % 4;

                if (k < s.length()) {
                    buffer.append(s.charAt(k));
                }
            }
        }

        buffer.reverse();
        return buffer.toString();
    }

    /**
     * Reverses scrambleText for the lengths traced here. "adcb" becomes "abcd". For eight
     * characters s0..s7 it emits s1 s7 s5 s3 s0 s6 s4 s2, which turns "eahdgcfb" back into
     * "abcdefgh".
     */
    public static String unscrambleText(String s) {
        StringBuilder buffer = new StringBuilder();

        int len = s.length();
        int k1 = len / 4;

        // buffer is s rotated left by len/4 places; for length 8 it starts at index 2 and wraps
        // round to indices 0 and 1.
        for (int i = k1; i < len; i++) {
            int k = i;

            if (k < s.length()) {
                buffer.append(s.charAt(k));
            }
        }

        for (int i = 0; i < k1; i++) {
            int k = i;

            if (k < s.length()) {
                buffer.append(s.charAt(k));
            }
        }

        StringBuilder buffer1 = new StringBuilder();

        for (int i = 0; i < len; i++) {
            // k3 advances by len/4 for each output character. For length 8, k2 then runs 7, 5, 3,
            // 1, 6, 4, 2, 0 through the rotated buffer.
            int k3 = i * len / 4;
            int k2 = len - 1 - k3 % len - k3 / len;
            char c1;

            // Once the output reaches the largest multiple of four not above len, the next
            // character comes from the unrotated s at index len/4.
            if (buffer1.length() == (len & ~3)) {
                c1 = s.charAt(k1);
            }
            else if (k2 < len) {
                c1 = buffer.charAt(k2);
            }
            else {
                continue;
            }

            buffer1.append(c1);
        }

        // For lengths not divisible by four, the character at index len&~3 is pushed into
        // positions 0, 4, 8 and so on. Each character it displaces moves on to the next such slot.
        if (len % 4 != 0) {
            char c = buffer1.charAt(len & ~3);
            for (int i = 0; i < len; i+= 4) {
                char d = buffer1.charAt(i);
                buffer1.deleteCharAt(i);
                buffer1.insert(i, c);
                c = d;
            }
        }
        return buffer1.toString();
    }
}
