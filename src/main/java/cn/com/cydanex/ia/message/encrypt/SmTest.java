/*
 * Generates time-based one-time passcodes and seals private data under a PIN, using HMAC-SM3 and
 * SM4 through the package's Sm3, Sm4 and Mem helpers. Init must run first: it fills the master key
 * g_SK and sets the window length, digit count and error limit, and every passcode method reads
 * that shared static state. Each generator turns a time window, plus a use counter or a challenge,
 * into an HMAC input and truncates the MAC to g_PRNLen decimal digits. EnPrivate, DePrivate and
 * ChangePIN derive an SM4 key from a PIN and salt and append a checksum; main runs each path once.
 */
package cn.com.cydanex.ia.message.encrypt;

public class SmTest
{
    final static int SM3_DIGESTSIZE                  =32;
    /**
     * Indexed by digit count, so retlen must be 0..8; a larger g_PRNLen would throw
     * ArrayIndexOutOfBoundsException.
     */
    static final int[] digits_power = {1,10,100,1000,10000,100000,1000000,10000000,100000000};
    static byte g_initCode[]=new byte[]{0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,0x39,0x30};
    static byte g_sCode[]=new byte[]{0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,0x39,0x30,0x31,0x32,0x33,0x34,0x35,0x36};
    static byte g_aCode[]=new byte[]{0x30,0x30,0x39,0x39,0x32,0x33,0x34,0x35,0x36,0x37,0x38,0x31,0x32,0x33,0x34,0x35};
    /**
     * Master key, written only by Init and read as the HMAC key by all three generators.
     */
    static byte g_SK[]=new byte[SM3_DIGESTSIZE];
    /**
     * g_Birth is subtracted from passtime before dividing by g_Step, so both define the time
     * windows.
     */
    static int  g_Birth=0, g_Step=30, g_PRNLen=6, g_MAXERROR=9;
    /**
     * Use counter for GenRTPasscode; GenPasscode resets it to 0.
     */
    static byte g_Lc=0;
    static byte g_SALT[]=new byte[]{0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19};

    /**
     * Prints one byte as two lowercase hex digits; the sign is masked off, so 0x0A prints "0a".
     */
    static void display(byte b)
    {
        int d=b&0xFF;
        if(d<0x10){
            System.out.print("0"+Integer.toHexString(d)+" ");
        }else{
            System.out.print(""+Integer.toHexString(d)+" ");
        }
    }
    /**
     * Breaks the dump after every 16th byte.
     */
    static void display(byte[] smsg, int len)
    {
        int i;
        for(i=0;i<len;i++){
            display(smsg[i]);
            if(i%16==15)System.out.println();
        }
        System.out.println();
    }

    /**
     * One PBKDF2-style block: HMAC of salt plus a 4-byte big-endian block index, then each further
     * HMAC of the previous MAC is XORed into output. Only the low index byte is set, so indexes
     * above 255 wrap, and buf limits saltlen to 124.
     */
    static void derive_u_sm3(byte[] pwd, int pwdlen, byte[] Salt, int saltlen, int iterator, byte[] output, int blocknum)
    {
        byte[] T=new byte[SM3_DIGESTSIZE];
        byte[] U=new byte[SM3_DIGESTSIZE];
        byte[] buf=new byte[128];
        byte[] intv=new byte[4];
        int i,j;

        Mem.memset(intv, 0, 4);
        intv[3]=(byte)blocknum;

        Mem.memcpy(buf, Salt, saltlen);
        Mem.memcpy(buf, saltlen, intv, 0, 4);
        Sm3.hmac_sm3(pwd, pwdlen, buf, saltlen+4, T);
        Mem.memcpy(output, T, SM3_DIGESTSIZE);

        for(j=1;j<iterator;j++){
            Sm3.hmac_sm3(pwd, pwdlen, T, SM3_DIGESTSIZE, U);
            for(i=0;i<SM3_DIGESTSIZE;i++){
                output[i]^=U[i];
                T[i]=U[i];
            }
        }
    }

    /**
     * Emits ceil(outlen/32) blocks numbered from 1 and copies only lastlen bytes of the final one.
     * Example: outlen 16 gives blocknum 1, lastlen 16, so the loop is skipped; outlen 40 gives
     * blocknum 2, lastlen 8.
     */
    static void derive_key_sm3(byte[] pwd, int pwdlen, byte[] Salt, int saltlen, int iterator, byte[] output, int outlen)
    {
        byte[] T=new byte[SM3_DIGESTSIZE];
        int blocknum=(outlen%SM3_DIGESTSIZE!=0)?(outlen/SM3_DIGESTSIZE+1):(outlen/SM3_DIGESTSIZE);
        int lastlen=outlen-(blocknum-1)*SM3_DIGESTSIZE;
        int i;
        for(i=1;i<blocknum;i++){
            derive_u_sm3(pwd, pwdlen, Salt, saltlen, iterator, T, i);
            Mem.memcpy(output, (i-1)*SM3_DIGESTSIZE, T, 0, SM3_DIGESTSIZE);
        }
        derive_u_sm3(pwd, pwdlen, Salt, saltlen, iterator, T, i);
        Mem.memcpy(output, (i-1)*SM3_DIGESTSIZE, T, 0, lastlen);
    }

