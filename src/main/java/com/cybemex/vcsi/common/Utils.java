package com.cybemex.vcsi.common;

import com.brilavex.logger.hornbill.HLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Helpers of the VCS client.
 * <p>
 * A VCM is a zip archive that holds the manifest as the entry {@link Constants#VCM_MANIFEST_NAME}:
 * UTF-8 text, one "KEY: value" per line (blank lines ignored), for example
 * <pre>
 * SUBMISSION-URL: host/path/object
 * FILE-COUNT: 1
 * F-00-NAME: app.apk        F-00-OSIZE, F-00-ISIZE, F-00-OFFSET: plain size, stored size, offset
 * F-00-0-LEN: 1048592       F-00-0-CRYPT, F-00-0-KEY, F-00-0-SHA: cipher, hex key, hex SHA-1
 * </pre>
 * Bytes that are no zip, or a zip without the manifest (a plain package), are NOT_VCM; a manifest
 * that cannot be read, has a line without key, a repeated key, or lacks or garbles a value the
 * download reads is BAD_VCM.
 */
public class Utils {

    private static final String HEX = "0123456789ABCDEF";

    /**
     * @return the bytes of a hex string, or an empty array if it is null or not hex
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return new byte[0];
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return new byte[0];
            }
            out[i] = (byte) (hi << 4 | lo);
        }
        return out;
    }

    /**
     * Logs the length and up to the first 32 bytes in hex.
     */
    public static void dump(byte[] data) {
        if (data == null) {
            HLogger.info("dump: null");
            return;
        }
        StringBuffer sb = new StringBuffer("dump: " + data.length + " bytes:");
        for (int i = 0; i < data.length && i < 32; i++) {
            sb.append(' ').append(HEX.charAt((data[i] >> 4) & 0xF)).append(HEX.charAt(data[i] & 0xF));
        }
        HLogger.info(sb.append(data.length > 32 ? " ..." : "").toString());
    }

    /**
     * @throws NumberFormatException if the key is missing or not a number
     */
    public static long manifestLong(HashMap<String, String> manifest, String key) {
        String value = manifest.get(key);
        if (value == null) {
            throw new NumberFormatException("No " + key + " in manifest");
        }
        return Long.parseLong(value);
    }

    /**
     * @return the value, or def if the key is missing or not a number
     */
    public static long manifestLong(HashMap<String, String> manifest, String key, long def) {
        try {
            return manifestLong(manifest, key);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Reads the manifest of a VCM into manifest, which is replaced only when the result is OK.
     * @return Constants.OK, NOT_VCM or BAD_VCM
     */
    public static int readVCMManifest(byte[] vcm, HashMap<String, String> manifest) {
        if (vcm == null || vcm.length < 4 || vcm[0] != 'P' || vcm[1] != 'K' || vcm[2] != 3 || vcm[3] != 4) {
            return Constants.NOT_VCM;
        }
        String text = null;
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(vcm));
        try {
            for (ZipEntry e = zip.getNextEntry(); e != null && text == null; e = zip.getNextEntry()) {
                if (Constants.VCM_MANIFEST_NAME.equals(e.getName())) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n = zip.read(buf); n > 0; n = zip.read(buf)) {
                        out.write(buf, 0, n);
                    }
                    text = new String(out.toByteArray(), "UTF-8");
                }
            }
        } catch (IOException e) {
            return Constants.BAD_VCM;
        }
        if (text == null) {
            return Constants.NOT_VCM;
        }
        HashMap<String, String> read = new HashMap<String, String>();
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            String key = colon < 0 ? "" : lines[i].substring(0, colon).trim();
            if (lines[i].trim().length() > 0 && (key.length() == 0 || read.put(key, lines[i].substring(colon + 1).trim()) != null)) {
                return Constants.BAD_VCM;
            }
        }
        if (!complete(read)) {
            return Constants.BAD_VCM;
        }
        manifest.clear();
        manifest.putAll(read);
        return Constants.OK;
    }

    /** Whether the manifest has every value the download reads, numbers where it reads numbers. */
    private static boolean complete(HashMap<String, String> m) {
        long files = m.containsKey("FILE-COUNT") ? manifestLong(m, "FILE-COUNT", -1) : 0;
        if (present(m, "SUBMISSION-URL") == null || files < 0) {
            return false;
        }
        for (int t = 0; t < files; t++) {
            String f = String.format("F-%02d-", t);
            if (present(m, f + "NAME") == null || manifestLong(m, f + "OSIZE", -1) < 0
                    || manifestLong(m, f + "ISIZE", -1) < 0 || manifestLong(m, f + "OFFSET", -1) < 0) {
                return false;
            }
            for (int k = 0; m.containsKey(f + k + "-LEN"); k++) {
                String c = f + k + "-";
                if (manifestLong(m, c + "LEN", -1) <= 0 || present(m, c + "CRYPT") == null
                        || present(m, c + "KEY") == null || present(m, c + "SHA") == null) {
                    return false;
                }
            }
        }
        return true;
    }

    private static String present(HashMap<String, String> m, String key) {
        String value = m.get(key);
        return value == null || value.length() == 0 ? null : value;
    }
}
