/*
 * Reads a card identifier from an NFC tag that offers both NfcB and IsoDep. The constructor
 * connects once, sends one raw command, stores the identifier bytes and closes the connection;
 * getUidHex only formats the stored bytes with CipherUtil. An unsupported tag, a failed connect or
 * a failed read leaves uid null.
 */
package nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.util.Arrays;

import app.reader.model.CipherUtil;

public class NfcCardReader {
    
    private Tag tag;
    private IsoDep isoDep;
    private byte[] uid;

    public NfcCardReader(Tag tag) {
        // For an unsupported tag, tag and isoDep also stay null.
        if (!isSupported(tag))
            return;
        this.tag = tag;
        isoDep = IsoDep.get(tag);
        if (connect()) {
            loadUid();
            disconnect();
        }
    }

    private boolean connect() {
        try {
            isoDep.connect();
        } catch (IOException e) {
            return false;
        }
        return isConnected();
    }

    private boolean isConnected() {
        return isoDep.isConnected();
    }

    private boolean disconnect() {
        try {
            isoDep.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    private byte[] transceive(byte[] bytes) throws IOException {
        byte[] result = isoDep.transceive(bytes);
        // drop the two trailing status bytes
        return Arrays.copyOf(result, result.length - 2);
    }

    private void loadUid() {
        // raw command; a non-empty response carries the identifier at bytes 16 to 24
        byte[] getAid = new byte[]{(byte) 0x90, (byte) 0x32, (byte) 0x03, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        try {
            byte[] aid = transceive(getAid);
            // An empty response, after the status bytes are removed, falls back to the tag's own
            // ID with its byte order reversed.
            if (aid.length == 0) {
                //read UID only
                byte[] cardId = tag.getId();
                uid = new byte[cardId.length];
                // Example: an ID of 01 02 03 04 becomes 04 03 02 01.
                for (int i = cardId.length - 1; i >= 0; i--) {
                    uid[cardId.length - i - 1] = cardId[i];
                }
            } else {
                // Takes 8 bytes. A response shorter than 16 bytes throws and is caught, leaving
                // uid null; one shorter than 24 bytes is padded with zero bytes.
                uid = Arrays.copyOfRange(aid, 16, 24);
            }
        } catch (IOException | ArrayIndexOutOfBoundsException e) {
        }
    }

    public static boolean isSupported(Tag tag) {
        String[] techList = tag.getTechList();
        return Arrays.asList(techList).contains("android.nfc.tech.NfcB")
                && Arrays.asList(techList).contains("android.nfc.tech.IsoDep");
    }

    public String getUidHex() {
        return CipherUtil.bytesToHex(uid);
    }
}
