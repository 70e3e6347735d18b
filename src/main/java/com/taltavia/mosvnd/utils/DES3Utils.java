/*
 * Encrypts and decrypts byte arrays with AES in GCM mode, using a 32-byte key derived from a fixed
 * string constant. encryptMode draws a fresh random 12-byte nonce on each call and returns the
 * nonce followed by the ciphertext and 16-byte tag; decryptMode expects exactly that layout and
 * splits the first 12 bytes off as the nonce. Both rebuild the key through buildAesKey on every
 * call, and both return null instead of throwing on any failure.
 */
package com.taltavia.mosvnd.utils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DES3Utils {

    private final static String PASSWORD_CRYPT_KEY = "PASSWORD_CRYPT_KEY_PLACEHOLDER";

    /**
     * 加密算法：AES/GCM，无填充
     */
    private static final String Algorithm = "AES/GCM/NoPadding";

    /**
     * SecretKeySpec takes its key size from the array length, so 32 bytes selects AES-256.
     */
    private static final int KEY_LENGTH = 32; // 默认使用 AES-256 GCM

    // GCM 默认IV/Nonce长度为96位(12字节)
    private static final int GCM_NONCE_LENGTH = 12;

    // 定义GCM认证标签长度是128位(16字节)
    private static final int GCM_TAG_LENGTH = 16 * 8;

    /**
     * 加密，结果为 Nonce + 密文
     */
    public static byte[] encryptMode(byte[] src) {

        try {
            // 从密钥生成字节数组
            byte[] keyBytes = buildAesKey(PASSWORD_CRYPT_KEY);

            // 从原始密钥数据创建Key实例
            SecretKeySpec aesKey = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");

            // 生成随机IV/Nonce
            SecureRandom random = new SecureRandom();
            // A new nonce per call means encrypting the same input twice gives different outputs.
            byte[] ivBytes = new byte[GCM_NONCE_LENGTH];
            random.nextBytes(ivBytes);

            // 初始化 GCM 加密方式
            final GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH, ivBytes);

            // 加密数据
            Cipher c = Cipher.getInstance(Algorithm);
            // 初始化为加密模式
            c.init(Cipher.ENCRYPT_MODE, aesKey, spec);
            // 在加密数据
            byte[] encData = c.doFinal(src);

            // 合并IV/Nonce和密文
            byte[] result = new byte[GCM_NONCE_LENGTH + encData.length];
            // Layout example: a 5-byte input gives 5 ciphertext bytes plus a 16-byte tag, so
            // encData is 21 bytes and the result is 33.
            System.arraycopy(ivBytes, 0, result, 0, GCM_NONCE_LENGTH);
            System.arraycopy(encData, 0, result, GCM_NONCE_LENGTH, encData.length);

            return result;

        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (NoSuchPaddingException e2) {
            e2.printStackTrace();
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        // Reached only after an exception, so callers must check for null.
        return null;
    }

    /**
     * 解密，输入为 Nonce + 密文
     */
    public static byte[] decryptMode(byte[] src) {
        try {

            // 检查密文长度是否足够包含IV/Nonce
            if (src.length <= GCM_NONCE_LENGTH) {
                // This exception is caught by the generic handler below, so the method returns
                // null; inputs longer than 12 but shorter than 28 bytes pass here and fail the tag
                // check instead.
                throw new IllegalArgumentException("密文长度不足，无法提取Nonce");
            }

            // 提取IV/Nonce
            byte[] ivBytes = Arrays.copyOfRange(src, 0, GCM_NONCE_LENGTH);
            // 提取实际密文
            byte[] encryptedData = Arrays.copyOfRange(src, GCM_NONCE_LENGTH, src.length);

            // 从密钥生成字节数组
            byte[] keyBytes = buildAesKey(PASSWORD_CRYPT_KEY);

            // 从原始密钥数据创建Key实例
            SecretKeySpec aesKey = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");

            // 初始化 GCM 加密方式
            final GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH, ivBytes);

            // 解密数据
            Cipher c = Cipher.getInstance(Algorithm);
            c.init(Cipher.DECRYPT_MODE, aesKey, spec);

            // doFinal verifies the GCM tag; a changed byte or wrong key throws
            // AEADBadTagException, which is caught, so the result is null.
            return c.doFinal(encryptedData);

        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (NoSuchPaddingException e2) {
            e2.printStackTrace();
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        return null;
    }

    /**
     * Pads with zeros or truncates the UTF-8 bytes to 32: "abc" gives 3 bytes followed by 29
     * zeros, and a 40-byte string keeps only its first 32 bytes, which can cut a multi-byte
     * character.
     */
    public static byte[] buildAesKey(String src) throws UnsupportedEncodingException {
        byte[] keyBytes = new byte[KEY_LENGTH];
        byte[] strBytes = src.getBytes("UTF-8");

        // 截断或补零到 KEY_LENGTH 字节
        if (KEY_LENGTH > strBytes.length) {
            System.arraycopy(strBytes, 0, keyBytes, 0, strBytes.length);
        } else {
            System.arraycopy(strBytes, 0, keyBytes, 0, KEY_LENGTH);
        }
        return keyBytes;
    }

    @Deprecated
    public static byte[] build3DesKey(String src) throws UnsupportedEncodingException {
        // Returns the same 32-byte AES key as buildAesKey.
        return buildAesKey(src);
    }
}
