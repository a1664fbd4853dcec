/*
 * JUnit tests that round-trip message items through BinBuffer and check header encoding,
 * MessageEncrypt's tamper detection, RSAUtils key pairs, and the Base64 and Base16 codecs.
 */
package cn.com.cydanex.ia.message;

import cn.com.cydanex.ia.message.encrypt.Base16;
import cn.com.cydanex.ia.message.encrypt.Base64;
import cn.com.cydanex.ia.message.impl.BinBuffer;

import org.junit.Test;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import static org.junit.Assert.*;

public class MessageTest {

    @Test
    public void binBufferRoundTripsEveryTypeOfMessageItem() {
        byte[] big = new byte[300];
        Arrays.fill(big, (byte) 7);
        // The items cover each scalar and array type with ids 1 to 7 and 17 to 23, including a
        // 300-byte array longer than the 256 given to encode, plus a null at index 14. Message
        // values are added as items 15 to 17.
        Object[] items = { (byte) -1, (short) -2, 3, 4L << 40, 5.5f, 6.25, "七", big, new short[] { 9, -9 },
                new int[] { 10, -10 }, new long[] { 11L << 33 }, new float[] { 1.5f }, new double[] { 2.5 },
                new String[] { "a", "乙" }, null };
        Message m = new Message();
        for (int i = 0; i < items.length; i++)
            m.setData(i, items[i]);
        m.setData(15, new Message().setData(2, "inner"));
        m.setData(16, new Message[] { new Message().setData(0, 1), new Message().setData(1, "x") });
        m.setData(17, new Message());

        Object[] back = BinBuffer.decode(BinBuffer.encode(m.get_params().toArray(), 256));
        // back also holds the three Message items, so only the first 15 entries are compared;
        // deepEquals compares the arrays element by element.
        assertTrue(Arrays.deepEquals(items, Arrays.copyOf(back, items.length)));
        assertEquals("inner", ((Message) back[15]).getData(2));
        Message[] list = (Message[]) back[16];
        assertEquals(1, list[0].getData(0));
        assertEquals("x", list[1].getData(1));
        // An empty Message must decode as a Message with no items, not as null.
        assertTrue(((Message) back[17]).get_params().isEmpty());
    }

    @Test
    public void parameterNamesWithoutNullsSkipTheRemovedLastOnes() {
        Response r = new Response();
        r.setData(1, "a");
        r.setData(5, "b");
        // After removing 5, only item 1 remains, so with false the iterator yields 1 and then
        // ends.
        r.removeData(5);
        Iterator<Integer> names = r.getParameterNames(false);
        assertEquals(1, (int) names.next());
        assertFalse(names.hasNext());
    }

    @Test
    public void headerEncodesAndDecodesEachField() {
        Message m = new Message();
        m.setSequence(77);
        m.setContentType(1);
        m.setServiceCode(200);
        m.setTransactionCode(40000);
        m.setReturnCode(3000000);
        m.setContentLength(123);
        byte[] head = m.head_encode();
        assertEquals(MessageHeader.HEAD_LEN, head.length);
        Message d = new Message();
        d.head_decode(head);
        // The all-length of 139 is the 16-byte header plus the 123 content bytes.
        assertEquals(Arrays.asList(77, 1, 200, 40000, 3000000, 123, 139),
                Arrays.asList(d.getSequence(), d.getContentType(), d.getServiceCode(), d.getTransactionCode(),
                        d.getReturnCode(), d.getContentLength(), d.getAllLength()));
    }

    @Test
    public void messageEncryptRoundTripsAndRejectsAChangedContent() {
        MessageEncrypt.set_root_key("demo_key");
        byte[] clear = "1234567890abcdefghijk".getBytes();
        // Encrypt is given client number "123456", and Dencrypt writes that number back into sn.
        byte[] data = MessageEncrypt.Encrypt(clear, "123456");
        StringBuffer sn = new StringBuffer();
        assertArrayEquals(clear, MessageEncrypt.Dencrypt(data, sn));
        assertEquals("123456", sn.toString());
        // Flipping one bit makes the one-argument Dencrypt return null. The bit is then flipped
        // back so that the next check changes only the block order.
        data[data.length - 10] ^= 1;
        assertNull(MessageEncrypt.Dencrypt(data));
        data[data.length - 10] ^= 1;
        byte[] block = Arrays.copyOfRange(data, data.length - 36, data.length - 20); // the two blocks swapped on the way
        // The copies exchange bytes length-36 to length-21 with length-20 to length-5, and
        // Dencrypt must reject this reordering too.
        System.arraycopy(data, data.length - 20, data, data.length - 36, 16);
        System.arraycopy(block, 0, data, data.length - 20, 16);
        assertNull(MessageEncrypt.Dencrypt(data));
    }

    @Test
    public void rsaEncryptsDecryptsSignsAndVerifies() throws Exception {
        Map<String, Object> pair = RSAUtils.genKeyPair();
        String pub = RSAUtils.getPublicKey(pair), pri = RSAUtils.getPrivateKey(pair);
        byte[] data = new byte[300];
        Arrays.fill(data, (byte) 'r');
        // 300 bytes are encrypted and decrypted with the keys used in both directions, and each
        // time the asserts expect the exact bytes back.
        assertArrayEquals(data, RSAUtils.decryptByPrivateKey(RSAUtils.encryptByPublicKey(data, pub), pri));
        assertArrayEquals(data, RSAUtils.decryptByPublicKey(RSAUtils.encryptByPrivateKey(data, pri), pub));
        String sign = RSAUtils.sign(data, pri);
        assertTrue(RSAUtils.verify(data, pub, sign));
        data[0] = 'x';
        // Changing one data byte must make verification of the old signature fail.
        assertFalse(RSAUtils.verify(data, pub, sign));
    }

    @Test
    public void base64AndBase16EncodeAndDecode() {
        assertEquals("TWFueQ==", Base64.encode1("Many".getBytes()));
        assertEquals("Many", new String(Base64.decode("TWFueQ==")));
        // Decoding must skip the CRLF inside the text, and an empty string must give an empty
        // array.
        assertEquals("Many", new String(Base64.decode("TWFu\r\neQ==")));
        assertEquals(0, Base64.decode("").length);
        assertEquals("00FF7F", Base16.encode(new byte[] { 0, -1, 127 }));
        // Base16 writes uppercase but must also read lowercase.
        assertArrayEquals(new byte[] { 0, -1, 127 }, Base16.decode("00ff7f"));
    }
}
