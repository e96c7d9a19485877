/*
 * Small file helpers: appending text in a chosen charset and reading a whole file into memory.
 */
package com.dravotia.elc.client.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class FileUtil {

    /**
     * 以指定字符集把数据追加到文件末尾，文件不存在时创建。
     * 同步写入，线程池中并发保存的记录不会交错。
     */
    public static synchronized void writeFile(File file, String data, String charset) throws IOException {
        // An unknown charset name throws UnsupportedEncodingException before any file is opened.
        Files.write(file.toPath(), data.getBytes(charset),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * 读取文件的全部字节
     */
    public static byte[] getFileByte(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
