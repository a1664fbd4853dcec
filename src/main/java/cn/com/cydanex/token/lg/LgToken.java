/*
 * Abstract token record: subclasses implement enabling and disabling, password generation,
 * verification, resynchronisation, PIN setting, reporting info into a map and pdata encryption,
 * each returning an int result.
 */
package cn.com.cydanex.token.lg;

import java.util.Map;

/**
 * 令牌记录
 */
public abstract class LgToken {

	public abstract int disable();

	public abstract int enable(long now, String otp, String additional);

	public abstract int encPdata(byte[] pdata);

	public abstract int encPdata(byte[] p1, byte[] p2, byte[] p3, byte[] p4);

	public abstract int genPwd(long tstamp, String additional, byte[] o);

	public abstract int isAvailable();

	public abstract int resync(long timestamp, String otp1, String otp2);

	public abstract int verify(long tstamp, String otp, String randRC, String challenge);

	public abstract int setPin(String pin);

	public abstract int tokenInfo(Map m);

	/** 当前时间(秒) */
	public long now() {
		// Dividing by 1000 drops the milliseconds, so 1999 ms since the epoch gives 1.
		return System.currentTimeMillis() / 1000;
	}
}