    /**
     * Writes counter as 8 big-endian bytes, takes its HMAC with masterkey, and truncates it
     * dynamically.
     */
    static int gethotpvalue_sm3(byte[] masterkey, int keylen, long counter, int retlen)
    {
        byte[] text=new byte[8];
        byte[] hash=new byte[SM3_DIGESTSIZE];
        byte offset;
        int bcode;
        int       i;

        // Big-Endian Long
        for(i=text.length-1;i>=0;i--){
            text[i]=(byte)(0xFF&counter);
            counter >>>= 8;
        }
        Sm3.hmac_sm3(masterkey, keylen, text, text.length, hash);
        // Masking with 0x1b limits offset to 0..27, so hash[offset+3] stays inside the 32-byte
        // MAC.
        offset = (byte)(hash[SM3_DIGESTSIZE-1] & 0x1b ) ;

        // Clearing the top bit keeps bcode non-negative, so the modulo below gives 0 to
        // 10^retlen-1.
        bcode = ((hash[0+offset] & 0x7f) << 24
                | (hash[1+offset] & 0xff) << 16
                | (hash[2+offset] & 0xff) << 8
                | (hash[3+offset] & 0xff)) ;


        return bcode%digits_power[retlen];

    }

    /**
     * Same truncation as gethotpvalue_sm3, but the counter bytes come from Sm4.long2byte.
     */
    static int gethotpvalue_sm3_ex(byte[] masterkey, int keylen, long counter, int retlen)
    {
        byte[] text=new byte[8];
        byte[] hash=new byte[SM3_DIGESTSIZE];
        byte offset;
        int bcode;

        Sm4.long2byte(text, 0, counter);

        Sm3.hmac_sm3(masterkey, keylen, text, text.length, hash);
        offset = (byte)(hash[SM3_DIGESTSIZE-1] & 0x1b) ;

        bcode = ((hash[0+offset] & 0x7f) << 24
                | (hash[1+offset] & 0xff) << 16
                | (hash[2+offset] & 0xff) << 8
                | (hash[3+offset] & 0xff)) ;


        return bcode%digits_power[retlen];

    }

    /**
     * Takes the HMAC of the first inlen bytes of instr, which must be at most 64 to fit text.
     */
    static int gethotpvalue_sm3_ex2(byte[] masterkey, int keylen, byte[] instr, int inlen, int retlen)
    {
        byte[] text=new byte[64];
        byte[] hash=new byte[SM3_DIGESTSIZE];
        byte offset;
        int bcode;

        Mem.memset(text, 0, text.length);
        Mem.memcpy(text, instr, inlen);
        Sm3.hmac_sm3(masterkey, keylen, text, inlen, hash);
        offset = (byte)(hash[SM3_DIGESTSIZE-1] & 0x1b) ;

        bcode = (((hash[0+offset] & 0x7f) << 24)
                | ((hash[1+offset] & 0xff) << 16)
                | ((hash[2+offset] & 0xff) << 8)
                | (hash[3+offset] & 0xff)) ;


        return bcode%digits_power[retlen];

    }

    /**
     * Only the first 10 bytes of initCode form the HMAC key. Bytes of aCode choose the settings:
     * '0', '1' or '2' in the first give a step of 60, 45 or 30, other values keep the current
     * step; '0' or '1' in the second give 6 or 8 digits; the third digit becomes g_MAXERROR.
     */
    static int Init(byte[] initCode, byte[] sCode, byte[] aCode)
    {
        // 16 bytes of sCode and 16 bytes of aCode, keyed with 10 bytes of initCode,
        // derive the 32-byte master key
        byte[] hmacData=new byte[32];
        Mem.memcpy(hmacData, sCode, 16);
        Mem.memcpy(hmacData, 16, aCode, 0, 16);

        Sm3.hmac_sm3(initCode, 10, hmacData, hmacData.length, g_SK);
        if(aCode[0]=='0') {
            g_Step=60;
        }
        else if(aCode[0]=='1') {
            g_Step=45;
        }
        else if(aCode[0]=='2') {
            g_Step=30;
        }
        if(aCode[1]=='0') {
            g_PRNLen=6;
        }
        else if(aCode[1]=='1') {
            g_PRNLen=8;
        }
        g_MAXERROR=aCode[2]-'0';

        return 0;
    }

