package cn.com.cydanex.ia.trans;

import cn.com.cydanex.ia.message.Message;
import cn.com.cydanex.ia.message.MessageEncrypt;
import cn.com.cydanex.ia.message.RSAUtils;
import cn.com.cydanex.ia.message.encrypt.Base64;
import cn.com.cydanex.ia.message.encrypt.Sm3;
import cn.com.cydanex.ia.message.encrypt.Sm4;
import cn.com.cydanex.token.lg.impl.BUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the token server ("ss"), which is another program: it is not part of this project.
 * It listens on 127.0.0.1 only and speaks TokenService's wire format. It holds its own RSA key pair
 * (the public half is ss.publickey in conf.properties), a fixed root key for client keys, and token
 * records made on the first activation-code request for a serial number.
 * Run: see README.md; tests start it in-process with new TokenServer(0).
 */
public class TokenServer implements Runnable {
	static final int RET_BAD_REQUEST = 3000100;
	static final int RET_UNKNOWN_TOKEN = 3000101;
	static final int RET_WRONG_PASSWORD = 3000102;
	static final String MOBILE_DEVICE_ID = "1008";
	static final String PRIVATE_KEY = "MIICdQIBADANBgkqhkiG9w0BAQEFAASCAl8wggJbAgEAAoGBAKuB3m7zAAhRXa33iKYazmuwHE4SVJ/8WIgY4iAxZBadZG+d/oQuTr6RG8tRiSiDdkT9ZrBgyPCtprDvTcm0VgI1emOn5gSn04NNvjdQI3YXT/BbZVc5mPHvenZFjXH8OdFc8l17pw/0XoW9wwYfTtioxjT8wzdXXeBqNIpra36DAgMBAAECgYAQuOrtOnhIV1ag/b+vInH6AgPggN0LdFlVe8egh/BQXCxMzcThMnqvDgr9ugd7kcXYWDTJAcbV4LieC9cz0YeJKqe3AiOUMW3/q1j3Peygx7HVY5CK8XF8v+sBVZLdyQcyh35m1affUqPseME7wVhtfmT6jsPkri4/kRn71oMKEQJBAN9nwY758LcvEAVkqKQ0oj/8TaT/YlOh5WWSK0yNwG/w7MSSRcTP2ExHU0Tg0dabYaVPhyi+orgZNZwC2RpXK2cCQQDEh7WnXHrwy4HkP3411WZMC2Y9+QvQjeq/6+2vCQOFMcEm9f5kcZRXRkQnFmzoyKoZuC7rjn+L1znvYkp/CT6FAkAnWSf/XchnC1QADy2g1mBpcq/eStjvsAkubaNQtXrafI3HRZgiRRVswfdJn2t2KCH3st00cPdKA66sjtfcStQrAkB3z0flxJJKU7ZXAIIfrX3UpCprY3VZafsPj3Px/ivAOmnHJ7YzY66MWhDYR2qTqylPzqIEBnYpOUdfcWt68JbFAkAsuePghiswxaapW8sWx5qWSGPC/pik3vi5uHHt0aEh9DDj0+sOLd6Py0gQ1b0TH0i/zl0uQfw5h9Vcf0oaOTqK";

	private final ServerSocket server;
	private final Thread thread;
	private final Map<String, byte[]> seeds = new ConcurrentHashMap<String, byte[]>(); // 设备号+序列号 -> 种子
	private final SecureRandom random = new SecureRandom();
	private int clients = 0;
	/** 服务端时钟相对本机的偏移(秒) */
	public long clockOffset = 0;

	public TokenServer(int port) throws IOException {
		MessageEncrypt.set_root_key("token-server-stand-in");
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		thread = new Thread(this, "token-server");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException, InterruptedException {
		server.close();
		thread.join();
	}

	public static void main(String[] args) throws Exception {
		Properties conf = new Properties();
		try (InputStream in = TokenServer.class.getResourceAsStream("/conf.properties")) {
			conf.load(in);
		}
		TokenServer s = new TokenServer(Integer.parseInt(conf.getProperty("ss.port")));
		System.out.println("token server stand-in on 127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				StringBuffer clientSn = new StringBuffer();
				String sn = null;
				Message res = new Message();
				try {
					Message req = TokenService.read(socket.getInputStream(), clientSn);
					sn = clientSn.length() == 0 ? null : clientSn.toString();
					res.setSequence(req.getSequence());
					res.setReturnCode(TokenService.RET_OK);
					handle(req, res);
				} catch (Exception e) {
					res.set_params(new Message().get_params());
					res.setReturnCode(RET_BAD_REQUEST);
					res.setData(7, "请求无法处理: " + e);
				}
				TokenService.write(socket.getOutputStream(), res, sn);
			} catch (IOException e) {
				// 连接断开或服务关闭
			}
		}
	}

