/*
 * Wraps the Message sent back as a reply and lets handlers set its return code, content type,
 * sequence and parameters. getMessage hands out that same Message, so every change made through
 * the setters shows up in it.
 */
package cn.com.cydanex.ia.message;

import java.util.Iterator;

public class Response{
	private Message message;

	public Response(){
		message = new Message();
	}

	public Response(Message message){
		this.message = message;
	}
	
	public int getReturnCode() {
		return message.getReturnCode();
	}
	
	public void setContentType(int contentType){
		message.setContentType(contentType);
	}
	
	public int getContentType(){
		return message.getContentType();
	}
	
	public void setReturnCode(int returnCode) {
		message.setReturnCode(returnCode);
	}
	
    public Object getData(int Key) {
        return message.getData(Key);
    }
    
    public void removeData(int Key) {
    	// Clears the slot to null so later parameters keep their indexes; getParameterNames(false)
    	// then skips the cleared slot.
    	message.removeData(Key);
    }
    
    public Message getMessage(){
    	return message;
    }
    
    public int getSequence() {
        return message.getSequence();
    }
    
    public void  setSequence(int seq) { 
    	this.message.setSequence(seq);
    }
   	
	public void setData(int Key, Object value) {
		message.setData(Key, value);
	}
	
	public Iterator<Integer> getParameterNames(boolean contain_null){
		return new ListIndexIterator(message.get_params(), contain_null );
	}
}
