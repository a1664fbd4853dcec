/*
 * Stores, encrypts and checks time-based one-time-password tokens whose state is a fixed-layout
 * byte record. The constructor reads the window, step, length and error-limit settings and derives
 * one SM4 key from the master key and salt through SM3. getToken Base64-decodes stored data,
 * checks its trailing SM3 checksum, decrypts it and wraps the record in an inner token object;
 * encPdata on that object reverses these steps. The token object changes the shared record in
 * place through enable, verify and error counting, so callers must call encPdata afterwards to
 * keep the new state.
 */
package cn.com.cydanex.token.lg.impl;

import cn.com.cydanex.ia.message.encrypt.Base64;
import cn.com.cydanex.ia.message.encrypt.Sm3;
import cn.com.cydanex.ia.message.encrypt.Sm4;
import cn.com.cydanex.token.lg.LgToken;
import cn.com.cydanex.token.lg.LgTokenDriver;
import cn.com.cydanex.token.lg.LgTokenException;
import cn.com.cydanex.token.lg.util.CheckParam;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

public class LgTokenDriverMImpl extends LgTokenDriver {

	/**
	 * Byte length of the derived SM4 key, which is also the cipher's block size used for padding
	 * in encPdata and getPdataLength.
	 */
	protected static final int KEY_LEN = 16;

