/*
 * Looks up generated resource ids by field name through reflection on the app's R classes, so
 * callers can pick drawables or views from a string.
 */
package com.meltano.hnu.uitls;

import java.lang.reflect.Field;

/**
 * 查找资源工具类
 * 
 */
public class ResourceUtil {

	/**
	 * 根据资源的名字获取图片资源id
	 * 
	 * @param name
	 *            资源的名字
	 * @return int 资源id
	 */
	public static int getDId(String name) {
		int i = 0;

		try {

			Class<?> dId = Class
					.forName("com.meltano.hnu.R$drawable");
			Field field = dId.getField(name);
			// The R fields are static, so the object passed to getInt is ignored; an unknown name
			// is caught and 0 is returned.
			i = field.getInt(field);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}

	/**
	 * 根据id的名字获取R中对应的id
	 * 
	 * @param name
	 *            id的名字
	 * @return int id值
	 */
	public static int getIId(String name) {
		int i = 0;

		try {

			Class<?> iId = Class
					.forName("com.meltano.hnu.R$id");
			Field field = iId.getField(name);
			i = field.getInt(field);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}

}
