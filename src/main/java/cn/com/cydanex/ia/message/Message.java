/*
 * Holds a message's positional parameters in a list on top of the header fields, and converts
 * between that list and nested maps. Each setter puts a value at an index and pads the list with
 * nulls first, so indexes act as parameter keys, and reading past the end gives null. The convert
 * methods turn a map with numeric keys into a Message, nested maps into Messages and lists of maps
 * into Message arrays, and turn them back into sorted maps keyed by the names in keys or by index.
 */
package cn.com.cydanex.ia.message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * 通信消息定义
 */
public final class Message extends MessageHeader {
    /**
     * Position i holds parameter i; null marks a slot that is unset or was removed.
     */
    private List<Object> params = null;
    public Message(){
        params = new ArrayList<Object>(16);
    }
    public Message(List<Object> params) {
        this.params = params;
    }

    public List<Object> get_params() {
        return params;
    }

    public void set_params(List<Object> params) {
        this.params = params;
    }

    /**
     * 对params扩容
     *
     * @param length
     */
    private void grow(int length) {
        if (this.params == null) {
            this.params = new ArrayList<Object>(16);
        }
        // Adds only the missing slots: a list of 2 entries grown to length 5 gets 3 nulls
        // appended, and a list that is already long enough is left unchanged.
        for (int i = length - this.params.size(); i > 0; i--) {
            this.params.add(null);
        }
    }

    //设置各种类型的参数
    public Message setData(int pos, byte i) {
        // Growing to pos + 1 makes set valid at pos; on an empty list, setData(3, x) leaves [null,
        // null, null, x].
        this.grow(pos + 1);
        this.params.set(pos, i);
        return this;
    }

    public Message setData(int pos, short i) {
        this.grow(pos + 1);
        this.params.set(pos, i);
        return this;
    }

    public Message setData(int pos, int i) {
        this.grow(pos + 1);
        this.params.set(pos, i);
        return this;
    }

    public Message setData(int pos, long i) {
        this.grow(pos + 1);
        this.params.set(pos, i);
        return this;
    }

    public Message setData(int pos, float i) {
        this.grow(pos + 1);
        this.params.set(pos, i);
        return this;
    }

    public Message setData(int pos, double i) {
        this.grow(pos + 1);
        this.params.set(pos, i);
        return this;
    }

    public Message setData(int pos, String i) {
        this.grow(pos + 1);
        this.params.set(pos, i);
        return this;
    }

    public Message setData(int pos, byte[] i) {
        this.grow(pos + 1);
        this.params.set(pos, i);
        return this;
    }

    public Message setData(int pos, short[] i) {
        this.grow(pos + 1);
        this.params.set(pos, i);
        return this;
    }

    public Message setData(int pos, int[] i) {
        this.grow(pos + 1);
        this.params.set(pos, i);
        return this;
    }

    public Message setData(int pos, long[] i) {
        this.grow(pos + 1);
        this.params.set(pos, i);
        return this;
    }

    public Message setData(int pos, float[] i) {
        this.grow(pos + 1);
        this.params.set(pos, i);
        return this;
    }

    public Message setData(int pos, double[] i) {
        this.grow(pos + 1);
        this.params.set(pos, i);
        return this;
    }

    public Message setData(int pos, String[] i) {
        this.grow(pos + 1);
        this.params.set(pos, i);
        return this;
    }

    public Message setData(int pos, Message i) {
        this.grow(pos + 1);
        this.params.set(pos, i);
        return this;
    }

    public Message setData(int pos, Message[] i) {
        this.grow(pos + 1);
        this.params.set(pos, i);
        return this;
    }

    public Message setData(int pos, Object data) {
        this.grow(pos + 1);
        this.params.set(pos, data);
        return this;
    }


    public Object getData(int pos) {
        // A negative pos is still passed to the list, which throws IndexOutOfBoundsException.
        if (pos < this.params.size()) {
            return this.params.get(pos);
        } else {
            return null;
        }
    }

    public void removeData(int pos) {
        if (pos < this.params.size()) {
            // Clearing the slot instead of removing it keeps later parameters at their indexes.
            this.params.set(pos, null);
        }
    }

	public Message setData(String pos, Object data) {
		// Integer.valueOf throws NumberFormatException when pos is not a decimal integer.
		return setData(Integer.valueOf(pos), data);
	}
	
	public Object getData(String pos) {
		return getData(Integer.valueOf(pos));
	}
	
	public void removeData(String pos) {
		removeData(Integer.valueOf(pos));
	}

	@SuppressWarnings("all")
	public static Message convert(Map map)
	{
		Message message = new Message();
		Iterator<Entry> iter = map.entrySet().iterator();
		while ( iter.hasNext() )
		{
			Entry note = iter.next();
			// Null values are skipped, so their positions stay null or are never created.
			if ( null == note.getValue() )
				continue;
			if ( note.getValue() instanceof Map )
			{
				 // Each key's text must parse as an integer position; a nested Map becomes a
				 // nested Message.
				 message.setData(Integer.valueOf(note.getKey().toString()), convert((Map)note.getValue()));
			}
			else if ( note.getValue() instanceof List )
			{
				 // The raw List cast selects the List overload, so every element must be a Map,
				 // and the list is stored as a Message array.
				 message.setData(Integer.valueOf(note.getKey().toString()), convert((List)note.getValue()));
			}
			else
			    message.setData(Integer.valueOf(note.getKey().toString()), note.getValue());
		}
		return message;
	}
	@SuppressWarnings("all")
	public static Map convert(Message message, String[] keys)
	{
		Map result = new TreeMap();
		int len = message.params.size();
		for ( int i = 0; i < len; i++)
		{
			Object data = message.getData(i);
			if ( data == null )
				continue;
			Object key;

			// Index i is named keys[i] when keys has that many entries and otherwise stays the
			// Integer i; null slots are skipped before naming, so names still line up with
			// indexes.
			if ( null != keys && i < keys.length )
			{
				 key = keys[i];
			}
			else
			{
				key = i;
			}
			
			if ( data instanceof Message )
			{
				// Nested Messages and Message arrays reuse the same keys array, so their indexes
				// get the same names.
				result.put(key, convert((Message)data, keys));
			}
			else if ( data instanceof Message[] )
			{
					result.put(key, convert((Message[])data, keys));
			}
			else
				result.put(key, data);
		}
		return result;
	}
	@SuppressWarnings("all")
	public static Message[] convert(List<Map> list)
	{
		// List order is kept: element k becomes array slot k.
		List<Message> messages = new ArrayList(list.size());
		for ( Map raw : list )
		{
			messages.add(convert(raw)); 
		}
		return messages.toArray(new Message[0]);
	}
	@SuppressWarnings("all")
	public static List<Map> convert(Message[] messages, String[] keys)
	{
		List<Map> list = new ArrayList<Map>();
		for (Message message : messages )
		{
			list.add(convert(message, keys)); 
		}
		return list;
	}
}
