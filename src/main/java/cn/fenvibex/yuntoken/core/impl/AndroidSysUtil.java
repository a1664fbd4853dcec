/*
 * SysUtil for Android. The seed and offset live in the private SharedPreferences named by
 * APP_SP_KEY, reached through ApplicationContext's static Context, so the Application must have
 * been created first. The token service and PIN checks go to a new SecurityServiceImpl on each
 * call.
 */
package cn.fenvibex.yuntoken.core.impl;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.cydanex.ia.trans.TokenService;
import cn.com.cydanex.mobile.core.SysUtil;
import cn.com.cydanex.mobile.core.impl.PdataWarpper;
import cn.com.cydanex.token.lg.impl.BUtil;
import cn.fenvibex.yuntoken.challenge.appV2.util.SystemAttributes;
import cn.fenvibex.yuntoken.challenge.appV2.view.ApplicationContext;
import cn.fenvibex.yuntoken.security.impl.SecurityServiceImpl;

import java.security.SecureRandom;

/**
 * 令牌核心在Android上的系统服务：数据保存在应用的SharedPreferences中
 */
public class AndroidSysUtil implements SysUtil {

    private static final SecureRandom random = new SecureRandom();

    private SharedPreferences sp() {
        return ApplicationContext.getContext().getSharedPreferences(SystemAttributes.APP_SP_KEY, Context.MODE_PRIVATE);
    }

    @Override
    public int getRandomNum(int bound) {
        // SecureRandom.nextInt throws IllegalArgumentException when bound is not positive; bound
        // 10 gives a value from 0 to 9.
        return random.nextInt(bound);
    }

    @Override
    public TokenService getTokenService() {
        return new SecurityServiceImpl().getTokenService();
    }

    @Override
    public void saveSeed(byte[] pdata) {
        // The seed is stored as hex, and the first byte of its getMaxError() is stored as an
        // unsigned decimal string, so byte -1 becomes "255". commit writes both values before
        // returning.
        sp().edit().putString("pdata", BUtil.getHexString(pdata))
                .putString("max_err_count", String.valueOf(new PdataWarpper(pdata).getMaxError()[0] & 0xFF)).commit();
    }

    @Override
    public PdataWarpper getSeed() {
        String pdata = sp().getString("pdata", null);
        // Returns null when no seed was ever saved.
        return pdata == null ? null : new PdataWarpper(BUtil.hexStringToByte(pdata));
    }

    @Override
    public void setOffset(int offset) {
        sp().edit().putInt("offset", offset).commit();
    }

    @Override
    public int getOffset() {
        return sp().getInt("offset", 0);
    }

    @Override
    public void setPin(String pin) {
        new SecurityServiceImpl().setPin(pin);
    }

    @Override
    public boolean checkPin(String pin) {
        return new SecurityServiceImpl().checkPin(pin);
    }
}
