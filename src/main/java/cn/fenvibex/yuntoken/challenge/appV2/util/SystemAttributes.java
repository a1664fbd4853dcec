/*
 * Holds string keys. APP_SP_KEY names the SharedPreferences store that AndroidSysUtil uses and
 * that ConfUtil re-exports, APP_LOG_KEY is the log tag in MipcaActivityCapture, and the remaining
 * constants name individual stored settings.
 */
package cn.fenvibex.yuntoken.challenge.appV2.util;

/**
 * 系统常量：配置存储名、日志标签及令牌设置项的键
 */
public class SystemAttributes {
    /**
     * The storage name and the log tag share the value "yuntoken", but the code refers to them
     * separately, so changing one leaves the other as it is.
     */
    public static final String APP_SP_KEY = "yuntoken";
    public static final String APP_LOG_KEY = "yuntoken";

    public static final String APP_SP_KEY_SN = "sn";
    public static final String APP_SP_KEY_INITCODE = "initcode";
    public static final String APP_SP_KEY_ACTIVECODE = "activecode";
    public static final String APP_SP_KEY_STEP = "step";
    public static final String APP_SP_KEY_LOCK_TIME_SPAN = "lock_time_span";
    /**
     * AndroidSysUtil.saveSeed writes this key's value as a literal string, so renaming this
     * constant alone does not change the key it stores under.
     */
    public static final String APP_SP_KEY_MAX_ERR_COUNT = "max_err_count";
    public static final String APP_SP_KEY_CUR_ERR_COUNT = "cur_err_count";
    public static final String APP_SP_KEY_BIRTH = "birth";
    public static final String APP_SP_KEY_PRNLEN = "prnlen";
    public static final String APP_SP_KEY_TITLE = "title";
    public static final String APP_SP_KEY_VERSION = "version";
    public static final String APP_SP_KEY_TYPE = "type";
    public static final String APP_SP_KEY_PWD_LEN_SHOW = "pwd_len_show";
    public static final String APP_SP_KEY_ENABLETYPE = "enabletype";
    public static final String APP_SP_KEY_SYNCTIME = "synctime";
    public static final String APP_SP_KEY_LASTSYNC = "lastsync";
}
