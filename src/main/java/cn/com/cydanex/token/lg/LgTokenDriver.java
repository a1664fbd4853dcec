/*
 * Abstract token driver whose implementation class is chosen at run time from the "type" property.
 * Subclasses report their pdata length, name and properties, and build LgToken objects either from
 * a device id with pdata bytes or from a seed, init code and activation code.
 */
package cn.com.cydanex.token.lg;

import java.util.Properties;

/**
 * 令牌驱动，由属性 type 指定实现类
 */
public abstract class LgTokenDriver {

	public static LgTokenDriver getInstance(Properties props) {
		String type = props.getProperty("type");
		if (type == null || type.trim().length() == 0) {
			throw new LgTokenException("Property [type] is null.");
		}
		try {
			// The class must have a public constructor taking Properties and must be an
			// LgTokenDriver. An LgTokenException thrown by that constructor passes through
			// unchanged, and any other constructor failure is wrapped with its cause. A missing
			// class, a missing constructor or a wrong type gives "Not support token driver.type="
			// followed by the untrimmed value.
			return (LgTokenDriver) Class.forName(type.trim()).getConstructor(Properties.class).newInstance(props);
		} catch (java.lang.reflect.InvocationTargetException e) {
			if (e.getCause() instanceof LgTokenException)
				throw (LgTokenException) e.getCause();
			throw new LgTokenException("Token driver load fail.", e.getCause());
		} catch (Exception e) {
			throw new LgTokenException("Not support token driver.type=" + type, e);
		}
	}

	public abstract int getPdataLength();

	public abstract String getDriverName();

	public abstract Properties getProperties();

	public abstract LgToken getToken(String deviceId, byte[] p);

	public abstract LgToken getToken(String deviceId, byte[] pdata, byte[] extra, byte[] more);

	public abstract LgToken retrieveToken(String deviceId, String seed, String initCode, String activationCode,
			String extra, byte[] p1, byte[] p2, byte[] p3);

	public abstract LgToken retrieveToken(String deviceId, String seed, String initCode, String activationCode,
			String extra);
}
