/*
 * Packs a directory tree into a zip file and unpacks a zip archive into a directory; every failure
 * is logged and rethrown as a RuntimeException. zipDir walks the tree and stores each regular file
 * under its path relative to dir. unZipToDir reads the entries in order, resolves each against the
 * target directory, rejects any that would land outside it, and creates directories and files as
 * needed.
 */
package kd.epm.eb.common.utils.compress;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.IOUtils;

/**
 * @description zip 文件工具类
 */
public class ZipFileUtil {
    private static final Log log = LogFactory.getLog(ZipFileUtil.class);

    /**
     * 将目录压缩成 zip 输出到 zipFile 指定的路径
     * @param dir - java.io.File 需要压缩的目录
     * @param zipFile - java.io.File zip路径，文件名是 zip 格式
     */
    public static void zipDir(File dir, File zipFile) {
        // The zip stream is opened before the lazy walk, so the output file already exists; the
        // filter below keeps it from being zipped into itself when it lies inside dir.
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zipFile.toPath()));
             Stream<Path> walk = Files.walk(dir.toPath())) {
            Path dirPath = dir.toPath();
            walk
                    .filter(path -> !Files.isDirectory(path) && !path.equals(zipFile.toPath())) // 过滤掉目录和zip文件
                    .forEach(path -> {
                        try {
                            ZipEntry zipEntry = new ZipEntry(dirPath.relativize(path).toString());
                            zos.putNextEntry(zipEntry);
                            Files.copy(path, zos);
                            zos.closeEntry();
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
        } catch (Exception e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 将 zip 压缩文件 解压到指定 目录下
     * @param zipFile - 需要解压的 zip 压缩文件 File对象
     * @param dirFile - 需要解压的的目的目录
     */
    public static void unZipToDir(File zipFile, File dirFile) {
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFile.toPath()))) {
            ZipEntry zipEntry;
            while ((zipEntry = zis.getNextEntry()) != null) {
                String entryName = zipEntry.getName();
                
                // 防止 ZIP 路径遍历漏洞（使用规范化路径）：获取解压目录的绝对路径、规范化项目的目标路径、确保目标路径在解压目录范围内
                Path dirFilePath = dirFile.toPath().toAbsolutePath().normalize();
                // With target /out, the entry ../etc/x normalizes to /etc/x, which fails
                // startsWith and aborts the whole extraction.
                Path zipEntryPath = dirFilePath.resolve(entryName).normalize();
                if (!zipEntryPath.startsWith(dirFilePath)) {
                    throw new IOException("Zip entry is outside of the target directory: " + entryName);
                }
                File file = zipEntryPath.toFile(); // 转为 File 对象
                
                // File entries also create missing parents, since an archive need not list its
                // directories before their files.
                if (zipEntry.isDirectory()) {
                    // 创建目录
                    if (!file.exists() && !file.mkdirs()) {
                        throw new IOException("Failed to create directory: " + file.getAbsolutePath());
                    }
                } else {
                    // 确保父目录存在
                    File parentDir = file.getParentFile();
                    if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                        throw new IOException("Failed to create parent directory: " + parentDir.getAbsolutePath());
                    }
                    // 写入文件
                    try (OutputStream fos = Files.newOutputStream(file.toPath())) {
                        // Copying stops at the end of the current entry, and an existing file is
                        // truncated and overwritten.
                        IOUtils.copy(zis, fos);
                    }
                }
            }
        } catch (Exception e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }
}
