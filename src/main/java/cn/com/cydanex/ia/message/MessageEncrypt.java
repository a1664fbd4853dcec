/*
 * Encrypts and decrypts byte payloads with a key tied to a client number. set_root_key turns a
 * root string into a 32-byte root key through Sm3.csum. get_client_key derives a 32-byte key from
 * it for each client number and caches it, unless set_client_key has fixed one key for all
 * clients. mk_comm_key combines that key with a random int into the cipher key. Encrypt pads the
 * data, encrypts it and packs the client number, the random int, the ciphertext and an XOR check
 * word; Dencrypt reads them back in that order and returns null when the packet, the check word or
 * the padding is bad.
 */
package cn.com.cydanex.ia.message;

import cn.com.cydanex.ia.message.encrypt.Base16;
import cn.com.cydanex.ia.message.encrypt.Mem;
import cn.com.cydanex.ia.message.encrypt.Sm3;
import cn.com.cydanex.ia.message.encrypt.Sm4;
import cn.com.cydanex.ia.message.impl.BinStream;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * 消息加密用的
 */
public final class MessageEncrypt {
	/**
	 * Cache of derived keys by client number; synchronizing on this map guards it.
	 */
	static Map g_client_key = new TreeMap();
	/**
	 * Once set, every client number gets this same key.
	 */
	static byte[] m_client_key = null;
	static byte[] m_comm_root_key;
	static Random m_rand = new Random();
	static{
		m_rand.setSeed(System.currentTimeMillis());
	}
	/**
	 * Copies up to n bytes and zero-fills the rest, so it can pad or truncate; a null input gives
	 * n zero bytes.
	 */
	private static byte[] copyOf(byte[] bs, int n) {
		byte[] result = new byte[n];
		if(bs != null)
			System.arraycopy(bs, 0, result, 0, n > bs.length?bs.length:n);
		return result;
	}
	public static void set_root_key(String root_key){
		byte[] rk;
		try {
			rk = root_key.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		m_comm_root_key = new byte[32];
		Sm3.csum(rk, rk.length, m_comm_root_key);
	}
	/**
	 * 设置看配置用的
	 * @param client_key_base16
	 *
	*/
	public static void set_client_key(String client_key_base16) {
		if ( null != client_key_base16 )
		    set_client_key(Base16.decode(client_key_base16));
	}
	public static void set_client_key(byte[] client_key) {
		m_client_key = new byte[client_key.length];
		System.arraycopy(client_key, 0, m_client_key, 0, m_client_key.length);
	}
	/**
	 * 取客户号对应的子密钥,转换成Base16
	 * @param client_sn 
	 *     客户号
	 * @return Key
	 *    子密钥
	 */
	public static String get_client_key_base16(String client_sn){
		return Base16.encode(get_client_key(client_sn));
	}
	public static byte[] get_client_key(String client_sn){
		if ( null != m_client_key )
			return m_client_key;
		// The lock stops two threads from deriving the same entry at once. set_root_key must have
		// run first, because m_comm_root_key is read here.
		synchronized(g_client_key){
			byte[] key = (byte[])g_client_key.get(client_sn);
			if ( null != key )
				return key;
			key = new byte[32];
			byte[] cs;
			try {
				cs = client_sn.getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
			Sm3.csum_ex(m_comm_root_key, m_comm_root_key.length, cs, cs.length, key);
			g_client_key.put(client_sn, key);
			return key;
		}
	}
	/**
	 * 依据客户号的子密钥 + 随机数 生成通信密钥
	 * @param client_sn
	 *     客户号
	 * @param rand 
	 *     随机数
	 * @return int[]
	 *    由32字节摘要转换成的通信密钥
	 */
	public static int[] mk_comm_key(String client_sn, int rand){
		byte[] key = get_client_key(client_sn);
		byte[] rn = Mem.int2byte(new byte[4], 0, rand, true);
		byte[] ck = new byte[32];
		Sm3.csum_ex(key, key.length, rn, rn.length, ck);
		return Mem.ba2ia(ck, ck.length, true);
	}
	/**
	 * 计算数据的32位异或校验值
	 * @return int
	 *    32位结果
	 */
	static int check_xor_32(byte[] buf){
		byte key[] = new byte[4];
		Mem.memset(key, (byte)0,4);
		int n = buf.length;
		for ( int i = 0; i < n; i++){
			// Byte i is folded into accumulator i mod 4, so bytes 0, 4 and 8 all XOR into the
			// first byte.
			key[i % 4] ^= buf[i];
		}
		return Mem.byte2int(key, 0, true);
	}
	/**
	 * 加密用的，输入明文，输出密文
	 * @param clear
	 *    待加密的明文
	 * @param client_sn
	 *    客户号
	 * @return byte[]
	 *    =============
	 *    | string client_sn |
	 *    -------------
	 *    | int rand        |
	 *    -------------
	 *    | byte[] enc      |
	 *    -------------
	 *    | int Xor_xk_32   |  
	 *    =============
	 */
	public static byte[] Encrypt(byte[] clear, String client_sn)
	{
		byte[] buf;
		int rand_v = 0;
		synchronized(m_rand){
			rand_v = m_rand.nextInt();
		}
		// Rounds up to the next multiple of 16 that is strictly larger: 21 bytes give 32 with pad
		// 11, and 16 bytes give 32 with pad 16, so padding is always 1 to 16 bytes.
		int clear_len = (clear.length + 16) >> 4 << 4;
		int pad_len = clear_len - clear.length;
		buf = copyOf(clear, clear_len);
		for ( int i = clear_len - pad_len; i < clear_len; i++ ){
			// Each pad byte holds the pad length, which Dencrypt reads from the last byte to strip
			// the padding.
			buf[i] = (byte)pad_len;
		}		
		int[] comm_key = mk_comm_key(client_sn, rand_v);
		Sm4 sm4 = new Sm4(comm_key,0);
		BinStream bs = new BinStream(512);
		// The check word covers the padded plaintext, which is exactly what Dencrypt gets back
		// after decryption.
		int Xor_xk_32 = check_xor_32(buf);
		return  bs.save(client_sn).save(rand_v)
			.save(sm4.Encrypt(buf)).save(Xor_xk_32).to_bytes();
	}
	public static byte[] Dencrypt(byte[] data, StringBuffer client_sn){
		BinStream bs = new BinStream(data);
		client_sn.append(bs.load_string());
		int rand = bs.load_int();
		byte[] enc = bs.load_byte_array();
		int xor_xk_32 = bs.load_int();
		int[] key = mk_comm_key(client_sn.toString(), rand);
		if ( !bs.good() )
			return null;
		Sm4 sm4 = new Sm4(key);
		byte[] clear = sm4.Decrypt(enc);
		if ( xor_xk_32 != check_xor_32(clear) )
			return null;
		// The last byte is read as signed, so values above 127 come out negative and fail the 1 to
		// 16 check.
		int pad_len = clear[clear.length -1];
		if ( pad_len < 1 || pad_len > 16 )
			return null;
		return copyOf(clear, clear.length - pad_len);
	}
	public static byte[] Dencrypt(byte[] data){
		return Dencrypt(data, new StringBuffer());
	}
	static void  print(int[] buf){
		for ( int i = 0; i < buf.length; i++)
		{
			System.out.println(String.format("%08X",((int)buf[i])));
		}	
	}
	public static void main(String[] args)
	{
		set_root_key("demo_key");
		System.out.println(get_client_key_base16("demo_key"));
		byte[] clear = "1234567890abcdefghijk".getBytes();
		byte[] data = MessageEncrypt.Encrypt(clear,"123456");
		StringBuffer client_sn = new StringBuffer();
		byte[] dncb = MessageEncrypt.Dencrypt(data,client_sn);
		try {
			System.out.println(new String(dncb, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
