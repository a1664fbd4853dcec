/*
 * Returns the MD5 of the string's UTF-8 bytes as hex text built by BUtil.getHexString, with the
 * first two characters dropped; any exception is rethrown wrapped in a RuntimeException.
 */
package cn.fenvibex.yuntoken.core.impl;

import cn.com.cydanex.token.lg.impl.BUtil;

import java.security.MessageDigest;

/**
 * MD5 摘要(十六进制)
 */
public class Md5 {

    public static String makeMD5(String s) {
        try {
            return BUtil.getHexString(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))).substring(2);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
