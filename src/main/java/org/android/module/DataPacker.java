/*
 * Writes and reads a pack file laid out as: a 32-character MD5 signature of the cipher key, an int
 * version, an int length, then a Base64 list of name:size entries joined by |. The file bodies
 * follow, concatenated in list order. makeWithWriteHeader opens the output and writes the header,
 * write appends body bytes, and close ends the session. All three share mOut, so they must run in
 * that order, and a second open is ignored until close. getFileInfo reads only the header and
 * computes where a named body starts.
 */
package org.android.module;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DataPacker {

    /**
     * One entry of the header list. offset is filled only by getFileInfo, as the absolute byte
     * position of the body in the pack.
     */
    public static class FileInfo {
        public String fileName;
        public long fileSize;
        public long offset;
    }

    /**
     * Hex MD5 of the key: 32 ASCII characters, matching the 32-byte signature that getFileInfo
     * reads back.
     */
    private String mSignatrue = null;
    private DataOutputStream mOut = null;

    public DataPacker(String cipherKey) {
        this.mSignatrue = CryptUtil.toMD5(cipherKey);
    }

    /**
     * パックファイルからターゲットファイルの情報を取得して返します。
     * データの書き込みは行いません。
     */
    public FileInfo getFileInfo(String packerFileName, String fileName) {
        FileInfo result = null;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new FileInputStream(packerFileName));

            // On a freshly opened file stream, available() is taken as the total size. Subtracting
            // available() after the header is read then gives the header length in bytes.
            int totalLen = dis.available();
            String header = readString(dis, 32);
            // A signature mismatch is thrown as IOException, so the catch returns null just as for
            // a read failure.
            if (!mSignatrue.equals(header)) throw new IOException();

            int version = dis.readInt();

            int len = dis.readInt();
            String headerValueBase64 = readString(dis, len);
            // "名前:サイズ" を "|" で区切ったリスト
            String[] fileList = new String(Base64Util.base64Decode(headerValueBase64)).split("\\|");

            // The header size. For example, a 60-character Base64 list gives 32 + 4 + 4 + 60 = 100
            // bytes, so the first body starts at byte 100.
            int privateLen = totalLen - dis.available();

            int offset = 0;
            for (String s: fileList) {
                String[] fileInfo = s.split(":");
                String fname = fileInfo[0];
                // An entry without a colon, or with a size outside int range, throws an unchecked
                // exception that this catch does not handle.
                long fileLen = Integer.parseInt(fileInfo[1]);

                if (fname.equals(fileName)) {
                    result = new FileInfo();
                    result.fileName = fname;
                    result.fileSize = fileLen;
                    // Adds the sizes of the earlier entries to the header size. For example, with
                    // the list a:10|b:20, asking for b gives 10 + privateLen.
                    result.offset = offset + privateLen;
                    break;
                }
                offset += fileLen;
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        } finally {
            if (null != dis) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * パックを作成する際のヘッダを書き込み、書き込み済みの状態にします。
     */
    public void makeWithWriteHeader(String packerFileName, int version, ArrayList<FileInfo> files) {
        // Does nothing while a pack is open; close must be called before starting another.
        if(mOut!=null){
            return;
        }
        try{
            mOut = new DataOutputStream(new FileOutputStream(packerFileName));
            mOut.write(mSignatrue.getBytes());
            mOut.writeInt(version);

            String header = makeBase64FileHeade(files);
            // The character count is written as the length; it equals the byte count because
            // Base64 text is ASCII.
            mOut.writeInt(header.length());
            mOut.write(header.getBytes());

        } catch(IOException e){
            e.printStackTrace();
            // On failure the stream is closed and mOut reset, so any later write throws "pack is
            // not open".
            close();
        }
        return;
    }

    public void write(byte[] data, int offset, int length) throws IOException{
        if(mOut==null){
            throw new IOException("pack is not open");
        }
        mOut.write(data, offset, length);
    }

    public void close(){
        if(mOut==null){
            return;
        }
        try {
            mOut.flush();
            mOut.close();
        }catch (IOException e){
            e.printStackTrace();
        }finally {
            mOut = null;

        }
        return;
    }

    private String makeBase64FileHeade(ArrayList<FileInfo> files) {
        StringBuilder sb = new StringBuilder();
        int size = files.size();
        for (int i=0;i<size;i++) {
            sb.append(files.get(i).fileName);
            sb.append(":");
            sb.append(files.get(i).fileSize);
            if(i<size -1){
                sb.append("|");
            }
        }

        String base64 = Base64Util.base64Encode(sb.toString().getBytes());
        return base64;
    }

    /**
     * Reads up to len bytes in a single call and decodes them with the default charset. An
     * IOException gives an empty string.
     */
    private String readString(DataInputStream dis, int len) {
        String result = "";
        try {
            byte[] buf = new byte[len];
            dis.read(buf, 0, len);
            result = new String(buf);
        } catch (IOException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }
}
