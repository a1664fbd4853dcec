/*
 * Loads /conf.properties from the classpath on first use and answers lookups from it, returning
 * null for an absent key. synchronized makes the load happen once, even across threads.
 */
package cn.fenvibex.yuntoken.challenge.appV2.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取 conf.properties 中的配置
 */
public class ConfUtil {
    public static final String APP_SP_KEY = SystemAttributes.APP_SP_KEY;

    private static Properties props;

    public static synchronized String get(String key) {
        if (props == null) {
            // props is set before loading, so if loading throws, later calls see an empty
            // Properties and return null instead of loading again.
            props = new Properties();
            try (InputStream in = ConfUtil.class.getResourceAsStream("/conf.properties")) {
                props.load(in);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return props.getProperty(key);
    }
}
