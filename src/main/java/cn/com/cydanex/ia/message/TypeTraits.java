/*
 * Maps each kind of value a message item can hold to a numeric type id: scalars get 1 to 8 and
 * their arrays 17 to 24, so every array id is its element id plus 16. sizeof gives the byte length
 * of a primitive array from its element width. Java picks the overload at compile time from the
 * argument's static type.
 */
package cn.com.cydanex.ia.message;

/**
 * 消息项的类型编号与数组字节数
 */
public final class TypeTraits {
	public static int type_id(byte v) { return 1; }
	public static int type_id(short v) { return 2; }
	public static int type_id(int v) { return 3; }
	public static int type_id(long v) { return 4; }
	public static int type_id(float v) { return 5; }
	public static int type_id(double v) { return 6; }
	public static int type_id(String v) { return 7; }
	public static int type_id(Message v) { return 8; }
	public static int type_id(byte[] v) { return 17; }
	public static int type_id(short[] v) { return 18; }
	public static int type_id(int[] v) { return 19; }
	public static int type_id(long[] v) { return 20; }
	public static int type_id(float[] v) { return 21; }
	public static int type_id(double[] v) { return 22; }
	public static int type_id(String[] v) { return 23; }
	public static int type_id(Message[] v) { return 24; }

	/**
	 * Example: new int[3] gives 3 * 4 = 12 bytes.
	 */
	public static int sizeof(short[] v) { return v.length * 2; }
	public static int sizeof(int[] v) { return v.length * 4; }
	public static int sizeof(long[] v) { return v.length * 8; }
	public static int sizeof(float[] v) { return v.length * 4; }
	public static int sizeof(double[] v) { return v.length * 8; }
}
