/*
 * Decrypts Base64 text laid out as a 12-byte IV, then a 16-byte salt, then AES-GCM ciphertext, the
 * same layout Cp31DecryptUtil.encrypt writes. The key is derived inline from the caller's password
 * with the same PBKDF2 settings.
 */
package com.lantelor.cp31.security;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class DecryptTor {
    private static final Charset UTF8 = StandardCharsets.UTF_8;

    public static String decrypt(String cText, String password) throws Exception {
        final ByteBuffer byteBuffer = ByteBuffer.wrap(Base64.getDecoder().decode(cText.getBytes(UTF8)));
        final byte[] iv = new byte[12];
        byteBuffer.get(iv);
        final byte[] salt = new byte[16];
        byteBuffer.get(salt);
        final byte[] cipherText = new byte[byteBuffer.remaining()];
        byteBuffer.get(cipherText);
        // The algorithm, iteration count and key length must match the encrypting side exactly, or
        // the derived key differs and the tag check in doFinal throws.
        final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        final PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 65536, 256);
        final SecretKeySpec key = new SecretKeySpec(secretKeyFactory.generateSecret(keySpec).getEncoded(), "AES");
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] plainText = cipher.doFinal(cipherText);
        return new String(plainText, UTF8);
    }
}
