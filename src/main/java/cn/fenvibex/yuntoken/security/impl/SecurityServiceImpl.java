/*
 * Implements a time-based one-time-password token whose state lives in the app's private
 * SharedPreferences. Activation either runs locally from a given activation code or first fetches
 * one from a server through TokenService. It then derives a seed, stores it SM4-encrypted together
 * with step, length and error-count settings, and when online confirms the result with a freshly
 * generated password. Password generation reads those values back and shifts the current time by
 * the minute offset that sync saves under "synctime". Server calls reuse a client id and key
 * cached in preferences, which getTokenService obtains on first use.
 */
package cn.fenvibex.yuntoken.security.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import cn.com.cydanex.ia.bean.Result;
import cn.com.cydanex.ia.trans.TokenService;
import cn.fenvibex.yuntoken.challenge.appV2.R;
import cn.com.cydanex.token.lg.impl.BUtil;
import cn.fenvibex.yuntoken.challenge.appV2.util.ConfUtil;
import cn.com.cydanex.ia.message.encrypt.Sm3;
import cn.com.cydanex.ia.message.encrypt.Sm4;
import cn.fenvibex.yuntoken.challenge.appV2.util.SystemAttributes;
import cn.fenvibex.yuntoken.challenge.appV2.view.ApplicationContext;
import cn.fenvibex.yuntoken.core.impl.Md5;
import cn.fenvibex.yuntoken.security.SecurityService;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SecurityServiceImpl implements SecurityService {

    /**
     * Decodes the activation code: the first character selects the time step in seconds (0→60,
     * 1→45, 2→30), the second the password length (0→6, anything else→8) and the third the maximum
     * error count, while characters 4–9 must match the check code derived from initCode. Returns
     * false before writing anything if they do not match. acode needs at least 10 characters, or
     * charAt/substring throw.
     */
    @Override
    public boolean initToken(String initCode, String sn, String acode) {
        Context context = ApplicationContext.getContext();
        SharedPreferences sp = context.getSharedPreferences(SystemAttributes.APP_SP_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // Stays an empty string when the first character is not 0, 1 or 2.
        String step = "";
        if (acode.charAt(0) == '0') {
            step = "60";
        }
        if (acode.charAt(0) == '1') {
            step = "45";
        }
        if (acode.charAt(0) == '2') {
            step = "30";
        }
        String prnlen = "";
        if (acode.charAt(1) == '0') {
            prnlen = "6";
        } else {
            prnlen = "8";
        }
        // Kept as a one-character string; for example "105…" gives step 45, length 6 and
        // max_err_count "5".
        String max_err_count = acode.substring(2, 3);
        if (!SecurityUtil.checkActiveCode(acode, initCode, Integer.parseInt(prnlen))) {
            Log.e(SystemAttributes.APP_LOG_KEY, "ActiveCode not match!");
            return false;
        }
        // The seed is computed before any write, so a throwing genSeed leaves preferences
        // untouched.
        byte[] seedByte = SecurityUtil.genSeed(acode, sn, initCode);
        PackageInfo pi;
        String currentVersion;
        // Falls back to the configured version if the package lookup fails.
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersion = pi.versionName;
        } catch (Exception e) {
            currentVersion = ConfUtil.get("mobile.version");
        }
        edit.putString("sn", sn);
        edit.putString("initcode", initCode);
        edit.putString("activecode", acode);
        edit.putString("step", step);
        edit.putString("lock_time_span", "10");
        edit.putString("max_err_count", max_err_count);
        edit.putString("cur_err_count", "0");
        // Stored in epoch seconds.
        edit.putString("birth", System.currentTimeMillis() / 1000 + "");
        edit.putString("prnlen", prnlen);
        edit.putString("title", context.getString(R.string.app_name));
        edit.putString("version", currentVersion);
        edit.putString("type", "dypassword");
        edit.putString("pwd_len_show", "7");
        // The seed is stored as hex of its SM4 encryption; genDypasswordByTime and sync(String)
        // decrypt it with the same key and mode, so all three must stay in step.
        Sm4 sm4 = new Sm4("yuntoken".getBytes(), 1);
        edit.putString("seedkey", BUtil.getHexString(sm4.Encrypt(seedByte)));
        edit.putString("enabletype", "offline");
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // the online path can read the new seed immediately afterwards.
        edit.apply();
        return true;
    }

    /**
     * Online activation: obtains an activation code from the server, runs the local activation
     * with it, then proves it by sending a password for the current time. Any exception is logged
     * and yields false.
     */
    @Override
    public boolean initToken(String initCode, String sn) {
        // 判断通道是否连通
        TokenService tokenService = getTokenService();
        if (tokenService == null) {
            return false;
        }
        Context context = ApplicationContext.getContext();
        SharedPreferences sp = context.getSharedPreferences(SystemAttributes.APP_SP_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        String activeCode;
        //获取激活码
        try {
            Result res = tokenService.getMActivateCode(ConfUtil.get("mobile.deviceid"), initCode, sn);
            if (res.getRetCode() != TokenService.RET_OK) {
                Log.e(SystemAttributes.APP_LOG_KEY, "获取激活码失败,返回码：" + res.getRetCode());
                return false;
            }

            activeCode = res.getAttribute(31).toString();

            if (!initToken(initCode, sn, activeCode)) {
                return false;
            }

            // No extra digit and no sync offset, so this is a plain prnlen-digit password for the
            // raw current time.
            String dypasswd = genDypasswordByTime(System.currentTimeMillis() / 1000, null);
            //激活
            Result res1 = tokenService.mUserActive(ConfUtil.get("mobile.deviceid"), sn, initCode, activeCode, dypasswd);
            if (res1.getRetCode() != TokenService.RET_OK) {
                Log.e(SystemAttributes.APP_LOG_KEY, "激活令牌失败！返回码：" + res1.getRetCode() + " 返回信息：" + res1.getAttribute(7));
                // clear() wipes every key in this preferences file, including the seed, cached
                // client keys and any PIN, and commit makes that synchronous before returning.
                edit.clear().commit();
                return false;
            } else {
                Log.d(SystemAttributes.APP_LOG_KEY, "返回码为:" + res1.getRetCode() + " 返回信息:" + res1.getAttribute(7));
            }

            edit = ApplicationContext.getContext().getSharedPreferences(SystemAttributes.APP_SP_KEY, Context.MODE_PRIVATE).edit();
            // The only difference between online and offline activation in stored state is this
            // flag.
            edit.putString("enabletype", "online").apply();
            return true;
        } catch (Exception e) {
            Log.e(SystemAttributes.APP_LOG_KEY, "令牌在线激活失败", e);
        }
        return false;
    }

    /**
     * Returns a TokenService built from the cached client id and key; if either is missing, it
     * performs a key exchange with the configured server, public key and a fresh 16-digit random
     * string, and takes elements 1 and 2 of the result as id and key. Returns null if the exchange
     * yields no keys or the cache write fails.
     */
    public TokenService getTokenService() {
        String clientKey = null;
        String clientId = null;
        SharedPreferences preferences = ApplicationContext.getContext().getSharedPreferences(SystemAttributes.APP_SP_KEY, Context.MODE_PRIVATE);
        clientKey = preferences.getString("clientkey", null);
        clientId = preferences.getString("clientid", null);

        TokenService tokenService;
        if (clientKey == null || clientId == null) {
            String ip = ConfUtil.get("ss.ip");
            int port = Integer.parseInt(ConfUtil.get("ss.port"));
            Log.d(SystemAttributes.APP_LOG_KEY, "获取API连接：ip=" + ip + " port=" + port);
            String[] keys = TokenService.getClientKey(ip, port, Integer.parseInt(ConfUtil.get("ss.timeout")), genRandomNum(), ConfUtil.get("ss.publickey"));
            clientId = keys[1];
            clientKey = keys[2];
            Log.d(SystemAttributes.APP_LOG_KEY, "clientid=" + clientId);
            if (clientId == null || clientKey == null) {
                Log.e(SystemAttributes.APP_LOG_KEY, "创建API连接错误！");
                return null;
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("clientkey", clientKey);
            editor.putString("clientid", clientId);
            // commit is synchronous, so a failed write is detected before the keys are used.
            if (!editor.commit()) {
                return null;
            }

            tokenService = new TokenService(ConfUtil.get("ss.ip"), Integer.parseInt(ConfUtil.get("ss.port")),
                    Integer.parseInt(ConfUtil.get("ss.timeout")), clientId, clientKey);
        } else {
            tokenService = new TokenService(ConfUtil.get("ss.ip"), Integer.parseInt(ConfUtil.get("ss.port")),
                    Integer.parseInt(ConfUtil.get("ss.timeout")), clientId, clientKey);
        }

        return tokenService;

    }


    /**
     * Each pass appends one digit 0–9 (e.g. 4827 % 10 → "7"), so the loop ends at exactly 16
     * characters.
     */
    private String genRandomNum() {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < 16) {
            String cset = "0123456789";
            String sbr = Integer.toString((int) (Math.random() * 10000) % cset.length());
            sb.append(sbr);
        }
        String clientRandHead = sb.substring(0, 16);
        Log.d(SystemAttributes.APP_LOG_KEY, "随机数:" + clientRandHead);
        return clientRandHead;
    }

    /**
     * Generates a password with one extra trailing digit, using the current time minus synctime
     * minutes (synctime 2 subtracts 120 seconds), and returns it with a space between digits, e.g.
     * "1234567" → "1 2 3 4 5 6 7".
     */
    @Override
    public String genDypassword(int extraDigit) {
        SharedPreferences preferences = ApplicationContext.getContext().getSharedPreferences(ConfUtil.APP_SP_KEY, Context.MODE_PRIVATE);
        String synctime = preferences.getString("synctime", "0");
        long synct = Long.parseLong(synctime);
        String dypasswd = genDypasswordByTime(System.currentTimeMillis() / 1000 - synct * 60, extraDigit);
        StringBuilder sb = new StringBuilder();
        int dypasswdLen = dypasswd.length();
        for (int i = 0; i < dypasswdLen; i++) {
            sb.append(dypasswd.charAt(i));
            if (i != dypasswdLen - 1) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * dst is sized prnlen, plus one when extraDigit is given, while genOtp receives the
     * unincremented stored length and adds the extra digit itself. If genOtp throws, dst keeps its
     * zero bytes and the result is a string of that many NUL characters.
     */
    public String genDypasswordByTime(long ptime, Integer extraDigit) {
        SharedPreferences preferences = ApplicationContext.getContext().getSharedPreferences(ConfUtil.APP_SP_KEY, Context.MODE_PRIVATE);
        Sm4 sm4 = new Sm4("yuntoken".getBytes(), 1);
        String seedkey = preferences.getString("seedkey", "");
        int prnlen = Integer.parseInt(preferences.getString("prnlen", "0"));
        if (extraDigit != null) {
            prnlen += 1;
        }
        byte[] dst = new byte[prnlen];
        byte[] seedK = sm4.Decrypt(BUtil.hexStringToByte(seedkey));
        try {
            SecurityUtil.genOtp(ptime, Integer.parseInt(preferences.getString("step", "0")), seedK, Integer.parseInt(preferences.getString("prnlen", "0")), dst, extraDigit);

        } catch (Exception e) {
            Log.e(SystemAttributes.APP_LOG_KEY, "genOtp Error!", e);
        }
        String dypasswd = new String(dst);
        Log.d(SystemAttributes.APP_LOG_KEY, "genDypassword length = " + dypasswd.length());
        return dypasswd;
    }


    /**
     * 校验pin码
     *
     * @return 是否校验通过
     */
    @Override
    public boolean checkPin(String pin) {
        // With no PIN stored, any input passes; otherwise the input's SM3 digest, as hex, must
        // equal the stored value.
        SharedPreferences preferences = ApplicationContext.getContext().getSharedPreferences(ConfUtil.APP_SP_KEY, Context.MODE_PRIVATE);
        String spPin = preferences.getString("pin", null);
        if (spPin == null) {
            return true;
        }
        byte[] temp = new byte[32];
        Sm3.csum(pin.getBytes(), pin.getBytes().length, temp);
        if (spPin.equals(BUtil.getHexString(temp))) {
            return true;
        } else {
            Log.e(SystemAttributes.APP_LOG_KEY, "Pin error");
            return false;
        }
    }

    /**
     * An empty PIN removes the stored digest, after which checkPin accepts anything. Otherwise the
     * SM3 hex digest and an MD5 value are stored.
     */
    @Override
    public void setPin(String pin) {
        SharedPreferences preferences = ApplicationContext.getContext().getSharedPreferences(ConfUtil.APP_SP_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        if (pin.length() == 0) {
            edit.remove("pin").commit();
        } else {
            byte[] temp = new byte[32];
            Sm3.csum(pin.getBytes(), pin.getBytes().length, temp);
            edit.putString("pin", BUtil.getHexString(temp));
            edit.putString("pinmd5", Md5.makeMD5(pin));
            edit.apply();
        }
    }

    /**
     * Reflects over SystemAttributes fields whose names start with "APP_SP_KEY", uses each field's
     * static value as a preference key and includes only keys that hold a string. An
     * IllegalAccessException is printed and the map built so far is returned.
     */
    @Override
    public Map<String, String> getSettings() {
        Map<String, String> settings = new HashMap<>();
        SharedPreferences sharedPreferences = ApplicationContext.getContext().getSharedPreferences(ConfUtil.APP_SP_KEY, Context.MODE_PRIVATE);

        Field[] fields = SystemAttributes.class.getDeclaredFields();
        try {
            for (Field field : fields) {
                if (field.getName().startsWith("APP_SP_KEY")) {
                    String key = field.get(null).toString();
                    String value = sharedPreferences.getString(key, null);
                    if (value != null) {
                        settings.put(key, value);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return settings;
    }

    @Override
    public void setSettings(Map<String, Object> settings) {
    }

    /**
     * Fetches a sync code for the stored serial number from the server (result attribute 29) and
     * applies it through sync(String); network or server errors return false.
     */
    @Override
    public boolean sync() {
        TokenService tokenService = getTokenService();
        if (tokenService == null) {
            return false;
        }

        SharedPreferences preferences = ApplicationContext.getContext().getSharedPreferences(ConfUtil.APP_SP_KEY, Context.MODE_PRIVATE);
        String sn = preferences.getString("sn", null);
        String synccode = "";

        Result res = null;
        try {
            res = tokenService.gethostcode(ConfUtil.get("mobile.deviceid"), sn);
            if (res.getRetCode() != TokenService.RET_OK) {
                Log.e(SystemAttributes.APP_LOG_KEY, "同步失败，错误码:" + res.getRetCode() + "错误信息:" + res.getAttribute(7));
                return false;
            }

            synccode = res.getAttribute(29).toString();
            Log.d(SystemAttributes.APP_LOG_KEY, "获取同步码成功");

        } catch (Exception e) {
            Log.e(SystemAttributes.APP_LOG_KEY, "同步失败！", e);
            return false;
        }

        return sync(synccode);
    }

    /**
     * A sync code is 16 characters: 6 check digits followed by a decimal time in seconds, p. The
     * check digits are recomputed from the seed, step and p; on a match synctime becomes the
     * current minute minus p/60. For example, p = 600 at minute 12 stores 2. A non-numeric tail
     * makes parseLong throw.
     */
    @Override
    public boolean sync(String synccode) {
        if (synccode.length() != 16) {
            return false;
        }
        SharedPreferences preferences = ApplicationContext.getContext().getSharedPreferences(ConfUtil.APP_SP_KEY, Context.MODE_PRIVATE);
        Sm4 sm4 = new Sm4("yuntoken".getBytes(), 1);
        String seedkey = preferences.getString("seedkey", "");
        byte[] dst = new byte[6];
        byte[] seedK = sm4.Decrypt(BUtil.hexStringToByte(seedkey));
        String checkcode = synccode.substring(0, 6);
        Long p = Long.parseLong(synccode.substring(6, synccode.length()));

        SharedPreferences.Editor edit;
        Log.d(SystemAttributes.APP_LOG_KEY, "同步开始");
        SecurityUtil.genSyncCheckCode(p, Integer.parseInt(preferences.getString("step", "0")), seedK, dst.length, dst);
        Log.d(SystemAttributes.APP_LOG_KEY, "生成校验码完成");
        if (checkcode.equals(new String(dst))) {
            Log.d(SystemAttributes.APP_LOG_KEY, "偏移值:" + (System.currentTimeMillis() / 60000 - p / 60));
            edit = preferences.edit();
            edit.putString("synctime", (System.currentTimeMillis() / 60000 - p / 60) + "");
            // Records the local time of the last successful sync.
            edit.putString("lastsync", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            edit.apply();
        } else {
            return false;
        }
        return true;
    }


    /**
     * Prints one generated 16-digit random string.
     */
    public static void main(String[] args) {
        SecurityServiceImpl securityService=new SecurityServiceImpl();
        System.out.println(securityService.genRandomNum());
    }
}
