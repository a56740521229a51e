/*
 * Tests three helpers under Robolectric: a cipher and digest utility, a packer that writes a keyed
 * header followed by file bytes, and an HTTP wrapper that passes the response to a listener. The
 * listener fills the shared status and body fields, so assertions must follow each request call.
 */
package org.android.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import example.api.GameServer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {

    @Test
    public void aesRoundTripAndMd5() {
        byte[] plain = "purchase data".getBytes();
        byte[] sealed = CryptUtil.encrypt(plain, "0123456789abcdef");
        // "purchase data" is 13 bytes and comes back as 16.
        assertEquals(16, sealed.length);
        assertArrayEquals(plain, CryptUtil.decrypt(sealed, "0123456789abcdef"));
        // Known MD5 of "abc" in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptUtil.toMD5("abc"));
    }

    /**
     * Sets only name and size; the offset is read back later from getFileInfo.
     */
    private static DataPacker.FileInfo info(String name, long size) {
        DataPacker.FileInfo info = new DataPacker.FileInfo();
        info.fileName = name;
        info.fileSize = size;
        return info;
    }

    @Test
    public void packFindsFileAndRejectsOtherKey() throws Exception {
        File pack = File.createTempFile("data", ".pack");
        ArrayList<DataPacker.FileInfo> files = new ArrayList<DataPacker.FileInfo>();
        files.add(info("a.png", 3));
        files.add(info("b.ogg", 2));
        DataPacker packer = new DataPacker("key");
        packer.makeWithWriteHeader(pack.getPath(), 1, files);
        // Bytes follow list order, three for a.png then two for b.ogg, so b.ogg's offset must
        // point at "BB".
        packer.write("AAABB".getBytes(), 0, 5);
        packer.close();

        DataPacker.FileInfo found = packer.getFileInfo(pack.getPath(), "b.ogg");
        assertEquals(2, found.fileSize);
        byte[] data = new byte[2];
        RandomAccessFile in = new RandomAccessFile(pack, "r");
        in.seek(found.offset);
        in.readFully(data);
        in.close();
        assertEquals("BB", new String(data));
        // The header was written under "key", so another key is expected to find nothing.
        assertNull(new DataPacker("other").getFileInfo(pack.getPath(), "b.ogg"));
    }

    private int status;
    private String body;

    private void request(String url) throws IOException {
        HttpConnectionWarpper http = new HttpConnectionWarpper(5000);
        http.init("POST", url);
        http.addProperty("Content-Type", "multipart/form-data; boundary=" + HttpConnectionWarpper.makeBoundary());
        // Reset so a listener that never runs leaves 0, not the previous request's status.
        status = 0;
        http.request((in, statusCode, length) -> {
            status = statusCode;
            try {
                body = in == null ? null : new String(in.readAllBytes());
            } catch (IOException e) {
                body = e.toString();
            }
        });
    }

    @Test
    public void httpWrapperHandsResponseToListener() throws Exception {
        assertTrue(HttpConnectionWarpper.makeBoundary().matches("MIME_boundary_[0-9a-f]{32}"));
        GameServer server = GameServer.start();
        try {
            // The request sends no param field, so the server's check fails and it answers result
            // "1".
            request("https://api.example/system/purchase/preg.php");
            assertEquals(200, status);
            assertEquals("{\"result\":\"1\"}", body);
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop();
        }
        // Port 1 on loopback is expected to refuse, so the wrapper should report -1 and a null
        // stream.
        request("http://127.0.0.1:1/");
        assertEquals(-1, status);
        assertNull(body);
    }
}
