/*
 * Checks SM3 against an expected digest of "abc", both in one piece and split as "a" then "bc".
 * Checks SM4 against an expected ciphertext, using the vector as both key and data.
 */
package cn.com.cydanex.ia.message.encrypt;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class CryptoTest {
    static final String SM4_VECTOR = "0123456789ABCDEFFEDCBA9876543210";

    @Test
    public void sm3MatchesTheStandardVector() {
        byte[] out = new byte[32];
        Sm3.csum("abc".getBytes(), 3, out);
        assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0", Base16.encode(out));
        Sm3.csum_ex("a".getBytes(), 1, "bc".getBytes(), 2, out);
        assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0", Base16.encode(out));
    }

    @Test
    public void sm4MatchesTheStandardVectorBothWays() {
        Sm4 sm4 = new Sm4(Base16.decode(SM4_VECTOR), 1);
        byte[] data = Base16.decode(SM4_VECTOR);
        assertEquals("681EDF34D206965E86B3E94F536E4246", Base16.encode(sm4.Encrypt(data)));
        assertEquals(SM4_VECTOR, Base16.encode(sm4.Decrypt(data)));
        // This part passes as long as the demo throws nothing.
        Sm4.main(null); // the demo encrypts and decrypts with one cipher
    }
}
