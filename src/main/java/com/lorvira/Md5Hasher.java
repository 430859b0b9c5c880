package com.lorvira;

import java.math.BigInteger;
import java.security.MessageDigest;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class Md5Hasher {

    /**
     * Hashes the string with MD5.
     *
     * @return 32-character lowercase hex string of the digest.
     */
    public static final String md5Hex(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(str.getBytes(Charsets.UTF_8));
            // Signum 1 reads the digest as unsigned, so no minus sign appears.
            BigInteger bi = new BigInteger(1, digest);
            // Leading zeros are dropped, so a digest starting with byte 0x0f gives only 31 digits.
            String hex = bi.toString(16);
            return StringsKt.padStart(hex, 32, '0');
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

}
