/*
 * Static input checks that throw LgTokenException, with the item name in the message, when an int,
 * string or byte array falls outside its allowed values or lengths. Two helpers parse an int and
 * tidy a string.
 */
package cn.com.cydanex.token.lg.util;

import java.util.Arrays;

import cn.com.cydanex.token.lg.LgTokenException;

/**
 * 入参检查类
 */
public class CheckParam {

	public static void checkIntRange(String itemName, int value, int min, int max) {
		// Both bounds are inclusive: with min 1 and max 10, values 1 and 10 pass, while 0 and 11
		// throw.
		if(value < min || value > max){
			throw new LgTokenException(itemName+"'value is invalid! Must be between "+min+" and "+max);
		}
	}
	
	public static void checkIntWhich(String itemName, int value, int[] which) {
		boolean flag = false;
		// Scans the whole array without stopping early; an empty array makes every value fail.
		for(int i=0;i<which.length;i++){
			if(which[i]==value) flag = true;
		}
		if(!flag) throw new LgTokenException(itemName+"'value is invalid! Must be in a "+Arrays.toString(which));
	}
	
	public static void checkStringLength(String itemName, String value, int minlength, int maxlength) {
		// A null string always fails. When min equals max, as with 8 and 8, the message names the
		// single length instead of a range.
		if(value == null||value.length()>maxlength||value.length()<minlength){
			if(minlength == maxlength){
				throw new LgTokenException(itemName+"'length is invalid! Must be "+minlength);
			}
			throw new LgTokenException(itemName+"'length is invalid! Must be between "+minlength+" and "+maxlength);
		}
	}
	
	public static int parseInt(String itemName, String value) {
		try {
			// A null or non-numeric value also ends in the catch, so callers only ever see
			// LgTokenException.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new LgTokenException(itemName+" must be a int value");
		}
	}
	
	public static void checkByteLength(String itemName, byte[] value, int minlength, int maxlength) {
		if(value == null||value.length>maxlength||value.length<minlength){
			if(minlength == maxlength){
				throw new LgTokenException(itemName+"'length is invalid! Must be "+minlength);
			}
			throw new LgTokenException(itemName+"'length is invalid! Must be between "+minlength+" and "+maxlength);
		}
	}
	
	public static boolean checkByteLength(String itemName, byte[] value, int length) {
		if(value == null||value.length!=length){
				throw new LgTokenException(itemName+"'length is invalid! Must be "+length);
		}
		return true;
	}
	
	public static String getString(String str){
		// Only null and the empty string map to null; a blank string such as "  " trims to "".
		if(str == null || "".equals(str)) return null;
		return str.trim();
	}
}
