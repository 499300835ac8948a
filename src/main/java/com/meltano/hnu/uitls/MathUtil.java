/*
 * Unboxes a Double and truncates toward zero, so 2.9 gives 2 and -2.9 gives -2; any other type
 * throws ClassCastException.
 */
package com.meltano.hnu.uitls;

/**
 * 
 * 数学计算工具类
 */
public class MathUtil {

	/**
	 * 将一个实际类型为Double的object内的数值转化为int类型然后返回
	 * 
	 * @param doubleObject
	 * @return
	 */
	public static int doubleObj2Int(Object doubleObject) {

		double value = (Double) doubleObject;
		int result = (int) value;

		return result;
	}

}