	private void handle(Message req, Message res) throws Exception {
		switch (req.getTransactionCode()) {
		case TokenService.TRANS_CLIENT_KEY:
			byte[] rand = RSAUtils.decryptByPrivateKey((byte[]) req.getData(0), PRIVATE_KEY);
			String clientId = "C" + (++clients);
			res.setData(0, clientId);
			res.setData(1, new Sm4(rand, 1).Encrypt(MessageEncrypt.get_client_key(clientId).clone()));
			break;
		case TokenService.TRANS_M_ACTIVATE_CODE: {
			String deviceId = (String) req.getData(0), initCode = (String) req.getData(1), sn = (String) req.getData(2);
			if (MOBILE_DEVICE_ID.equals(deviceId)) {
				byte[] pdata = mobilePdata(sn, random, 9);
				seeds.put(deviceId + sn, pdata);
				res.setData(31, mobileActivationCode(initCode, pdata));
			} else {
				String acode = activeCode(initCode, random);
				seeds.put(deviceId + sn, seed(initCode, sn, acode));
				res.setData(31, acode);
			}
			break;
		}
		case TokenService.TRANS_M_USER_ACTIVE: {
			byte[] seed = token(res, (String) req.getData(0), (String) req.getData(1));
			if (seed == null)
				break;
			seed = Arrays.copyOf(seed, 32);
			long t = now() / 60;
			String otp = (String) req.getData(4);
			for (long w = t - 1; w <= t + 1; w++) {
				if (fixLen(BUtil.sm3_DPasswd(seed, w, null, null, 6)).equals(otp)) {
					res.setData(7, "激活成功");
					return;
				}
			}
			res.setReturnCode(RET_WRONG_PASSWORD);
			res.setData(7, "动态口令错误");
			break;
		}
		case TokenService.TRANS_HOST_CODE: {
			String deviceId = (String) req.getData(0);
			byte[] seed = token(res, deviceId, (String) req.getData(1));
			if (seed != null)
				res.setData(29, MOBILE_DEVICE_ID.equals(deviceId) ? mobileHostCode(Arrays.copyOfRange(seed, 48, 56), now())
						: hostCode(seed, now()));
			break;
		}
		default:
			res.setReturnCode(RET_BAD_REQUEST);
			res.setData(7, "未知交易");
		}
	}

	private byte[] token(Message res, String deviceId, String sn) {
		byte[] seed = seeds.get(deviceId + sn);
		if (seed == null) {
			res.setReturnCode(RET_UNKNOWN_TOKEN);
			res.setData(7, "令牌不存在");
		}
		return seed;
	}

	private long now() {
		return System.currentTimeMillis() / 1000 + clockOffset;
	}

	static String fixLen(int v) {
		return String.format("%06d", v);
	}

	/** 手机令牌数据: 种子32 序列号16 同步种子8 步长 口令长度 最大错误次数 口令类型, 补足64字节 */
	public static byte[] mobilePdata(String sn, SecureRandom random, int maxError) {
		byte[] pdata = new byte[64];
		random.nextBytes(pdata);
		System.arraycopy(Arrays.copyOf(sn.getBytes(), 16), 0, pdata, 32, 16);
		pdata[56] = 60;
		pdata[57] = 6;
		pdata[58] = (byte) maxError;
		pdata[59] = 1;
		return pdata;
	}

	/** 手机令牌激活码: Base64(SM4-CBC(pdata) 密钥与IV取自SM3(初始化码)) + SM3(pdata)前4字节 */
	public static String mobileActivationCode(String initCode, byte[] pdata) throws Exception {
		byte[] k = new byte[32], sum = new byte[32];
		Sm3.csum(initCode.getBytes("UTF-8"), initCode.length(), k);
		Sm3.csum(pdata, pdata.length, sum);
		Cipher c = Cipher.getInstance("SM4/CBC/NoPadding", new org.bouncycastle.jce.provider.BouncyCastleProvider());
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 16, "SM4"), new IvParameterSpec(k, 16, 16));
		byte[] code = Arrays.copyOf(c.doFinal(pdata), 68);
		System.arraycopy(sum, 0, code, 64, 4);
		return Base64.encode1(code);
	}

	/** 手机令牌同步码: 6位校验 + 10位服务端时间 */
	public static String mobileHostCode(byte[] syncSeed, long t) {
		String time = Long.toString(t);
		byte[] key = Arrays.copyOf(syncSeed, 18);
		System.arraycopy(time.getBytes(), 0, key, 8, 10);
		return fixLen(BUtil.sm3_DPasswd(key, t, -1, null, 6)) + time;
	}

	/** 激活码: 步长60 口令6位 错误9次, 初始化码的6位校验, 6位随机 */
	public static String activeCode(String initCode, SecureRandom random) {
		byte[] initSeed = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
		return "0099" + fixLen(BUtil.sm3_DPasswd(initSeed, null, null, initCode.getBytes(), 6)) + fixLen(random.nextInt(1000000));
	}

	public static byte[] seed(String initCode, String sn, String acode) {
		byte[] data = Arrays.copyOf(sn.getBytes(), 32);
		System.arraycopy(acode.getBytes(), 0, data, 16, 16);
		byte[] seed = new byte[32];
		Sm3.hmac_sm3(initCode.getBytes(), initCode.length(), data, 32, seed);
		return seed;
	}

	/** 同步码: 6位校验 + 10位服务端时间 */
	public static String hostCode(byte[] seed, long t) {
		return fixLen(BUtil.sm3_DPasswd(seed, t / 60, -1, Long.toString(t).getBytes(), 6)) + t;
	}
}
