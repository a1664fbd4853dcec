/*
 * Iterates over the index positions of a parameter list and skips null slots unless conNull is
 * set; for [a, null, b] it yields 0, 2, or 0, 1, 2 when conNull is true.
 */
package cn.com.cydanex.ia.message;

import java.util.Iterator;
import java.util.List;

public class ListIndexIterator implements Iterator<Integer>{
    boolean conNull;
    List<Object> message = null;
    int pos = 0;

    ListIndexIterator(List<Object> message,boolean cotian_null){
        conNull = cotian_null;
        this.message = message;
    }
    public boolean hasNext() {
        // 不包含空值时跳过为null的位置
        while (pos  < message.size() && !conNull && null == message.get(pos) )
        	pos++;
        return pos < this.message.size();
    }

    public Integer next() {
        List<Object> message = this.message;
        // 不包含空值时跳过为null的位置
        while (pos  < message.size() && !conNull && null == message.get(pos) )
        	pos++;
        return pos++;
    }

    public void remove() {
        
    }
}
