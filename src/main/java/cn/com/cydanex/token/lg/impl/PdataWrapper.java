/*
 * Reads and writes typed fields inside a flat byte buffer, the way a C struct is laid out in
 * memory. Subclasses supply a field table and the buffer. Each table row holds an offset, a byte
 * length and a kind (C or N). cpadding fills in the offsets, so it must run on the table before
 * any getter or setter uses it. The getters and setters then find their row by index and work on
 * the bytes at that offset.
 */
package cn.com.cydanex.token.lg.impl;

import java.util.Arrays;

abstract class PdataWrapper {
    protected static final int C = 0x01;
    protected static final int N = 0x02;
    protected static final int T_INT = 4;
    protected static final int T_TIME_T = T_INT;
    protected static final int T_LONG = T_TIME_T;



    /**
     * Example: a 5-byte C field and then a 4-byte N field. The C field gets offset 0. The N field
     * moves from 5 up to 8, so the total is 12. The returned size is always rounded up to a
     * multiple of 4.
     */
    protected static int cpadding(int[][] define) {
        int offset = 0;
        int type = 0;
        for(int i = 0; i < define.length; i++) {
            // a number field that follows a char field starts on a 4-byte boundary
            if(define[i][2] == N && type == C) {
                if(offset % 4 != 0) {
                    offset += (4 - offset % 4);
                }
            }
            // type holds the previous field's kind, so only a C-to-N change adds padding.
            type = define[i][2];
            define[i][0] = offset;
            offset += define[i][1];
        }

        if(offset % 4 != 0) {
            offset += (4 - offset % 4);
        }
        return offset;
    }

    protected String getString(int index) {
        int[] item = getSdataDefine()[index];
        byte[] sdata = getSdata();
        int offset = 0;
        // Stops at the first zero byte or at the field's end, whichever comes first.
        while (offset < item[1] && sdata[item[0] + offset] != 0) {
            offset++;
        }
        return new String(sdata, item[0], offset);
    }

    protected byte getByte(int index) {
        int[] item = getSdataDefine()[index];
        return getSdata()[item[0]];
    }

    protected int getInt(int index) {
        int[] item = getSdataDefine()[index];
        return BUtil.bytes2int(getSdata(), item[0]);
    }

    protected byte[] getBytes(int index) {
        int[] item = getSdataDefine()[index];
        return Arrays.copyOfRange(getSdata(), item[0], item[0] + item[1]);
    }

    protected long getTime(int index) {
        int[] item = getSdataDefine()[index];
        return BUtil.u4bytes2long(getSdata(), item[0]);
    }

    protected int getTimebyInt(int index) {
        int[] item = getSdataDefine()[index];
        return BUtil.bytes2int(getSdata(), item[0]);
    }

    protected void setString(int index, String v) {
        int[] item = getSdataDefine()[index];
        byte[] sdata = getSdata();
        byte[] bs = v.getBytes();
        int count = bs.length;

        // One byte is kept for the zero terminator. For an 8-byte field, "HELLOWORLD" is stored as
        // its first 7 bytes and then a zero.
        if (bs.length > item[1] - 1) {
            count = item[1]-1;
        }

        System.arraycopy(bs, 0, sdata, item[0], count);

        if (count < item[1]-1) {
            Arrays.fill(sdata, item[0] + count, item[0] + item[1], (byte)0);
        }
        sdata[item[0] + item[1]-1] = 0;
    }

    protected void setInt(int index, int v) {
        int[] item = getSdataDefine()[index];
        byte[] sdata = getSdata();

        // Four bytes are written without looking at the field size, so this check stops the write
        // from running past the field.
        if(item[1] != T_INT)  {
            throw new IllegalArgumentException("Incorrect bytes length for int.");
        }

        BUtil.int2bytes(v, sdata, item[0]);
    }

    protected void setByte(int index, byte v) {
        int[] item = getSdataDefine()[index];
        byte[] sdata = getSdata();
        sdata[item[0]] = v;
    }

    protected void setBytes(int index, byte[] v) {
        int[] item = getSdataDefine()[index];
        byte[] sdata = getSdata();
        int count = v.length;

        // Longer input is cut to the field length. Shorter input leaves the field's remaining
        // bytes unchanged.
        if (v.length > item[1]) {
            count = item[1];
        }

        System.arraycopy(v, 0, sdata, item[0], count);
    }

    protected void setTime(int index, long v) {
        // The bytes go through setBytes, so they are cut to the field's length.
        byte[] bytes = BUtil.long2u4bytes(v);
        setBytes(index,bytes);
    }

    protected void setTimeHigh(int index, long v) {
        byte[] bytes = BUtil.long2u4bytesHigh(v);
        setBytes(index,bytes);
    }

    abstract int[][] getSdataDefine();
    abstract byte[] getSdata();
}
