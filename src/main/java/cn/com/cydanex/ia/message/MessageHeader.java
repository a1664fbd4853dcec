/*
 * Holds the fixed 16-byte header of a message and converts it to and from bytes. head_decode reads
 * each field at its offset in head_pos, and head_encode saves the fields in the same order. The
 * getters mask the narrow fields back to unsigned ints.
 */
package cn.com.cydanex.ia.message;

import cn.com.cydanex.ia.message.impl.BinStream;

public class MessageHeader{
    /**
     * Field start offsets: length at 0, sequence at 4, content type at 8, service code at 9,
     * transaction code at 10 and return code at 12; the last entry, 16, is the header length.
     */
    private static final int[] head_pos = {0,4,8,9,10,12,16};
    public static final int HEAD_LEN = head_pos[head_pos.length-1];
	private int PackageLength;//上负载包括HEAD_LEN，读写时不用管
    private int Sequence;//请求标号
    
    private byte contentType;//内容类型
    private byte serviceCode; //服务代码
    private short transactionCode; //交易代码
    private int returnCode; //当应答消息的返回码
    public int getSequence() {
        return this.Sequence;
    }
    
    /**
     * 对头部的解码
     * @param head //16字节头
     * 
     * 
     */
    public final void head_decode(byte[] head){
    	BinStream bs = new BinStream(head);
        PackageLength = bs.load_int(head_pos[0]);
        Sequence = bs.load_int(head_pos[1]);
        contentType = bs.load_byte(head_pos[2]);
        serviceCode = bs.load_byte(head_pos[3]);
        transactionCode = bs.load_short(head_pos[4]);
        returnCode = bs.load_int(head_pos[5]);
    }
    /**
     * 对头部的编码
     * @return byte[16]
     *    每个域填充的数据填充到头部的结果码
     * 
     */
    public final byte[] head_encode()
    {
        return new BinStream()
                .save(PackageLength)
                .save(Sequence)
                .save(contentType)
                .save(serviceCode)
                .save(transactionCode)
                .save(returnCode)
                .to_bytes();
    }

    public final void setSequence(int sequence) {
        this.Sequence = sequence;
    }

	
	public final void setContentType(int contentType) {
		this.contentType = (byte)(contentType & 0xff);
	}
    
    public final void setServiceCode(int serviceCode) {
        this.serviceCode = (byte)(serviceCode & 0xff);
    }

    public final int getContentLength() {
        // PackageLength includes the header, so a length of 116 means 100 bytes of content;
        // setContentLength adds the 16 back.
        return PackageLength - HEAD_LEN;
    }
    
    public final int getAllLength() {
        return PackageLength;
    }
    public final void setContentLength(int contentLength) {
        PackageLength = contentLength + HEAD_LEN;
    }

    public final int getReturnCode() {
        return returnCode;
    }

    public final void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public final int getServiceCode() {
        // Masking reads the stored byte as unsigned: a byte set from 200 reads back as 200, not
        // -56.
        return 0xff & this.serviceCode;
    }

    public final int getContentType() {
        return 0xff & contentType;
    }

    public final int getTransactionCode() {
        return 0xffff & this.transactionCode;
    }

    public final void setTransactionCode(int transactionCode) {
        this.transactionCode = (short) (transactionCode & 0xffff);
    }
}
