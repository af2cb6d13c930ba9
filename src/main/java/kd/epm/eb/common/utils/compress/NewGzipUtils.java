/*
 * Gzips UTF-8 text into Base64 text and reverses it; each method undoes the other.
 */
package kd.epm.eb.common.utils.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * 文本的 gzip 压缩，结果为 Base64 文本
 */
public class NewGzipUtils {

    public static String compress(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static String unCompress(String compressed) throws IOException {
        // Input that is not Base64 throws IllegalArgumentException, and Base64 that is not gzip
        // data throws IOException.
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(compressed)))) {
            return new String(IOUtils.toByteArray(gzip), StandardCharsets.UTF_8);
        }
    }
}
