/*
 * zlib-format compression and decompression of in-memory arrays using java.util.zip.
 */
package com.lanvofen.commcenter.utils;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class ZLibUtils {

    public static byte[] compress(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 16);
        byte[] buf = new byte[1024];
        // deflate fills up to 1024 bytes per call; the loop drains output until finished reports
        // the stream complete.
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        // end releases the native zlib memory held by the Deflater.
        deflater.end();
        return out.toByteArray();
    }

    /**
     * 解压，数据不完整或不是zlib格式时返回null
     */
    public static byte[] decompress(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        byte[] buf = new byte[1024];
        try {
            while (!inflater.finished()) {
                int len = inflater.inflate(buf);
                // Zero output while input is exhausted or a dictionary is required means a
                // truncated stream or a preset dictionary, so null is returned instead of looping.
                if (len == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return null;
                }
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            CommCenterLog.e("ZLibUtils", "解压失败:" + e.getMessage());
            return null;
        } finally {
            // Runs on every return path, the null ones included.
            inflater.end();
        }
    }
}
