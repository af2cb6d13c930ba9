/*
 * Encrypts and decrypts text with AES-GCM under a key derived from a JVM system property.
 * Encryption draws a fresh random IV, prepends it to the ciphertext and Base64-encodes the result;
 * decryption splits that layout apart again. Both read the property on every call, so text
 * encrypted under one setting fails to decrypt under another.
 */
package kd.epm.eb.common.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * AES 加解密（AES/GCM，密文为 Base64(IV + 密文)）。密钥取自系统参数 {@value #KEY_PROPERTY}，
 * 以其 SHA-256 摘要作 256 位密钥。
 */
public class EncryptUtils {

    public static final String KEY_PROPERTY = "epm.eb.encrypt.key";

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * 12 bytes is the standard GCM IV size. TAG_BITS appends a 16-byte authentication tag to every
     * ciphertext.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 解密；null 或空串原样返回
     */
    public static String aesDecrypt(String encrypted) {
        if (encrypted == null || encrypted.isEmpty()) {
            return encrypted;
        }
        // The key is read before the try, so a missing key surfaces with its own message instead
        // of the generic decryption error.
        SecretKeySpec key = key();
        try {
            // Surrounding whitespace is trimmed. The first 12 decoded bytes are the IV, and the
            // rest is ciphertext plus tag.
            ByteBuffer buffer = ByteBuffer.wrap(Base64.getDecoder().decode(encrypted.trim()));
            byte[] iv = new byte[IV_LENGTH];
            buffer.get(iv);
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new KDBizException(ResManager.loadKDString("解密失败，请检查密文与密钥。", "EncryptUtils_0", "epm-eb-common"));
        }
    }

    /**
     * 加密；null 或空串原样返回
     */
    public static String aesEncrypt(String plain) {
        if (plain == null || plain.isEmpty()) {
            return plain;
        }
        SecretKeySpec key = key();
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV on each call means the same text encrypts differently every time.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] data = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + data.length).put(iv).put(data).array());
        } catch (GeneralSecurityException e) {
            throw new KDBizException(ResManager.loadKDString("加密失败。", "EncryptUtils_1", "epm-eb-common"));
        }
    }

    private static SecretKeySpec key() {
        String setting = System.getProperty(KEY_PROPERTY);
        if (setting == null || setting.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("未设置加密密钥（系统参数 %1）。", "EncryptUtils_2", "epm-eb-common", KEY_PROPERTY));
        }
        try {
            // The SHA-256 digest is 32 bytes, giving a 256-bit AES key from a setting of any
            // length.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(setting.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
