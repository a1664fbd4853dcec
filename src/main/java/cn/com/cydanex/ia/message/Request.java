/*
 * Read-only view of a received Message: the getters pass through to its header fields and
 * positional parameters, and getParameterNames iterates over the live parameter list.
 */
package cn.com.cydanex.ia.message;

import java.util.Iterator;

public class Request {
	private Message message;
	
	public Request(Message Message){
		message = Message;
	}	
	public Request(){
		message = new Message();
	}
	
	public int getServiceCode() { //服务代码
		return message.getServiceCode();
	}
	
	public int getTransactionCode() { //交易代码
		return message.getTransactionCode();

	}
	
	public int getContentType() { //内容类型
		return message.getContentType();
	}

	public int getContentLength() {
		return message.getContentLength();
	}

	public Object getParameter(int Key) {
		// Past the last parameter this returns null rather than throwing.
		return message.getData(Key);
	}

	public int getSequence() {
		return message.getSequence();
	}
	
	public Iterator<Integer> getParameterNames(boolean contain_null){
		return new ListIndexIterator(message.get_params(), contain_null);
	}
}