	// default master key and salt are placeholders; set pdata_mk / pdata_salt in the driver properties
	private byte[] pdata_mk = { 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Passed as the first argument to BUtil.hotp_sm3 in checkActCode and in the {act} branch of
	 * genPwd, so changing it makes earlier activation codes fail.
	 */
	private byte[] pdata_iv = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
	/**
	 * encPdata appends exactly 20 bytes of this after the ciphertext and getToken strips 20, so a
	 * configured salt must have at least 20 bytes.
	 */
	private byte[] pdata_salt = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Iteration count given to derive_key_sm3; there is no property for it.
	 */
	private int pdata_rounds = 5;
	/**
	 * Accepted drift in steps: a code matched at offset k is taken only if |k| is at most win1, or
	 * win1 + 1 after a long gap.
	 */
	private int win1 = 1;
	/**
	 * Search radius: verify tries 2 * win2 + 1 time steps, for example 7 steps when win2 is 3.
	 */
	private int win2 = 3;
	/**
	 * Consecutive failures before increErrorCount disables the token; the constructor allows 0 to
	 * 20, but the {act} branch of genPwd returns 10 when it is above 9.
	 */
	private int elimit = 9;
	/**
	 * Step in seconds, encoded only into activation codes; verification uses the step stored in
	 * each record.
	 */
	private int stepsize = 60;
	private int pwdlen = 6;
	/**
	 * Subtracted from every timestamp before dividing by the step, so at 0 the counter is tstamp /
	 * step.
	 */
	private long time_base = 0;
	private long time_offset = 3600 * 24 * 14; // 正常令牌一次性口令之间的最大间隔为14天
	private long time_death = 3600L * 24 * 365 * 3; // 令牌最大使用周期为3年，过期后令牌自动无效。

	private byte[] pdata_key;
	private Sm4 sm4KEY;

	/**
	 * Each setting is parsed using the current field value as its default and then range-checked.
	 * The key is derived last, so any hex overrides of mk, iv and salt have already taken effect.
	 */
	public LgTokenDriverMImpl(Properties driver_props) {
		this.win1 = CheckParam.parseInt("win1", driver_props.getProperty("win1", win1 + ""));
		CheckParam.checkIntRange("win1", this.win1, 1, 5);

		this.win2 = CheckParam.parseInt("win2", driver_props.getProperty("win2", win2 + ""));
		CheckParam.checkIntRange("win2", this.win2, 3, 15);

		this.stepsize = CheckParam.parseInt("stepsize", driver_props.getProperty("stepsize", stepsize + ""));
		CheckParam.checkIntWhich("stepsize", this.stepsize, new int[] { 30, 60 });

		this.pwdlen = CheckParam.parseInt("pwdlen", driver_props.getProperty("pwdlen", pwdlen + ""));
		CheckParam.checkIntWhich("pwdlen", this.pwdlen, new int[] { 6, 8 });

		this.elimit = CheckParam.parseInt("elimit", driver_props.getProperty("elimit", elimit + ""));
		CheckParam.checkIntRange("elimit", this.elimit, 0, 20);

		// An absent or blank property leaves the built-in array in place.
		if (CheckParam.getString(driver_props.getProperty("pdata_mk")) != null)
			this.pdata_mk = BUtil.hex2bytes(CheckParam.getString(driver_props.getProperty("pdata_mk")));
		if (CheckParam.getString(driver_props.getProperty("pdata_iv")) != null)
			this.pdata_iv = BUtil.hex2bytes(CheckParam.getString(driver_props.getProperty("pdata_iv")));
		if (CheckParam.getString(driver_props.getProperty("pdata_salt")) != null)
			this.pdata_salt = BUtil.hex2bytes(CheckParam.getString(driver_props.getProperty("pdata_salt")));

		// --- generate key ---
		byte[] key = new byte[KEY_LEN];
		BUtil.derive_key_sm3(this.pdata_mk, this.pdata_salt, pdata_rounds, key);
		pdata_key = key;

		// Built once and shared by getToken and every token's encPdata, so all records of one
		// driver use the same key.
		sm4KEY = new Sm4(BUtil.bytes2ints(pdata_key), 1);
	}

	/**
	 * Gives the Base64 length of a stored record: the record padded to 16 bytes, plus 20 salt
	 * bytes and 32 checksum bytes, then (n + 2) / 3 * 4. For example, if size were 112, that is
	 * 112 + 52 = 164, then 166 / 3 = 55, and 55 * 4 = 220, the length getToken accepts.
	 */
	@Override
	public int getPdataLength() {
		int plen = PdataWrapperMImpl.size;
		if (plen % 16 != 0) {
			plen += (16 - plen % 16) + 32 + 20;
		} else {
			plen += 32 + 20;
		}
		plen += 2;
		return (plen / 3) * 4;
	}

	@Override
	public String getDriverName() {
		return "LgTokenDriverMP";
	}

	@Override
	public Properties getProperties() {
		Properties properties = new Properties();
		properties.setProperty("win1", String.valueOf(win1));
		properties.setProperty("win2", String.valueOf(win2));
		properties.setProperty("stepsize", String.valueOf(stepsize));
		properties.setProperty("pwdlen", String.valueOf(pwdlen));
		properties.setProperty("elimit", String.valueOf(elimit));
		return properties;
	}

	/**
	 * A null deviceId or null data gives a fresh empty token rather than an error. The deviceId is
	 * only length-checked and is not compared with the id inside the record.
	 */
	@Override
	public LgToken getToken(String deviceId, byte[] p) {
		if (deviceId == null || p == null) {
			return new LgTokenMImpl();
		}

		CheckParam.checkStringLength("deviceId", deviceId, PdataWrapperMImpl.DEVICE_ID_LEN,
				PdataWrapperMImpl.DEVICE_ID_LEN);
		CheckParam.checkByteLength("pdata", p, 220, 220);

		byte[] pbytes = Base64.decode(p);

		byte[] checksum = new byte[32];
		// The checksum covers the ciphertext and the salt, that is all bytes but the last 32,
		// matching what encPdata hashes.
		Sm3.csum(pbytes, pbytes.length - checksum.length, checksum);
		if (!Arrays.equals(Arrays.copyOfRange(pbytes, pbytes.length - checksum.length, pbytes.length),
				checksum))
			throw new LgTokenException("Secret data checksum failed.");

		// Drops the 20 salt bytes and 32 checksum bytes, leaving only the ciphertext.
		byte[] plain_sdata = Arrays.copyOf(pbytes, pbytes.length - 20 - checksum.length);
		// --- Decrypt -----------------------------------------------------------
		sm4KEY.Decrypt(plain_sdata);
		// The decrypted result is read back from plain_sdata itself, then cut to the record size
		// to drop the block padding.
		byte[] sdata = Arrays.copyOf(plain_sdata, PdataWrapperMImpl.size);

		PdataWrapperMImpl token = new PdataWrapperMImpl(sdata);

		return new LgTokenMImpl(token);
	}

	@Override
	public LgToken getToken(String deviceId, byte[] pdata, byte[] extra, byte[] more) {
		return null;
	}

	@Override
	public LgToken retrieveToken(String deviceId, String seed, String initCode, String activationCode, String extra,
			byte[] p1, byte[] p2, byte[] p3) {
		throw new LgTokenException("This method does not support!");
	}

	@Override
	public LgToken retrieveToken(String deviceId, String seed, String initCode, String activationCode, String extra) {
		throw new LgTokenException("This method does not support!");
	}

	/**
	 * Field rows give the field number, byte length and a third value (1 for text or byte fields,
	 * 2 for 4-byte integers), all handed to cpadding. size stays -1 until the static block has
	 * run.
	 */
	private static class PdataWrapperMImpl extends PdataWrapper {
		private static int size = -1;
		private byte[] sdata;

		private static final int DEVICE_ID = 0;
		private static final int ACTIVATION_CODE = 1;
		private static final int SEED = 2;
		private static final int INIT_CODE = 3;
		private static final int ENABLE = 4;
		private static final int TOKEN_TYPE = 5;
		private static final int PRN_MODE = 6;
		private static final int PRN_LEN = 7;
		private static final int ERROR_COUNT = 8;
		private static final int REALTIME_COUNT = 9;
		private static final int LAST_PRN = 10;
		private static final int LAST_TIME = 11;
		private static final int BIRTH = 12;
		private static final int DEATH = 13;
		private static final int RESERVED = 14;

		// ---
		private static final int DEVICE_ID_LEN = 16;
		private static final int SEED_LEN = 32;

		private static int[][] _DEF = new int[][] { { DEVICE_ID, DEVICE_ID_LEN, 1 }, // ID
				{ ACTIVATION_CODE, DEVICE_ID_LEN, 1 }, // AC
				{ SEED, SEED_LEN, 1 }, // SEED
				{ INIT_CODE, 10, 1 }, // IC
				{ ENABLE, 1, 1 }, // ENABLE - INT
				{ TOKEN_TYPE, 1, 1 }, // TYPE - INT
				{ PRN_MODE, 1, 1 }, // PRN MODE - INT
				{ PRN_LEN, 1, 1 }, // PRN LEN - INT
				{ ERROR_COUNT, 1, 1 }, // ERROR - INT
				{ REALTIME_COUNT, 1, 1 }, // REALTIME-ERROR COUNT
				{ LAST_PRN, 4, 2 }, // LAST-PRN
				{ LAST_TIME, 4, 2 }, // LAST-PRN-CORNER-TIME
				{ BIRTH, 4, 2 }, // BIRTH
				{ DEATH, 4, 2 }, // DEATH
				{ RESERVED, 16, 1 }, // RESERVED[16]
		};

		static {
			size = cpadding(_DEF);
		}

		PdataWrapperMImpl() {
			this.sdata = new byte[PdataWrapperMImpl.size];
		}

		PdataWrapperMImpl(byte[] sdata) {
			this.sdata = sdata;
		}

		@Override
		byte[] getSdata() {
			return sdata;
		}

		@Override
		int[][] getSdataDefine() {
			return _DEF;
		}

		/**
		 * Copies the value into the field at offset def[0], truncating it to the field length and
		 * zero-filling the rest so bytes from a longer old value do not remain. A null string
		 * throws NullPointerException.
		 */
		@Override
		protected void setString(int field, String s) {
			int[] def = getSdataDefine()[field];
			byte[] sdata = getSdata();
			byte[] vbytes = s.getBytes();
			int vlen = vbytes.length;
			if (vlen > def[1])
				vlen = def[1];

			System.arraycopy(vbytes, 0, sdata, def[0], vlen);
			if (vlen < def[1])
				Arrays.fill(sdata, def[0] + vlen, def[0] + def[1], (byte) 0);
		}

		// #device id 16
		String getDeviceId() {
			return getString(DEVICE_ID);
		}

		void setDeviceId(String deviceId) {
			setString(DEVICE_ID, deviceId);
		}

		// #activation code
		String getActivationCode() {
			return getString(ACTIVATION_CODE);
		}

		void setActivationCode(String ac) {
			setString(ACTIVATION_CODE, ac);
		}

		// #seed 32
		byte[] getSeed() {
			return getBytes(SEED);
		}

		void setSeed(byte[] seed) {
			setBytes(SEED, seed);
		}

		// #initial code 10
		byte[] getInitCode() {
			return getBytes(INIT_CODE);
		}

		void setInitCode(byte[] initCode) {
			setBytes(INIT_CODE, initCode);
		}

		// #enable
		byte getEnable() {
			return getByte(ENABLE);
		}

		void setEnable(byte enable) {
			setByte(ENABLE, enable);
		}

		// #token type
		byte getTokenType() {
			return getByte(TOKEN_TYPE);
		}

		void setTokenType(byte tokenType) {
			setByte(TOKEN_TYPE, tokenType);
		}

		// #prnmode
		byte getPrnMode() {
			return getByte(PRN_MODE);
		}

		void setPrnMode(byte prnmode) {
			setByte(PRN_MODE, prnmode);
		}

		// #prnlen
		byte getPrnLen() {
			return getByte(PRN_LEN);
		}

		void setPrnLen(byte prnlen) {
			setByte(PRN_LEN, prnlen);
		}

		// #error count
		byte getErrorCount() {
			return getByte(ERROR_COUNT);
		}

		void setErrorCount(byte ecount) {
			setByte(ERROR_COUNT, ecount);
		}

		// #real time error count
		byte getRealtimeCount() {
			return getByte(REALTIME_COUNT);
		}

		void setRealtimeCount(byte ecount) {
			setByte(REALTIME_COUNT, ecount);
		}

		// #last prn
		int getLastPrn() {
			return getInt(LAST_PRN);
		}

		void setLastPrn(int lotp) {
			setInt(LAST_PRN, lotp);
		}

		int getLastTime() {
			return getInt(LAST_TIME);
		}

		void setLastTime(int lt) {
			setInt(LAST_TIME, lt);
		}

		// #token birth
		long getBirth() {
			return getTime(BIRTH);
		}

		void setBirth(long birth) {
			setTime(BIRTH, birth);
		}

		// #token death
		int getDeath() {
			// Death is kept as a 4-byte int, unlike birth, and checkExpire compares it directly
			// with now().
			return getInt(DEATH);
		}

		void setDeath(int death) {
			setInt(DEATH, death);
		}

		byte[] getReserved() {
			return getBytes(RESERVED);
		}

		void setReserved(String reserved) {
			setString(RESERVED, reserved);
		}

	}

	/**
	 * Non-static, so each token reads the enclosing driver's settings and cipher; all its state
	 * lives in tdata.
	 */
	private class LgTokenMImpl extends LgToken {

		private PdataWrapperMImpl tdata;

		public LgTokenMImpl(PdataWrapperMImpl pdata) {
			this.tdata = pdata;
		}

		// empty token
		public LgTokenMImpl() {
			// A zero-filled record, so enable is 0, death is 0 and the counters are 0 until set.
			this.tdata = new PdataWrapperMImpl();
		}

		@Override
		public int disable() {
			tdata.setEnable((byte) 0);
			return 0;
		}

		/**
		 * With no otp, it re-enables a token that already holds a 16-character device id and
		 * clears its error count and last code. With an otp, additional must be
		 * "initcode|activationcode|deviceid"; it checks the activation code, derives the seed and
		 * looks for the time step at which the otp was produced, then fills the record.
		 */
		@Override
		public int enable(long now, String otp, String additional) {
			int ret = 10;
			if (otp == null || otp.trim().length() == 0) {
				String deviceId = tdata.getDeviceId();
				if (deviceId != null && deviceId.length() == PdataWrapperMImpl.DEVICE_ID_LEN) {
					tdata.setEnable((byte) 1);
					tdata.setErrorCount((byte) 0);
					tdata.setLastPrn(0);
					ret = 0;
				} else {
					ret = 10;
				}
			} else {
				if (otp != null) {
					ret = checkPrnInput(otp);
				}
				if (ret == 0) {

					// --- check EA & ---
					ret = 10;
					byte[] ra = new byte[pwdlen]; // generated otp
					// Fewer than three '|'-separated parts throws ArrayIndexOutOfBoundsException,
					// and a null additional throws NullPointerException.
					String[] ss = additional.split("\\|");
					byte[] ic = ss[0].getBytes();
					byte[] ac = ss[1].getBytes();
					byte[] _id = ss[2].getBytes();
					if (checkActCode(ic, ac))
						ret = 0;

					// --- End of check EA & ---
					if (ret == 0) {
						// 32 bytes - special case 16 bytes
						byte[] _buf = new byte[32];
						// The id and activation code together must fit in the 32-byte buffer;
						// unused bytes stay zero before the HMAC-SM3 keyed by the init code.
						System.arraycopy(_id, 0, _buf, 0, _id.length);
						System.arraycopy(ac, 0, _buf, _id.length, ac.length);
						byte[] seed = BUtil.hmac_sm3(ic, _buf);
						tdata.setSeed(seed);
						// Digit '0', '1' or '2' in position 0 selects a 60, 45 or 30 second step,
						// the same encoding genPwd writes in {act}.
						if (ac[0] == (byte) 0x30)
							tdata.setPrnMode((byte) 60);
						else if (ac[0] == (byte) 0x31)
							tdata.setPrnMode((byte) 45);
						else if (ac[0] == (byte) 0x32)
							tdata.setPrnMode((byte) 30);
						if (ac[1] == (byte) 0x30)
							tdata.setPrnLen((byte) 6);
						else if (ac[1] == (byte) 0x31)
							tdata.setPrnLen((byte) 8);

						int prn = Integer.parseInt(otp);
						int i = 0;
						// Tries now first, then for each i from 1 to 30 both now - i*step and now
						// + i*step, covering 61 steps. For example, with a 60 s step, i = 2 tests
						// now - 120 and then now + 120.
						for (i = 0; i < 31; i++) {
							// check
							if (i > 0) {
								genPwd((int) (now - (tdata.getPrnMode() * i)), "{otp}", ra);
								int last_prn = Integer.parseInt(new String(ra));
								if (last_prn == prn)
									break;
							}

							genPwd((int) (tdata.getPrnMode() * i + now), "{otp}", ra);
							int otp_tmp = Integer.parseInt(new String(ra));
							if (otp_tmp == prn)
								break;
						}

						// No step within 30 either side matched, so nothing in the record beyond
						// seed, step and length has been changed.
						if (i >= 31)
							return 12;
						String deviceId = new String(_id);
						tdata.setDeviceId(deviceId);
						tdata.setInitCode(ic);
						tdata.setActivationCode(new String(ac));

						// time_death is 3600 * 24 * 365 * 3 = 94,608,000, added to now() and kept
						// as an int.
						tdata.setDeath((int) (now() + time_death));
						tdata.setEnable((byte) 1);
						// ra still holds the code from the matching step, so this records the code
						// that was accepted.
						tdata.setLastPrn(Integer.parseInt(new String(ra)));

					}
				} else {
					// Re-running the format check returns the same nonzero code that stopped the
					// branch above.
					ret = checkPrnInput(otp);
				}
			}
			return ret;
		}

		/**
		 * Zero-pads the record to a multiple of 16 (100 bytes would become 112), encrypts it,
		 * appends 20 salt bytes and an SM3 digest of cipher plus salt, and Base64-encodes the
		 * result. The caller's pdata must have room for getPdataLength() bytes.
		 */
		@Override
		public int encPdata(byte[] pdata) {
			int ssize = PdataWrapperMImpl.size;
			int m = 0;
			if (ssize % 16 != 0) {
				m = (ssize / 16 + 1) * 16;
			} else {
				m = ssize;
			}
			byte[] buf = new byte[m];
			System.arraycopy(tdata.getSdata(), 0, buf, 0, ssize);

			byte[] plain_data_1 = sm4KEY.Encrypt(buf);

			byte[] plain_data = new byte[m + 20];
			System.arraycopy(plain_data_1, 0, plain_data, 0, m);
			System.arraycopy(pdata_salt, 0, plain_data, m, 20);

			byte[] digest = new byte[32];
			sm3_csum(plain_data, plain_data.length, digest);

			// checksum here
			byte[] plain_data_checkSum = new byte[plain_data.length + digest.length];
			System.arraycopy(plain_data, 0, plain_data_checkSum, 0, plain_data.length);
			System.arraycopy(digest, 0, plain_data_checkSum, plain_data.length, digest.length);

			byte[] data_b64 = Base64.encode(plain_data_checkSum);
			System.arraycopy(data_b64, 0, pdata, 0, data_b64.length);

			return 0;
		}

		@Override
		public int encPdata(byte[] p1, byte[] p2, byte[] p3, byte[] p4) {
			return 0;
		}

		/**
		 * The prefix of additional picks the output: {act} writes a 16-byte activation code, while
		 * {otp}, {otpt} and {otpchal} write codes from the stored seed. Any other text leaves o
		 * untouched and still returns 0.
		 */
		@Override
		public int genPwd(long tstamp, String additional, byte[] o) {

			if (additional.startsWith("{act}")) {
				int mode = stepsize;
				int len = pwdlen;
				int limit = elimit;
				byte[] bactivation_code = (additional.substring("{act}".length())).getBytes();

				// Position 0 holds the step digit, position 1 the length digit, position 2 the
				// elimit digit, and position 3 the fixed '9'.
				if (mode == 60) {
					o[0] = (byte) 0x30;
				} else if (mode == 45) {
					o[0] = (byte) 0x31;
				} else if (mode == 30) {
					o[0] = (byte) 0x32;
				} else {
					return 10;
				}

				if (len == 6) {
					o[1] = (byte) 0x30;
				} else if (len == 8) {
					o[1] = (byte) 0x31;
				} else {
					return 10;
				}

				if (limit > 9 || limit < 0)
					return 10;
				o[2] = (byte) ('0' + limit);

				o[3] = (byte) '9';

				// ####################
				int enAc6 = BUtil.hotp_sm3(pdata_iv, bactivation_code, 6);
				String sEnAc6 = fixLen(enAc6, 6);
				byte[] bEnAc6 = sEnAc6.getBytes();
				System.arraycopy(bEnAc6, 0, o, 4, bEnAc6.length);

				// ####################
				int itstamp = (int) tstamp;
				// Timestamp as 4 big-endian bytes. For example, 1200 gives 00 00 04 B0.
				byte[] btstamp = new byte[] { (byte) (itstamp >> 24), (byte) (itstamp >> 16 & 0xff),
						(byte) (itstamp >> 8 & 0xff), (byte) (itstamp & 0xff) };

				// Second six digits at positions 10 to 15, keyed by the text after the prefix, so
				// o must hold 16 bytes.
				int enTstamp = BUtil.hotp_sm3(bactivation_code, btstamp, 6);
				String sEnTstamp = fixLen(enTstamp, 6);
				byte[] bEnTstamp = sEnTstamp.getBytes();
				System.arraycopy(bEnTstamp, 0, o, 4 + 6, bEnTstamp.length); // 10
																			// begins

			} else if ("{otp}".equals(additional)) { // prn mode
				// Step counter, for example (1200 - 0) / 60 = 20.
				int time = (int) ((tstamp - time_base) / tdata.getPrnMode());
				// corner
				byte[] tdata = new byte[8];
				// The local array shadows the tdata field, so the record is reached through
				// this.tdata. The counter fills the low 4 of 8 big-endian bytes, with the high 4
				// left zero.
				tdata[4] = (byte) (time >> 24);
				tdata[5] = (byte) (time >> 16 & 0xff);
				tdata[6] = (byte) (time >> 8 & 0xff);
				tdata[7] = (byte) (time & 0xff);

				int enAc = BUtil.hotp_sm3(this.tdata.getSeed(), tdata, this.tdata.getPrnLen());
				String sEnAc = fixLen(enAc, this.tdata.getPrnLen());
				byte[] bEnAc = sEnAc.getBytes();
				System.arraycopy(bEnAc, 0, o, 0, bEnAc.length);
			} else if (additional.startsWith("{otpt}")) {

				// ---
				byte[] nt = new byte[16];
				// The last character of additional is taken as a digit 0 to 9 and placed in the
				// last of 16 otherwise zero bytes.
				nt[15] = (byte) (additional.charAt(additional.length() - 1) - '0');

				// ---
				int time = (int) ((tstamp - time_base) / this.tdata.getPrnMode());
				byte[] ep = new byte[4];
				ep[0] = (byte) (time >> 24);
				ep[1] = (byte) (time >> 16 & 0xff);
				ep[2] = (byte) (time >> 8 & 0xff);
				ep[3] = (byte) (time & 0xff);

				byte[] digest = new byte[32];
				sm3_csum_ex(ep, 4, nt, 16, digest);

				// Only the first 8 bytes of the 32-byte SM3 digest of counter plus digit are fed
				// to the HOTP step.
				digest = Arrays.copyOf(digest, 8);

				int enAc = BUtil.hotp_sm3(this.tdata.getSeed(), digest, pwdlen);
				// Appends the digit to the code. For example, 123456 with digit 3 gives "1234563",
				// which verify reads back with inputPrn % 10.
				String sEnAc = fixLen(enAc * 10 + nt[15], this.tdata.getPrnLen() + 1);
				byte[] bEnAc = sEnAc.getBytes();
				System.arraycopy(bEnAc, 0, o, 0, bEnAc.length);
			} else if (additional.startsWith("{otpchal}")) { // challenge
				byte[] chal = (additional.substring("{otpchal}".length())).getBytes();
				// The challenge takes bytes 0 to 15 and the counter bytes 16 to 19; verify refuses
				// challenges longer than 16 characters before calling this.
				byte[] ntchal = new byte[4 + 16];
				System.arraycopy(chal, 0, ntchal, 0, chal.length);

				int time = (int) ((tstamp - time_base) / tdata.getPrnMode());
				ntchal[16] = (byte) (time >> 24);
				ntchal[17] = (byte) (time >> 16 & 0xff);
				ntchal[18] = (byte) (time >> 8 & 0xff);
				ntchal[19] = (byte) (time & 0xff);

				int enAc = BUtil.hotp_sm3(this.tdata.getSeed(), ntchal, pwdlen);
				String sEnAc = fixLen(enAc, this.tdata.getPrnLen());
				byte[] bEnAc = sEnAc.getBytes();
				System.arraycopy(bEnAc, 0, o, 0, bEnAc.length);
			}
			return 0;
		}

		/**
		 * Expiry is checked before the enable flag, so an expired token reports 2 even when it is
		 * also disabled.
		 */
		@Override
		public int isAvailable() {
			int now_flag = checkExpire();
			if (now_flag == 0)
				return checkEnable();
			return now_flag;
		}

		private int checkExpire() {
			if (tdata.getDeath() < now())
				return 2;
			else
				return 0;
		}

		@Override
		public int resync(long timestamp, String otp1, String otp2) {
			return 1;
		}

		/**
		 * A null otp returns 10 without counting an error. Otherwise the steps run in order:
		 * availability, format, repeat of the last code, then the window search. Any nonzero
		 * result, including 3 from a disabled token, is passed through increErrorCount.
		 */
		@Override
		public int verify(long tstamp, String otp, String randRC, String challenge) {
			if (otp == null) {
				return 10;
			} else {
				int ret = isAvailable();
				if (ret == 0)
					ret = checkPrnInput(otp);
				if (ret == 0) {
					int prn = Integer.parseInt(otp);
					// Compares numbers, so "012345" and a stored 12345 count as the same code.
					ret = checkLastPrn(prn);
					if (ret == 0) {
						ret = verify(tstamp, prn, otp.length(), challenge);
					}
				}
				if (ret != 0) {
					ret = increErrorCount(ret);
				}
				return ret;
			}

		}

		/**
		 * Searches nearby time steps for inputPrn, and on success records the code, its time and
		 * the real-time counter in tdata. Codes of pwdlen digits are generated with {otp}, codes
		 * one digit longer with {otpt}, and codes with a challenge with {otpchal}.
		 */
		private int verify(long tstamp, int inputPrn, int inputSize, String icode) {

			// base time - cornerstone
			int time = (int) ((tstamp - LgTokenDriverMImpl.this.time_base) / tdata.getPrnMode());

			// begin time
			int last_prn_time = (int) ((tdata.getLastTime() - LgTokenDriverMImpl.this.time_base) / tdata.getPrnMode());

			// has been a long time - key-board forgetting
			int additional_offset = 0;
			// More than 14 days since the last accepted code widens the accepted drift by one
			// step. For example, with win1 = 1 the range becomes -2 to 2.
			if ((int) (tstamp - tdata.getLastTime()) > time_offset) {
				additional_offset = 1;
			}

			int max_window = (LgTokenDriverMImpl.this.win2 * 2 + 1);
			int _positive = 0;
			int window_offset = 0;
			int _generate_prn = -1;
			int retCode = 12;
			byte realTimeOffset = 0;
			int lastTime = 0;
			// Traced through the code, with win2 = 3 the offsets tried are 0, -1, 1, -2, 2, -3, 3.
			for (int i = 0; i < max_window; i++) {

				// offsets alternate 0, +1, -1, +2, -2, ... do not change
				if (_positive != 0)
					window_offset -= i;
				else
					window_offset += i;
				_positive ^= 1;

				// --- challenge ---
				if ((icode == null || "".equals(icode) || icode.matches("^[0-9a-fA-F\\.]+$"))) {

					// --real time-- no challenge
					if (icode == null) {
						// prevent replay attack
						if ((time + window_offset) < last_prn_time) {
							// A step before the last accepted one is refused, so an old code
							// cannot be reused. continue skips the reset to 12, so if this is the
							// last offset tried the result is 14.
							retCode = 14;
							continue;
						} else {
							if ((time + window_offset) == last_prn_time) {
								// 重复同样的动态口令
								if (inputSize == tdata.getPrnLen()) {
									// A plain code at the last accepted step is always a repeat.
									retCode = 14;
									continue;
								} else if (inputSize == pwdlen + 1) {
									realTimeOffset = (byte) (inputPrn % 10);
									// At the same step, a 7-digit code is accepted only if its
									// trailing digit is above the stored count. For example, with
									// a stored count of 2, digit 3 passes and digit 2 is refused.
									if (tdata.getRealtimeCount() >= realTimeOffset && tdata.getRealtimeCount() != 0) {
										retCode = 14;
										continue;
									}
								}
							}
						}
						// 如允许失步同步太久, 在此不用做

						lastTime = (int) (tstamp + window_offset * tdata.getPrnMode());
						if (inputSize == pwdlen) {
							byte[] prnline = new byte[pwdlen];
							this.genPwd(lastTime, "{otp}", prnline);
							_generate_prn = Integer.parseInt(new String(prnline));
						} else if (inputSize == pwdlen + 1) {
							realTimeOffset = (byte) (inputPrn % 10);
							byte[] prnline = new byte[pwdlen + 1];
							this.genPwd(lastTime, "{otpt}" + realTimeOffset, prnline);
							_generate_prn = Integer.parseInt(new String(prnline));
						}

					} else {
						// --challenge--
						if (icode.length() > 16) {
							// An empty or hexadecimal icode reaches here; other text skips
							// generation, leaving _generate_prn at -1 so nothing matches and the
							// result is 12.
							retCode = 10;
							continue;
						}

						if ((time + window_offset) < last_prn_time) {
							retCode = 14;
							continue;
						}
						lastTime = (int) (tstamp + window_offset * tdata.getPrnMode());
						byte[] prnline = new byte[pwdlen];
						// The array has pwdlen bytes, which the generated code must fit.
						this.genPwd(lastTime, "{otpchal}" + icode, prnline);

						_generate_prn = Integer.parseInt(new String(prnline));
					}
				}
				if (_generate_prn == inputPrn) {
					/****************************assume win1=1*********************************************
					 * win1=1
					 * 1.    LastPrnTime(1)-------NOW(1)---------NextNow(0)-------
					 * win1  -1        0          1
					 *         -----------  
					 * 2.    LastPrnTime(0)-------NOW(1)---------NextNow(1)-------
					 * win1  -1        0          1
					 * 					   -----------
					 */
					if (!(window_offset >= 0 - win1 - additional_offset
							&& window_offset <= win1 + additional_offset)) {
						// A code found outside the accepted drift is still recorded as last code
						// and time, but the error count is not reset, and the caller adds one to
						// it because 20 is nonzero.
						retCode = 20;
						tdata.setLastPrn(_generate_prn);
						tdata.setLastTime(lastTime);
						return retCode;
					}
					tdata.setErrorCount((byte) 0);
					if (inputSize == pwdlen) {
						tdata.setRealtimeCount((byte) 0);
					} else {
						tdata.setRealtimeCount(realTimeOffset);
					}
					retCode = 0;
					tdata.setLastPrn(_generate_prn);
					tdata.setLastTime(lastTime);
					return retCode;
				}

				// After a full search, the result is that of the last offset tried: 12 here, or 14
				// or 10 when it ended in a continue.
				retCode = 12;
			}

			return retCode;
		}

		/**
		 * Left-pads with zeros and never truncates. For example, 4271 with len 6 gives "004271".
		 */
		private String fixLen(int m, int len) {
			String a = String.valueOf(m);
			while (a.length() < len)
				a = "0" + a;
			return a;
		}

		private int increErrorCount(int ret) {
			// At 127 the byte wraps to -128; the count is then not stored and cannot disable the
			// token.
			byte ec = (byte) (tdata.getErrorCount() + 1);
			if (ec > 0)
				tdata.setErrorCount(ec);
			// Disables once the count reaches elimit. For example, with elimit 9 the ninth failure
			// returns 3; with elimit 0 the first failure does.
			if (ec >= elimit && ec > 0) {
				tdata.setEnable((byte) 0);
				ret = 3;
			}
			return ret;
		}

		private int checkPrnInput(String otp) {
			if (otp == null) {
				return 10;
			}

			int len = otp.length();
			// Length is checked before content, so "12ab" with pwdlen 6 gives 13, not 12. The
			// longest allowed input, 9 digits, still fits the Integer.parseInt done by callers.
			if (len == pwdlen || len == pwdlen + 1) {

			} else {
				return 13;
			}

			for (int i = 0; i < len; i++) {
				char c = otp.charAt(i);
				if (c < '0' || c > '9') {
					return 12;
				}
			}
			return 0;
		}

		private int checkEnable() {
			int enable = tdata.getEnable();
			if (enable == 0)
				return 3;
			else
				return 0;
		}

		private int checkLastPrn(int newOTP) {
			int last = tdata.getLastPrn();
			if (last == newOTP)
				return 14;
			else
				return 0;
		}

		// //////////////////////////////////////////////////////////////////////////////////////
		private boolean checkActCode(byte[] ic, byte[] ac) {

			// Recomputes the six-digit value from the init code and compares it with positions 4
			// to 9 of the activation code, where genPwd's {act} branch puts it.
			int enAc6 = BUtil.hotp_sm3(pdata_iv, ic, 6);
			String sEnAc6 = fixLen(enAc6, 6);
			byte[] bEnAc6 = sEnAc6.getBytes();

			if (Arrays.equals(bEnAc6, Arrays.copyOfRange(ac, 4, 10)))
				return true;

			return false;
		}

		/**
		 * Hashes the first inputALen bytes of inputA followed by the first inputBLen bytes of
		 * inputB.
		 */
		private void sm3_csum_ex(byte[] inputA, int inputALen, byte[] inputB, int inputBLen, byte[] output) {
			int mlen = inputALen + inputBLen;
			byte[] buf = Arrays.copyOf(inputA, mlen);
			System.arraycopy(inputB, 0, buf, inputALen, inputBLen);
			sm3_csum(buf, mlen, output);
		}

		private void sm3_csum(byte[] inputA, int inputALen, byte[] output) {
			Sm3.csum(inputA, inputALen, output);
		}

		@Override
		public int setPin(String pin) {
			return 1;
		}

		@Override
		public int tokenInfo(Map m) {
			return 1;
		}

	}

}
