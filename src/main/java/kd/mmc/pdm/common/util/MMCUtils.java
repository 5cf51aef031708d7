/*
 * Reads a property of a record that may not have it.
 */
package kd.mmc.pdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class MMCUtils {

	/** 属性值；对象没有该属性时为 null */
	public static Object getDynamicObjectData(DynamicObject obj, String key) {
		return obj.containsProperty(key) ? obj.get(key) : null;
	}

	/** 属性的字符串值；对象没有该属性时为 null */
	public static String getDynamicObjectStringData(DynamicObject obj, String key) {
		return obj.containsProperty(key) ? obj.getString(key) : null;
	}
}
