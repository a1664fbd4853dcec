/*
 * Base class for seed import drivers, declaring open (file path, type and key, with an int
 * result), getSeedNum, getNextSeed and close. Subclasses can read back the Properties object
 * passed to setProperties.
 */
package cn.com.cydanex.token.lg;

import java.util.Properties;

/**
 * 种子导入驱动
 */
public abstract class AbstractImportSeed {

	private Properties properties;

	public abstract int open(String filePath, String type, String key);

	public abstract String[] getNextSeed();

	public abstract int getSeedNum();

	public abstract void close();

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public Properties getProperties() {
		return properties;
	}
}
