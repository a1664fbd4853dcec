/*
 * Converts bytes to and from Base64 text that uses the 64-character alphabet below and '='
 * padding. encode packs each 3 input bytes into 4 alphabet characters and pads a tail of 1 or 2
 * bytes. decode first drops bytes that the lookup table marks negative. It then sizes the output
 * from the length and any trailing '=' signs, and unpacks 6 bits per character. The String and
 * ASCII wrappers only convert between text and bytes around these two methods.
 */
package cn.com.cydanex.mobile.core.impl;

import java.io.UnsupportedEncodingException;

class Base64
{
    private static final String base64digits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /**
     * Indexed by the unsigned input byte (0 to 255). decode discards bytes whose entry is
     * negative, uses entries from 0 to 63 as 6-bit values, and stops at an entry of 64 or more.
     */
    private static final byte[] BASE64DECODE = new byte[] {
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, // 0 to 15
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, // 16 to 31
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 62, -1, -1, -1, 63, // 32 to 47
        52, 53, 54, 55, 56, 57, 58, 59, 60, 61, -1, -1, -1, 64, -1, -1, // 48 to 63
        -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, // 64 to 79
        15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, -1, -1, -1, -1, -1, // 80 to 95
        -1, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, // 96 to 111
        41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, -1, -1, -1, -1, -1,// 112 to 127
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, // 128 
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, // 144 
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, // 160 
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, // 176 
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, // 192 
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, // 208 
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, // 224 
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1  // 240 
    };

    public static byte[] encode( byte[] source ) throws RuntimeException
        {
        int numBlocks;
        int sourceLength = source.length;

        // Rounds up to whole 3-byte blocks of 4 characters each: 5 input bytes give 2 blocks and 8
        // output bytes, and an empty array gives an empty result.
        numBlocks = (sourceLength + 2) / 3;
        byte[] retPtr = new byte[numBlocks * 4];
        int sourcePtr = 0;
        int targetPtr = 0;
        int state;

        int source0;
        int source1 = 0;
        int source2;

        while( sourceLength >= 3 )
            {
            // getUC widens each byte to 0..255, so right shifts bring in no sign bits from
            // negative bytes.
            source0 = getUC( source[sourcePtr + 0] );
            source1 = getUC( source[sourcePtr + 1] );
            source2 = getUC( source[sourcePtr + 2] );
            retPtr[targetPtr++] = (byte) (base64digits.charAt( source0 >> 2 ));
            retPtr[targetPtr++] = (byte) (base64digits.charAt( (source0 << 4 & 0x30) | (source1 >> 4) ));
            retPtr[targetPtr++] = (byte) (base64digits.charAt( (source1 << 2 & 0x3C) | (source2 >> 6) ));
            retPtr[targetPtr++] = (byte) (base64digits.charAt( source2 & 0x3F ));
            sourcePtr += 3;
            sourceLength -= 3;
            }

        // A 1-byte tail gives two characters plus "==", and a 2-byte tail gives three characters
        // plus "=", so the last reserved 4-character block is always filled.
        if( sourceLength > 0 )
            {
            source0 = getUC( source[sourcePtr + 0] );
            retPtr[targetPtr++] = (byte) (base64digits.charAt( source0 >> 2 ));
            state = (source0 << 4 & 0x30);
            if( sourceLength > 1 )
                {
                source1 = getUC( source[sourcePtr + 1] );
                state |= (source1 >> 4);
                }

            retPtr[targetPtr++] = (byte) base64digits.charAt( state );

            retPtr[targetPtr++] = (byte) (sourceLength < 2 ? (byte)'=' : base64digits.charAt( source1 << 2 & 0x3C ));

            retPtr[targetPtr++] = '=';
            }

        return retPtr;
        }

    public static byte[] decode( byte[] base64decode ) throws RuntimeException
        {
        // 跳过不在字母表中的字符(如换行、空格)
        java.io.ByteArrayOutputStream valid = new java.io.ByteArrayOutputStream( base64decode.length );
        for( byte ch : base64decode )
            {
            // Masking with 0xFF maps negative bytes to indexes 128 to 255 instead of a negative
            // index.
            if( BASE64DECODE[ch & 0xFF] >= 0 )
                {
                valid.write( ch );
                }
            }
        base64decode = valid.toByteArray();
        int sourceLength = base64decode.length;
        // Every 4 characters give 3 bytes: 8 characters ending in "==" give 6 - 2 = 4 bytes, and 8
        // ending in one "=" give 5.
        int targetLength = sourceLength * 3 / 4;
        // Inputs shorter than 4 characters lose at most one byte for a trailing '='.
        if( sourceLength >= 4 )
            {
            if( (base64decode[sourceLength - 2] == base64decode[sourceLength - 1]) && base64decode[sourceLength - 1] == '=' )
                {
                targetLength -= 2;
                }
            else if( base64decode[sourceLength - 1] == '=' )
                {
                targetLength--;
                }
            }
        else if( sourceLength > 0 && base64decode[sourceLength - 1] == '=' )
            {
            targetLength--;
            }
        byte[] result = new byte[targetLength];

        int nextByte, base64idx;
        int targetPtr = 0;

        base64idx = 0;
        for( byte ch : base64decode )
            {
            // The filter kept only bytes with a non-negative entry, and entries 128 to 255 are all
            // -1, so ch is non-negative here and needs no mask.
            nextByte = BASE64DECODE[ch];
            // Everything from the first character with an entry of 64 or more onward is ignored.
            if( nextByte >= 64 )
                {
                break;
                }

            // every 4 input characters (6 bits each) fill 3 output bytes
            int o = base64idx % 4;
            switch( o )
                {
                case 0:
                    // Case 0 supplies the top 6 bits of a byte, cases 1 and 2 finish that byte and
                    // start the next with their low bits, and case 3 adds the last 6 bits. For
                    // example, an entry of 1 in case 1 adds 0 (1 >> 4) and starts the next byte as
                    // 16 (1 << 4).
                    result[targetPtr] = (byte) (nextByte << 2);
                    break;
                case 1:
                    result[targetPtr] |= nextByte >> 4;
                    // The bound check stops a padded final group from starting a byte past the end
                    // of result.
                    if( ++targetPtr < targetLength )
                        {
                        result[targetPtr] = (byte) (nextByte << 4);
                        }
                    break;
                case 2:
                    result[targetPtr] |= nextByte >> 2;
                    if( ++targetPtr < targetLength )
                        {
                        result[targetPtr] = (byte) (nextByte << 6);
                        }
                    break;
                case 3:
                    result[targetPtr] = (byte) (result[targetPtr] | nextByte);
                    targetPtr++;
                    break;
                }

            base64idx++;
            }

        return result;
        }

    public static byte[] decode( String input ) throws RuntimeException
        {
        byte[] base64decode;
        try {
            // getBytes replaces characters it cannot map instead of throwing; the catch only
            // covers a missing charset.
            base64decode = input.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("ASCII is not supported!", e);
        }
        return decode( base64decode );
        }

    public static String encode1( byte[] data ) throws RuntimeException
        {
        byte[] bs = encode( data );
        try {
            return new String( bs, "ASCII" );
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("ASCII is not supported!", e);
        }
        }

    public static int getUC( byte b )
        {
        int ret = b;
        // For example, -1 becomes 255 and 127 stays 127.
        return ret < 0 ? ret + 256 : ret;
        }
}
