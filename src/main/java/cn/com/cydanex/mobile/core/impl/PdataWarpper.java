/*
 * Gives named access to fixed byte ranges of a device data array, following the layout in the
 * class comment: fields of 32, 16 and 8 bytes, then four single bytes ending at offset 60.
 */
package cn.com.cydanex.mobile.core.impl;

import java.util.Arrays;

/**
 * 
 * 32 mobile_seed
 * 16 mobile_sn
 * 8 sync_seed
 * 1 step
 * 1 sync_pwd_len
 * 1 sync_pwd_err_cnt
 * 1 otp_pwd_type
 * 
 */
public class PdataWarpper {

    private byte[] pdata;

    public PdataWarpper(byte[] pdata) {
        super();
        // The array is kept by reference, and each getter returns a new copy of its range.
        this.pdata = pdata;
    }

    public byte[] getSeed() {
        return Arrays.copyOfRange(pdata, 0, 32);
    }

    public byte[] getSn() {
        return Arrays.copyOfRange(pdata, 32, 48);
    }

    public byte[] getSyncSeed() {
        return Arrays.copyOfRange(pdata, 48, 56);
    }

    public byte[] getStep() {
        return Arrays.copyOfRange(pdata, 56, 57);
    }

    public byte[] getOtpLen() {
        return Arrays.copyOfRange(pdata, 57, 58);
    }

    public byte[] getMaxError() {
        return Arrays.copyOfRange(pdata, 58, 59);
    }

    public byte[] getOtpType() {
        return Arrays.copyOfRange(pdata, 59, 60);
    }

}
