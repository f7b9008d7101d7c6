/*
 * Writes a string as UTF-8 to a file, either truncating or appending, and prints I/O errors
 * instead of throwing them.
 */
package com.zalrezo.util;

import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * 写入文本，文件不存在时创建；失败只打印，不抛出
     *
     * @param path
     * @param content null 时写入 "null"
     * @param append
     */
    public static void writeFile(String path, String content, boolean append) {
        // try-with-resources closes the stream even when the write fails.
        try (FileOutputStream fos = new FileOutputStream(path, append)) {
            fos.write(String.valueOf(content).getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
