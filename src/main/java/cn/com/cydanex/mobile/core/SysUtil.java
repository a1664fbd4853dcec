/*
 * Declares what the token core needs from its platform: a random int below a bound, a
 * TokenService, storage for seed bytes returned as a PdataWarpper, a stored int offset, and PIN
 * setting and checking.
 */
package cn.com.cydanex.mobile.core;

import cn.com.cydanex.ia.trans.TokenService;
import cn.com.cydanex.mobile.core.impl.PdataWarpper;

/**
 * 令牌核心所需的系统服务(存储、随机数、服务端连接)
 */
public interface SysUtil {

    int getRandomNum(int bound);

    TokenService getTokenService();

    void saveSeed(byte[] pdata);

    PdataWarpper getSeed();

    void setOffset(int offset);

    int getOffset();

    void setPin(String pin);

    boolean checkPin(String pin);
}
