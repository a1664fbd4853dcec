/*
 * Declares the mobile token core: getInitCode, online activation given ip, port and sn, offline
 * activation and synchronisation from codes, online synchronisation with a type, PIN setting and
 * checking, and the password generators genTPass, genTEPass (with an event number) and genTCPass
 * (with a string).
 */
package cn.com.cydanex.mobile.core;

/**
 * 手机令牌核心
 */
public interface MobileCore {

    String getInitCode();

    int activeOnline(String ip, int port, String sn);

    int activeOffline(String user_code, String mobile_code);

    int syncOnline(String user_code, int type);

    int syncOffline(String user_code);

    int setPin(String pin);

    boolean verifyPin(String pin);

    String genTPass();

    String genTEPass(int event);

    String genTCPass(String tvc);
}
