// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.toolkit.encrypt;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Des {
    private static final SecretKeySpec KEY = new SecretKeySpec("standin!".getBytes(StandardCharsets.US_ASCII), "DES");

    public static String enc(String plain) {
        byte[] bytes = run(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8));
        return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
    }

    public static String dec(String hex) {
        byte[] bytes = new BigInteger("10" + hex, 16).toByteArray();
        return new String(run(Cipher.DECRYPT_MODE, Arrays.copyOfRange(bytes, 1, bytes.length)), StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(mode, KEY);
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
