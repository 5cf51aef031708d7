// Stand-in for the platform's ORM string helper: the same test as kd.bos.dataentity.utils.StringUtils.
package kd.bos.orm.util;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return kd.bos.dataentity.utils.StringUtils.isEmpty(s);
	}
}
