/*
 * Compresses text with NewGzipUtils behind a fixed tag and decompresses untagged text;
 * IOExceptions are rethrown unchecked.
 */
package kd.epm.eb.common.ebcommon.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;

import kd.epm.eb.common.utils.compress.NewGzipUtils;

/**
 * 文本压缩：结果以 6 个字符的压缩标识开头，其后为 gzip + Base64 文本
 */
public class ObjectSerialUtil {

    public static final String GZIP_TAG = "GZIP::";

    public static String compress4GZip(String text) {
        try {
            return GZIP_TAG + NewGzipUtils.compress(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 解压不带标识的压缩文本
     */
    public static String uncompress(String compressed) {
        // Callers must strip GZIP_TAG first, since the input is passed straight to NewGzipUtils.
        try {
            return NewGzipUtils.unCompress(compressed);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
