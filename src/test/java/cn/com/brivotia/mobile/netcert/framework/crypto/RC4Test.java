/*
 * Checks RC4 against known vectors. It encrypts in place, decrypts by running a fresh cipher with
 * the same key over the output, and encrypts only a range inside a larger buffer.
 */
package cn.com.brivotia.mobile.netcert.framework.crypto;

import static org.junit.Assert.assertArrayEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class RC4Test {
    /**
     * Converts hex to bytes while keeping leading zeros. The 01 prefix fixes the first byte, so
     * toByteArray adds no sign byte; that byte is then cut off. For example, "00FF" becomes 01 00
     * FF and returns 00 FF.
     */
    private static byte[] hex(String s) {
        byte[] b = new BigInteger("01" + s, 16).toByteArray();
        return java.util.Arrays.copyOfRange(b, 1, b.length);
    }

    @Test
    public void encryptsThePublishedVectorsAndDecryptsThemBack() {
        byte[] data = "Plaintext".getBytes(StandardCharsets.US_ASCII);
        new RC4("Key".getBytes(StandardCharsets.US_ASCII)).encrypt(data);
        assertArrayEquals(hex("BBF316E8D940AF0AD3"), data);
        // A fresh cipher restarts the keystream, so encrypting the ciphertext restores the
        // plaintext.
        new RC4("Key".getBytes(StandardCharsets.US_ASCII)).encrypt(data);
        assertArrayEquals("Plaintext".getBytes(StandardCharsets.US_ASCII), data);

        byte[] framed = "xxpediayy".getBytes(StandardCharsets.US_ASCII);
        // Only the five bytes from offset 2 are encrypted, and the bytes before them must stay
        // unchanged.
        new RC4("Wiki".getBytes(StandardCharsets.US_ASCII)).encrypt(framed, 2, 5);
        assertArrayEquals(hex("1021BF0420"), java.util.Arrays.copyOfRange(framed, 2, 7));
        assertArrayEquals("xx".getBytes(StandardCharsets.US_ASCII), java.util.Arrays.copyOfRange(framed, 0, 2));
    }
}
