/*
 * Tests Utils.readVCMManifest on zips built in memory. A valid manifest entry fills the map and
 * gives OK. Input that is not a zip, or a zip without the manifest entry, gives NOT_VCM and leaves
 * the map empty. Manifests broken in five ways each give BAD_VCM. The zip helper wraps one string
 * as the only entry of a zip.
 */
package com.cybemex.vcsi.common;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class UtilsTest {
    /**
     * The valid manifest has one \r\n line ending and one blank line, so readVCMManifest accepts
     * both.
     */
    private static final String MANIFEST = "SUBMISSION-URL: cdn.example/app.vcm\nFILE-COUNT: 1\nF-00-NAME: app.apk\n"
            + "F-00-OSIZE: 16\r\nF-00-ISIZE: 32\nF-00-OFFSET: 0\n\nF-00-0-LEN: 32\nF-00-0-CRYPT: AES/CBC/PKCS5Padding\n"
            + "F-00-0-KEY: 000102030405060708090a0b0c0d0e0f\nF-00-0-SHA: 00112233445566778899aabbccddeeff00112233\n";

    static byte[] zip(String entry, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(entry));
        zip.write(text.getBytes("UTF-8"));
        // Closing the stream finishes the zip's central directory; without it the bytes would not
        // form a complete archive.
        zip.close();
        return bytes.toByteArray();
    }

    @Test
    public void readsManifestOfVcm() throws Exception {
        HashMap<String, String> m = new HashMap<String, String>();
        assertEquals(Constants.OK, Utils.readVCMManifest(zip(Constants.VCM_MANIFEST_NAME, MANIFEST), m));
        assertEquals("cdn.example/app.vcm", m.get("SUBMISSION-URL"));
        // manifestLong reads the "32" of F-00-0-LEN as a number.
        assertEquals(32, Utils.manifestLong(m, "F-00-0-LEN"));
        // The key's 32 hex digits become 16 bytes.
        assertEquals(16, Utils.hexToBytes(m.get("F-00-0-KEY")).length);
    }

    @Test
    public void notVcmWithoutZipOrManifest() throws Exception {
        HashMap<String, String> m = new HashMap<String, String>();
        // All three inputs use the same map, and none may add to it: null, manifest bytes that are
        // not a zip, and a zip whose only entry has another name.
        assertEquals(Constants.NOT_VCM, Utils.readVCMManifest(null, m));
        assertEquals(Constants.NOT_VCM, Utils.readVCMManifest(MANIFEST.getBytes(), m));
        assertEquals(Constants.NOT_VCM, Utils.readVCMManifest(zip("classes.dex", MANIFEST), m));
        assertEquals(0, m.size());
    }

    @Test
    public void badVcmWithBrokenManifest() throws Exception {
        // The broken manifests are a line with no separator, a second FILE-COUNT line giving 2, a
        // non-numeric OSIZE, a renamed SUBMISSION-URL key and a renamed SHA key.
        String[] bad = { MANIFEST + "no separator\n", MANIFEST + "FILE-COUNT: 2\n", MANIFEST.replace("F-00-OSIZE: 16", "F-00-OSIZE: big"),
                MANIFEST.replace("SUBMISSION-URL", "URL"), MANIFEST.replace("F-00-0-SHA", "F-00-0-HASH") };
        for (int i = 0; i < bad.length; i++) {
            // The broken text is the assertion message, so a failure shows which case slipped
            // through.
            assertEquals(bad[i], Constants.BAD_VCM, Utils.readVCMManifest(zip(Constants.VCM_MANIFEST_NAME, bad[i]), new HashMap<String, String>()));
        }
    }
}
