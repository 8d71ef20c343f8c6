package com.jalvirex.base.util.security;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the framework's AES helper, over javax.crypto: AES/ECB/PKCS5Padding with the key's
 * UTF-8 bytes cut or zero-padded to 16, the cipher text in Base64. The no-argument form uses an
 * empty key.
 */
public class AES {

    private final SecretKeySpec keySpec;

    public AES() {
        this("");
    }

    public AES(String key) {
        keySpec = new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), "AES");
    }

    public String encrypt(String data, String charset) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(data.getBytes(charset)));
    }

    public String decrypt(String data, String charset) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(data)), charset);
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, keySpec);
        return cipher;
    }
}
