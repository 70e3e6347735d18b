/*
 * Singleton NFC reader-mode callback: for each discovered tag it hex-encodes the tag ID and hands
 * it to every registered AttachCallback. Registration and removal take MUTEX, and dispatch loops
 * over a copy taken under that lock, so callbacks may register or unregister during notification
 * without disturbing the loop. The static helpers build an ISO-DEP SELECT command and convert
 * between hex strings and bytes; onTagDiscovered itself sends no command.
 */
package com.taltavia.mosvnd.utils;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NfcCardReader implements NfcAdapter.ReaderCallback {

    private static final String TAG = "NfcCardReader";
    private static NfcCardReader instance;

    // AID for our loyalty card service.
    private static final String SAMPLE_LOYALTY_CARD_AID = "F222222222";
    // ISO-DEP command HEADER for selecting an AID.
    // Format: [Class | Instruction | Parameter 1 | Parameter 2]
    private static final String SELECT_APDU_HEADER = "00A40400";
    // "OK" status word sent in response to SELECT AID command (0x9000)
    private static final byte[] SELECT_OK_SW = {(byte) 0x90, 0x00};

    private final Object MUTEX = new Object();
    private List<AttachCallback> attachCallbacks = new ArrayList<>();

    /**
     * Creates the instance on first call and returns the same one afterwards.
     */
    public static NfcCardReader getInstance() {
        if (instance == null) {
            instance = new NfcCardReader();
        }
        return instance;
    }

    public void registerNfcCallback(AttachCallback attachCallback) {
        Objects.requireNonNull(attachCallback, "Null accountCallback");
        synchronized (MUTEX) {
            // Duplicates are ignored, so a listener is notified once per tag.
            if (!attachCallbacks.contains(attachCallback)) {
                attachCallbacks.add(attachCallback);
            }
        }
    }

    public void unregisterNfcCallback(AttachCallback attachCallback) {
        synchronized (MUTEX) {
            attachCallbacks.remove(attachCallback);
        }
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        Log.i(TAG, "Content = " + tag.toString());
        Log.i(TAG, "id = " + ByteArrayToHexString(tag.getId()));
        List<AttachCallback> list;
        synchronized (MUTEX) {
            list = new ArrayList<>(attachCallbacks);
        }

        // Callbacks run on the thread that calls onTagDiscovered and outside the lock, so a
        // callback can call register or unregister without blocking on MUTEX.
        for (AttachCallback callback : list) {
            callback.onNfcAttach(ByteArrayToHexString(tag.getId()));
        }
    }

    /**
     * Example: the 10-character AID "F222222222" gives length byte 05 and the hex string
     * "00A4040005F222222222" before conversion; aid must be an even-length hex string.
     */
    public static byte[] BuildSelectApdu(String aid) {
        // Format: [CLASS | INSTRUCTION | PARAMETER 1 | PARAMETER 2 | LENGTH | DATA]
        return HexStringToByteArray(SELECT_APDU_HEADER + String.format("%02X",
                aid.length()/2) + aid);
    }

    // Hex string of the bytes in reverse order
    public static String ByteArrayToHexString(byte[] bytes) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            // Reads from the last byte backwards, so ID bytes 04 A1 B2 become "B2A104".
            v = bytes[bytes.length-1 - j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Input must have even length and only hex digits: an odd length makes charAt(i+1) throw, and
     * Character.digit returns -1 for a non-hex character.
     */
    public static byte[] HexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public interface AttachCallback {
        void onNfcAttach(String nfcId);
    }
}
