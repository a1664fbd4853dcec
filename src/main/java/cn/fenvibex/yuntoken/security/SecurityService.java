package cn.fenvibex.yuntoken.security;

import java.util.Map;

public interface SecurityService {
    /**
     * 初始化动态口令令牌
     *
     * @param initCode 初始化码
     * @param sn       令牌序列号
     * @param acode    激活码
     */
    boolean initToken(String initCode, String sn, String acode);

    /**
     * 链接API初始化动态口令令牌
     *
     * @param initCode 初始化码
     * @param sn       令牌序列号
     */
    boolean initToken(String initCode, String sn);

    /**
     * 生成动态口令
     *
     * @param extraDigit 额外位数
     * @return 动态口令
     */
    String genDypassword(int extraDigit);

    /**
     * 校验PIN码
     *
     * @param pin PIN码
     * @return 是否校验通过
     */
    boolean checkPin(String pin);

    /**
     * 设置PIN码
     *
     * @param pin pin码
     */
    void setPin(String pin);

    Map<String, String> getSettings();

    void setSettings(Map<String, Object> settings);

    /**
     * 同步
     *
     * @param synccode 同步码
     * @return 是否同步成功
     */
    boolean sync(String synccode);

    /**
     * 链接API同步
     *
     * @return 是否同步成功
     */
    boolean sync();

}