    /**
     * Counter is the window index, truncated by integer division: with g_Birth 0 and g_Step 30,
     * passtime 12345 gives 411 and 12375 gives 412, so any time within one window yields the same
     * code.
     */
    static int GenPasscode(int passtime)
    {
        int passcode;

        passcode = gethotpvalue_sm3(g_SK, g_SK.length, (passtime-g_Birth)/g_Step, g_PRNLen);
        g_Lc=0;

        return passcode;
    }

    /**
     * Mixes the window index with a 16-byte block whose last byte is g_Lc, so each call within one
     * window gives a new code.
     */
    static int GenRTPasscode(int passtime)
    {
        int passcode;

        // After ten calls without a GenPasscode reset, g_Lc reaches 10 and further calls return
        // -1.
        if(g_Lc>9){
            return -1;
        }
        int plen=16;
        byte[]lcv=new byte[plen];
        Mem.memset(lcv, 0, plen);
        lcv[lcv.length-1]=g_Lc;

        byte[] vdata=new byte[4];
        passcode=(passtime-g_Birth)/g_Step;

        vdata[0]=(byte) ((passcode>>>24)&0xFF);
        vdata[1]=(byte) ((passcode>>>16)&0xFF);
        vdata[2]=(byte) ((passcode>>>8)&0xFF);
        vdata[3]=(byte) (passcode&0xFF);

        byte[] sum=new byte[32];
        Sm3.csum_ex(vdata, vdata.length, lcv, plen, sum);
        long recode=Sm4.byte2long(sum, 0);
        // Appends the use count as the last digit: truncated value 123456 with g_Lc 3 returns
        // 1234563. At 8 digits the result is at most 999999999, which still fits in an int.
        return gethotpvalue_sm3_ex(g_SK, g_SK.length, recode, g_PRNLen)*10+(g_Lc++);
    }

    //Challenge - Response
    static int GenCHPasscode(int passtime, byte[] challenge, int challen)
    {
        int  dgtvalue, vvalue;
        byte[] data=new byte[20];

        Mem.memset(data, 0, data.length);
        Mem.memcpy(data, challenge, challen);
        vvalue=(passtime-g_Birth)/g_Step;
        data[16]=(byte) (((vvalue>>>24)%256));
        data[17]=(byte) (((vvalue>>>16)%256));
        data[18]=(byte) ((vvalue>>>8)%256);
        data[19]=(byte) (vvalue%256);
        dgtvalue=gethotpvalue_sm3_ex2(g_SK, g_SK.length, data, data.length, g_PRNLen);

        return dgtvalue;
    }

    /**
     * Output layout is ciphertext, 20 salt bytes, then a 32-byte Sm3.csum over both. Data is
     * zero-padded to a multiple of 16: vlen 35 pads to 48 and returns 48+20+32 = 100, so wrapdata
     * must hold that many bytes.
     */
    static int EnPrivate(byte[] private_data, int vlen, byte[] wrapdata, byte[] pin, byte[] salt)
    {
        byte[] pw=new byte[16];     //加密密钥
        derive_key_sm3(pin, pin.length, salt, 20, 50, pw, pw.length);

        int encryptDataLen=vlen%16!=0?(vlen/16+1)*16:vlen;  //加密数据长度
        byte[] encryptData=new byte[encryptDataLen];
        Mem.memset(encryptData, 0, encryptDataLen);
        Mem.memcpy(encryptData, private_data, vlen);
        System.out.print("加密密钥:\n");
        display(pw, pw.length);
        new Sm4(Mem.ba2ia(pw, pw.length, false), 1).Encrypt(encryptData, wrapdata);

        Mem.memcpy(wrapdata, encryptDataLen, salt, 0, 20);
        byte[] sum=new byte[SM3_DIGESTSIZE];
        Sm3.csum(wrapdata, encryptDataLen+20, sum);
        Mem.memcpy(wrapdata, encryptDataLen+20, sum, 0, sum.length);

        return encryptDataLen+20+sum.length;
    }

