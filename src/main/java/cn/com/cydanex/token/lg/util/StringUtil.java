/*
 * Pads strings and numbers to a fixed width and turns strings into bytes. The four-argument format
 * pads on the left or right with a caller-chosen fill, depending on whether the flag equals PREFIX
 * or POSTFIX. The pattern overloads pass a printf-like pattern to parse, which returns fill,
 * suffix and width. They then left-pad the value and append the suffix. toByteASCII delegates to
 * toByte, which returns null instead of throwing.
 */
package cn.com.cydanex.token.lg.util;

import java.io.UnsupportedEncodingException;

public class StringUtil {  
    public static String POSTFIX = "-";  
  
    public static String PREFIX = "+";  
  
    /** 
     *  
     * @param flag --String #PREFIX 左边填充, POSTFIX 右边填充; 
     * @param fill --String #填充内容; 
     * @param width --int #长度 
     * @param value --String #字符值 
     * @return 固定长度的字符串 
     */  
    public static String format(String flag, String fill, int width, String value) {  
  
        int valueLength = value.length();  
  
        // Values at or past width come back unchanged, never truncated.
        if (valueLength >= width) {  
            return value;  
        }  
  
        StringBuffer result = new StringBuffer(width);  
  
        if ((PREFIX).equals(flag)) {  
            // The loop counts fill repetitions, not characters: fill "ab", width 5 and value "x"
            // give "ababababx".
            for (int i = 0; i < width - valueLength; i++) {  
                result.append(fill);  
            }  
  
            result.append(value);  
  
            return result.toString();  
        }  
  
        // Any other flag falls through and returns value unpadded.
        if (POSTFIX.equals(flag)) {  
            for (int i = 0; i < width - valueLength; i++) {  
                value += fill;  
            }  
        }  
  
        return value;  
  
    }  
  
    /** 
     * @param pattern 
     *            <p> 
     *            <li>if pattern = "%02d" ","若参数长度不够要求的长度，将在左边自动填充0 </li> 
     *            <li>if pattern = "%2d" ","若参数长度不够要求的长度，将在左边自动填充空格 </li> 
     *            <li>"d" 之后的内容追加在结果末尾 </li> 
     *            </p> 
     * @param objectValue 
     * @return new String 
     */  
    public static String format(String pattern, Object objectValue) {  
        // parse gives {fill, suffix, width}; for "%08d" and "123456" that is {"0", "", "8"}, so
        // two zeros are prepended, giving "00123456".
        String[] format = parse(pattern);  
        // A pattern without '%' yields a one-element array, so this index throws
        // ArrayIndexOutOfBoundsException; a '%' without 'd' leaves width null and parseInt throws.
        int rr = Integer.parseInt(format[2]);  
        int length = objectValue.toString().length();  
  
        if (length >= rr) {  
            return objectValue.toString() + format[1];  
        }  
        StringBuffer result = new StringBuffer(rr);  
  
        for (int i = 0; i < rr - length; i++) {  
            result.append(format[0]);  
        }  
        result.append(objectValue).append(format[1]);  
        return result.toString();  
    }  
  
    /** 
     * @param pattern 
     *            <p> 
     *            <li>if pattern = "%02d" ","若参数长度不够要求的长度，将在左边自动填充0 </li> 
     *            <li>if pattern = "%2d" ","若参数长度不够要求的长度，将在左边自动填充空格 </li> 
     *            <li>"d" 之后的内容追加在结果末尾 </li> 
     *            </p> 
     * @param value 
     *            int 
     * @return new String 
     */  
    public static String format(String pattern, int value) {  
        String[] format = parse(pattern);  
        int rr = Integer.parseInt(format[2]);  
        String s = String.valueOf(value);  
        int length = s.length();  
        if (format != null && length < rr) {  
            StringBuffer result = new StringBuffer(rr);  
            for (int i = 0; i < rr - length; i++) {  
                result.append(format[0]);  
            }  
            result.append(value).append(format[1]);  
            return result.toString();  
        } else {  
            // Reached when the number's text, minus sign included, already fills the width.
            return value + format[1];  
        }  
  
    }  
  
    public static String[] parse(String pattern) {  
        String[] format = new String[3];  
  
        // An empty pattern yields null rather than an array.
        if (pattern.length() <= 0) {  
            return null;  
        }  
  
        int index1 = pattern.indexOf("%");  
        if (index1 != -1) {  
            if (index1 == 0) {  
                // The first 'd' ends the width and everything after it becomes the suffix: "%02dX"
                // gives fill "0", width "2", suffix "X".
                int index2 = pattern.indexOf("d");  
                if (index2 != -1) {  
                    // A digit other than 0 after '%' is itself part of the width, so "%5d" pads
                    // with spaces to 5.
                    if (pattern.charAt(1) != '0') {  
                        format[0] = " "; // 不自动填0  
                        format[2] = pattern.substring(1, index2);  
                    } else {  
                        format[0] = "0"; // 自动填0  
                        format[2] = pattern.substring(2, index2);  
                    }  
                    format[1] = pattern.substring(index2 + 1);  
                }  
            } else {  
                throw new IllegalArgumentException(" Conversion = '%'");  
            }  
        } else {  
            // Without '%' the whole pattern comes back as the only element.
            format = new String[1];  
            format[0] = pattern;  
        }  
        return format;  
    }  
    /**
     * Convert to byte array for ASCII type.
     *   
     * @return                The ASCII byte array, or null when the string is null.
     */    
    public static byte[] toByteASCII(String s)
    {              
        if(s==null){  
            return null;  
        }
        return toByte(s,"ASCII");
    }
    /**
     * 转成byte
     * @param s
     * @param charSet
     * @return
     */
    public static byte[] toByte(String s,String charSet){
    	if(s==null){  
            return null;  
        }  
          
        try {  
              
            // An unknown charset name throws UnsupportedEncodingException, which is printed and
            // becomes a null return.
            return s.getBytes(charSet);  
        } catch (UnsupportedEncodingException e) {  
              
            e.printStackTrace();  
        }  
        return null;  
    }
    
    /**
     * Runs ten rounds of 10,000 formats and prints each round's elapsed milliseconds. The String
     * argument selects the Object overload.
     */
    public static void main(String[] args) {  
        for (int j = 0; j < 10; j++) {  
            long curTime = System.currentTimeMillis();  
            for (int i = 0; i < 10000; i++) {  
                StringUtil.format("%08d", "123456");  
            }  
            curTime = System.currentTimeMillis() - curTime;  
            System.out.println(curTime);  
        }  
    }
    
    
}
