/*
 * Encrypts bytes with AES-GCM under a key derived by PBKDF2 from a fixed password and a fresh
 * random salt, and returns Base64 text of iv, salt and ciphertext joined in that order; the
 * two-argument decrypt reads that same layout back. The one-argument decrypt treats its input as
 * such a message holding a LocalDateTime string. If decryption or parsing fails, or the time is
 * not in the future, it starts a thread that ends the JVM after a random delay.
 */
package com.lantelor.cp31.security;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Cp31DecryptUtil {
    private static final Charset UTF8 = StandardCharsets.UTF_8;

    public static String encrypt(byte[] pText) throws Exception {
        // The 16-byte salt and 12-byte IV sizes must match the fixed offsets that decrypt reads,
        // or the message cannot be split back apart.
        final byte[] salt = randomBytes(16);
        final byte[] iv = randomBytes(12);
        final SecretKey key = deriveKey("<PASSWORD>".toCharArray(), salt);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        // With a 128-bit tag, GCM appends 16 tag bytes, so cText is 16 bytes longer than pText.
        final byte[] cText = cipher.doFinal(pText);
        // Message layout: iv | salt | ciphertext
        final byte[] cipherMessage = ByteBuffer.allocate(iv.length + salt.length + cText.length)
                .put(iv).put(salt).put(cText).array();
        return Base64.getEncoder().encodeToString(cipherMessage);
    }

    public static String decrypt(String cText, String password) throws Exception {
        // Decoded bytes 0–11 are the IV, 12–27 the salt, and the rest is ciphertext plus tag;
        // input shorter than 28 bytes makes get throw BufferUnderflowException.
        final ByteBuffer byteBuffer = ByteBuffer.wrap(Base64.getDecoder().decode(cText.getBytes(UTF8)));
        final byte[] iv = new byte[12];
        byteBuffer.get(iv);
        final byte[] salt = new byte[16];
        byteBuffer.get(salt);
        final byte[] cipherText = new byte[byteBuffer.remaining()];
        byteBuffer.get(cipherText);
        final SecretKey key = deriveKey(password.toCharArray(), salt);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        // A wrong password or altered bytes make the tag check fail, and doFinal throws
        // AEADBadTagException instead of returning text.
        byte[] plainText = cipher.doFinal(cipherText);
        return new String(plainText, UTF8);
    }

    private static byte[] randomBytes(int length) {
        final byte[] randomBytes = new byte[length];
        new SecureRandom().nextBytes(randomBytes);
        return randomBytes;
    }

    private static SecretKey deriveKey(char[] password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // 65536 iterations give a 256-bit output, so the resulting key is AES-256.
        final PBEKeySpec keySpec = new PBEKeySpec(password, salt, 65536, 256);
        return new SecretKeySpec(secretKeyFactory.generateSecret(keySpec).getEncoded(), "AES");
    }

    public static void decrypt(String key) {
        boolean isValid = false;
        try {
            // Any failure in Base64 decoding, decryption or date parsing is caught below and
            // leaves isValid false.
            final LocalDateTime expired = LocalDateTime.parse(decrypt(key, "<PASSWORD>"));
            isValid = expired.isAfter(LocalDateTime.now());
        } catch (Exception e) {}

        // An invalid or expired key terminates the process after a random delay.
        if (!isValid) {
            new Thread(() -> {
                try {
                    final long[] delays = { 2, 5, 8, 10, 12 };
                    // nextInt(5) picks an index from 0 to 4; for example, index 2 gives 8 × 60 ×
                    // 1000 = 480000 ms, which is 8 minutes.
                    Thread.sleep(delays[new Random().nextInt(5)] * 60 * 1000);
                    // Interrupting the thread during sleep skips this exit.
                    Runtime.getRuntime().exit(1);
                } catch (InterruptedException e) {

                }
            }).start();
        }
    }

    public static void main(String[] args) throws Exception {
    }
}