    /**
     * Checksum is recomputed from wrapdata alone, so -1 signals a checksum mismatch and does not
     * depend on the pin.
     */
    static int DePrivate(byte[] wrapdata, int wrapdatalen, byte[] private_data, byte[] pin)
    {
        byte[] sum=new byte[SM3_DIGESTSIZE];
        Sm3.csum(wrapdata, wrapdatalen-sum.length, sum);
        if(Mem.memcmp(sum, 0, wrapdata, wrapdatalen-sum.length, sum.length)!=0){
            return -1;
        }

        byte[] pw=new byte[16];     //加密密钥
        byte[] salt=Mem.sub_array(wrapdata, wrapdatalen-sum.length-20, wrapdata.length-(wrapdatalen-sum.length-20));
        derive_key_sm3(pin, pin.length, salt, 20, 50, pw, pw.length);

        // vlen is the padded ciphertext length, 48 for the 100-byte example, not the original data
        // length.
        int vlen=wrapdatalen-sum.length-20;
        byte[] encryptData=Mem.sub_array(wrapdata, 0, vlen);

        //解密数据
        System.out.print("解密密钥:\n");
        display(pw, pw.length);
        new Sm4(Mem.ba2ia(pw, pw.length, false), 1).Decrypt(encryptData, private_data);

        return vlen;
    }

    /**
     * Re-encrypts the padded plaintext under new_pin with the salt read from just after the
     * ciphertext, so the salt is unchanged and no extra padding is added. Returns the new length
     * or -1.
     */
    static int ChangePIN(byte[] old_pin, byte[] new_pin, byte[] wrapdata, int wrapdatalen, byte[] new_wrapdata)
    {
        byte[] private_data=new byte[wrapdatalen];
        int vlen=DePrivate(wrapdata, wrapdatalen, private_data, old_pin);
        if(vlen<0){
            return -1;  // invalid password;
        }

        return EnPrivate(private_data, vlen, new_wrapdata, new_pin, Mem.sub_array(wrapdata, vlen, wrapdata.length-vlen));
    }

    public static void main(String[] args)
    {
        byte[] pin=new byte[]{'1','2' ,'3','4','5','6'};
        Init(g_initCode, g_sCode, g_aCode);

        // Private data is the 32-byte key plus 3 bytes of aCode, 35 bytes in all.
        byte private_key[]=new byte[1024];
        Mem.memcpy(private_key, g_SK, g_SK.length);
        Mem.memcpy(private_key, g_SK.length, g_aCode, 0, 3);
        int ivlen=g_SK.length+3;
        System.out.printf("私有数据:\n");
        display(private_key, ivlen);
        int passtime=12345;
        int passcode=GenPasscode(passtime);
        System.out.print("passcode:"+passcode+" , pass-time:"+passtime+"\n");
        // Advancing one step moves to the next window, so the second passcode uses counter+1.
        passtime+=g_Step;
        passcode=GenPasscode(passtime);
        System.out.print("passcode:"+passcode+" , pass-time:"+passtime+"\n");

        // Ten calls use g_Lc values 0 through 9, exactly the range before -1 is returned.
        for(int i=0;i<10;i++){
            passtime++;
            passcode=GenRTPasscode(passtime);
            System.out.print("realtime passcode:"+passcode+" , pass-time:"+passtime+", LC:"+(int)(g_Lc)+"\n");
        }
        byte challenge[]=new byte[]{'1','2' ,'3','4','5','6',0x37,0x38};
        passcode=GenCHPasscode(passtime, challenge, challenge.length);
        System.out.print("challenge passcode:"+passcode+" , pass-time:"+passtime+", challenge:"+new String(challenge)+"\n");

        byte exdata[]=new byte[128];
        System.out.printf("明文数据:\n");
        display(private_key, ivlen);
        int vlen=EnPrivate(private_key, ivlen, exdata, pin, g_SALT);
        System.out.printf("密文数据("+vlen+"):\n");
        display(exdata,vlen);

        byte de_div[]=new byte[128];
        // The result is 48, the padded length, while ivlen is 35.
        int retvalue=DePrivate(exdata, vlen, de_div, pin);
        if(retvalue<0)  {
            System.out.printf("解密失败\n");
        }
        System.out.printf("解密数据("+retvalue+"("+ivlen+")字节):\n");
        display(de_div,retvalue);

        //Test change pin
        byte new_pin[]=new byte[]{'1','1','1','1' ,'1','1'};
        byte new_wrapdata[]=new byte[128];
        // Decrypting with new_pin checks that the new wrapping works.
        int new_wrapdatalen=ChangePIN(pin, new_pin, exdata, vlen, new_wrapdata);
        System.out.printf("新PIN，密文数据(%d):\n", new_wrapdatalen);
        display(new_wrapdata,new_wrapdatalen);
        retvalue=DePrivate(new_wrapdata, new_wrapdatalen, de_div, new_pin);
        if(retvalue<0) {
            System.out.printf("解密失败\n");
        }
        System.out.printf("新PIN，解密数据(%d("+ivlen+")字节):\n", retvalue);
        display(de_div,retvalue);
    }
}
