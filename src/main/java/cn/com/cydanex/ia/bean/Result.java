/*
 * Wraps an optional Response so callers can read its return code and parameter slots without null
 * checks; a null Response gives code -1, no attribute names and null for every attribute.
 */
package cn.com.cydanex.ia.bean;

import cn.com.cydanex.ia.message.Response;

import java.util.Iterator;

/**
 * 调api返回的结果集
 */
public class Result {
    private int retCode = -1;
    private Response response;

    public Result(Response response) {
        //response为null时，retCode默认是-1
        if (response != null) {
            this.response = response;
            this.retCode = response.getReturnCode();
        }
    }

    public int getRetCode() {
        return retCode;
    }

    public Iterator<Integer> getAttributeNames() {
        // Passing false makes the iterator skip null parameter slots.
        return response == null ? java.util.Collections.<Integer>emptyIterator() : response.getParameterNames(false);
    }

    public Object getAttribute(Integer key) {
        return response == null ? null : response.getData(key);
    }
}
