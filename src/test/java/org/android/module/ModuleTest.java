package org.android.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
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
        assertEquals(16, sealed.length);
        assertArrayEquals(plain, CryptUtil.decrypt(sealed, "0123456789abcdef"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptUtil.toMD5("abc"));
    }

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
        assertNull(new DataPacker("other").getFileInfo(pack.getPath(), "b.ogg"));
    }
}
