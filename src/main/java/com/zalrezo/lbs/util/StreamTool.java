/*
 * Reads a stream to its end in 1 KB pieces and decodes the whole as UTF-8.
 */
package com.zalrezo.lbs.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamTool {

    /**
     * 读取输入流的全部内容（UTF-8）
     *
     * @param is
     * @return
     * @throws IOException
     */
    public static String readToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = is.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        // The stream is closed only when reading succeeds. A read that throws leaves it open.
        is.close();
        // Decoding happens once at the end, so a multibyte character split across two reads stays
        // intact.
        return out.toString("UTF-8");
    }
}
