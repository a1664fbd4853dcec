/*
 * Client for the token server: each request is a Message whose items are encoded by BinBuffer and
 * sent after a header on a fresh socket, and the single reply is read back the same way.
 * getClientKey runs in plain form to obtain a client number and key. The instance methods then
 * send their string arguments encrypted under that client number through MessageEncrypt, whose
 * client key the constructor sets.
 */
package cn.com.cydanex.ia.trans;

import cn.com.cydanex.ia.bean.Result;
import cn.com.cydanex.ia.message.Message;
import cn.com.cydanex.ia.message.MessageEncrypt;
import cn.com.cydanex.ia.message.MessageHeader;
import cn.com.cydanex.ia.message.RSAUtils;
import cn.com.cydanex.ia.message.Response;
import cn.com.cydanex.ia.message.encrypt.Base16;
import cn.com.cydanex.ia.message.encrypt.Sm4;
import cn.com.cydanex.ia.message.impl.BinBuffer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 令牌服务端API客户端
 * 报文：16字节消息头 + 内容(参数的BinBuffer编码；内容类型为1时用客户密钥经MessageEncrypt加密)
 */
public class TokenService {
	/**
	 * Return code of a successful reply; getClientKey fills the key fields only when it gets this
	 * value.
	 */
	public static final int RET_OK = 3000000;

	static final int SERVICE_CODE = 1;
	static final int TRANS_CLIENT_KEY = 1;
	static final int TRANS_M_ACTIVATE_CODE = 2;
	static final int TRANS_M_USER_ACTIVE = 3;
	static final int TRANS_HOST_CODE = 4;
	static final int CONTENT_PLAIN = 0;
	static final int CONTENT_ENCRYPTED = 1;

	private final String ip;
	private final int port;
	private final int timeout;
	private final String clientId;

	public TokenService(String ip, int port, int timeout, String clientId, String clientKey) {
		this.ip = ip;
		this.port = port;
		this.timeout = timeout;
		this.clientId = clientId;
		// The key goes to MessageEncrypt's static setter rather than to a field of this object.
		MessageEncrypt.set_client_key(clientKey);
	}

	/**
	 * 申请客户号与客户密钥：客户随机数用服务端RSA公钥加密后发出，服务端返回客户号及用随机数保护的客户密钥
	 *
	 * @return {返回码, 客户号, 客户密钥(Base16)}，失败时为null
	 */
	public static String[] getClientKey(String ip, int port, int timeout, String clientRand, String serverPublicKey) {
		String[] keys = new String[3];
		try {
			Message req = new Message();
			// The client random number travels as item 0, RSA-encrypted under the server public
			// key. The call passes no client number, so the request goes out in plain form.
			req.setData(0, RSAUtils.encryptByPublicKey(clientRand.getBytes(), serverPublicKey));
			Message res = call(ip, port, timeout, TRANS_CLIENT_KEY, req, null);
			keys[0] = String.valueOf(res.getReturnCode());
			if (res.getReturnCode() == RET_OK) {
				keys[1] = (String) res.getData(0);
				// Item 1 is decrypted with Sm4 keyed by the same random bytes and returned as hex;
				// the test expects 64 hex characters.
				keys[2] = Base16.encode(new Sm4(clientRand.getBytes(), 1).Decrypt((byte[]) res.getData(1)));
			}
		} catch (Exception e) {
			// On any failure, including a refused connection, the array is returned holding
			// whatever was filled before, possibly all nulls.
			e.printStackTrace();
		}
		return keys;
	}

	/** 手机令牌激活码(属性31) */
	public Result getMActivateCode(String deviceId, String initCode, String sn) throws IOException {
		return call(TRANS_M_ACTIVATE_CODE, deviceId, initCode, sn);
	}

	/** 用当前动态口令激活令牌 */
	public Result mUserActive(String deviceId, String sn, String initCode, String activeCode, String dypasswd) throws IOException {
		return call(TRANS_M_USER_ACTIVE, deviceId, sn, initCode, activeCode, dypasswd);
	}

	/** 同步码(属性29) */
	public Result gethostcode(String deviceId, String sn) throws IOException {
		return call(TRANS_HOST_CODE, deviceId, sn);
	}

	private Result call(int transactionCode, String... params) throws IOException {
		// The arguments become items 0, 1, 2 and so on in the given order, and passing clientId
		// makes write encrypt the content.
		Message req = new Message(new ArrayList<Object>(Arrays.asList((Object[]) params)));
		return new Result(new Response(call(ip, port, timeout, transactionCode, req, clientId)));
	}

	private static Message call(String ip, int port, int timeout, int transactionCode, Message req, String clientSn) throws IOException {
		req.setServiceCode(SERVICE_CODE);
		req.setTransactionCode(transactionCode);
		try (Socket socket = new Socket()) {
			// The same timeout in milliseconds bounds the connect and each read; the socket closes
			// once the reply has been read.
			socket.connect(new InetSocketAddress(ip, port), timeout);
			socket.setSoTimeout(timeout);
			write(socket.getOutputStream(), req, clientSn);
			// The client number read from an encrypted reply goes into a throwaway StringBuffer.
			return read(socket.getInputStream(), new StringBuffer());
		}
	}

	/** 写出报文；clientSn不为null时加密内容 */
	static void write(OutputStream out, Message m, String clientSn) throws IOException {
		byte[] content = BinBuffer.encode(m.get_params().toArray(), 256);
		// The content type must be set before head_encode, and the length only after encryption,
		// since encryption changes the size; this keeps the header matching the bytes that follow.
		m.setContentType(clientSn == null ? CONTENT_PLAIN : CONTENT_ENCRYPTED);
		if (clientSn != null)
			content = MessageEncrypt.Encrypt(content, clientSn);
		m.setContentLength(content.length);
		out.write(m.head_encode());
		out.write(content);
		out.flush();
	}

	/** 读入报文；加密内容的客户号写入clientSn */
	static Message read(InputStream in, StringBuffer clientSn) throws IOException {
		DataInputStream din = new DataInputStream(in);
		byte[] head = new byte[MessageHeader.HEAD_LEN];
		// readFully blocks until the whole header and then the whole content have arrived, and
		// throws EOFException if the stream ends first.
		din.readFully(head);
		Message m = new Message();
		m.head_decode(head);
		byte[] content = new byte[m.getContentLength()];
		din.readFully(content);
		if (m.getContentType() == CONTENT_ENCRYPTED)
			content = MessageEncrypt.Dencrypt(content, clientSn);
		// Only a failed Dencrypt yields null here, for example when the content was altered.
		if (content == null)
			throw new IOException("message decrypt failed");
		m.set_params(new ArrayList<Object>(Arrays.asList(BinBuffer.decode(content))));
		return m;
	}
}
