/*
 * Replacement for the outside TextCipher library, which no registry serves. It encrypts a text
 * under a password with the JDK's javax.crypto: a PBKDF2 key from the password and a random salt,
 * AES-GCM with a random IV, and salt, IV and cipher text together in Base64.
 */
package com.crypto.cipher;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class TextCipher {
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;

    public static String encrypt(String password, String text) throws GeneralSecurityException {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(salt);
        random.nextBytes(iv);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(password, salt), new GCMParameterSpec(128, iv));
        byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));

        ByteBuffer data = ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + body.length).put(salt).put(iv).put(body);
        return Base64.getEncoder().encodeToString(data.array());
    }

    public static String decrypt(String password, String text) throws GeneralSecurityException {
        byte[] data = Base64.getDecoder().decode(text);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(password, Arrays.copyOf(data, SALT_LENGTH)), new GCMParameterSpec(128, data, SALT_LENGTH, IV_LENGTH));
        byte[] body = cipher.doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
        return new String(body, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key(String password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
