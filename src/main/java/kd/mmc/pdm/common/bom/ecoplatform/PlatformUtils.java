/*
 * Small helpers shared by the ECN plug-ins: null/empty tests, result and exception texts, and
 * the group-number key of a product row.
 */
package kd.mmc.pdm.common.bom.ecoplatform;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

public class PlatformUtils {

	/** 成组号键的分隔符 */
	private static final String UNION_SEPARATOR = "_";

	public static boolean isNullList(List<?> list) {
		return list == null || list.isEmpty();
	}

	public static boolean isNullSet(Set<?> set) {
		return set == null || set.isEmpty();
	}

	public static boolean isNullCollection(Collection<?> coll) {
		return coll == null || coll.isEmpty();
	}

	public static boolean isNullString(String str) {
		return str == null || "".equals(str);
	}

	/**
	 * Zero counts as empty, the same as null.
	 */
	public static boolean isNullLong(Long value) {
		return value == null || value.longValue() == 0L;
	}

	/** null 与 "" 视为相同 */
	public static boolean isDiffString(String a, String b) {
		// Treats null as "", so isDiffString(null, "") is false and isDiffString("a", null) is
		// true.
		return !(a == null ? "" : a).equals(b == null ? "" : b);
	}

	/** 操作结果中的错误及校验信息，逐行拼接；没有时返回 "" */
	public static String getErrorMsg(OperationResult result) {
		StringBuilder sb = new StringBuilder();
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			sb.append(info.getMessage()).append('\n');
		}
		// Falls back to the result's own message only when there are no info lines and the
		// operation failed.
		if (sb.length() == 0 && !result.isSuccess() && result.getMessage() != null) {
			sb.append(result.getMessage());
		}
		// Trimming removes the trailing newline left by the last line.
		return sb.toString().trim();
	}

	/** 异常堆栈文本 */
	public static String getExceptionString(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** 异常类名及消息 */
	public static String getSimpleExceptionString(Exception e) {
		return e.toString();
	}

	/** 不存在时才加入 */
	public static void addList(List<DynamicObject> list, DynamicObject obj) {
		// The duplicate test uses List.contains and is a linear scan.
		if (!list.contains(obj)) {
			list.add(obj);
		}
	}

	public static Long getFirstLongValueFromMap(Map<Long, Long> map) {
		// Returns the value that comes first in the map's iteration order, or null for a null or
		// empty map.
		return map == null || map.isEmpty() ? null : map.values().iterator().next();
	}

	/** 产品分录主键与成组号组成的键 */
	public static String getUnionString(Object pk, String groupNo) {
		// For example, pk 1001 with group number "G1" gives "1001_G1".
		return pk + UNION_SEPARATOR + groupNo;
	}

	/** getUnionString 的逆运算：取出成组号 */
	public static String getGroupNo(String unionString) {
		// Cuts at the first separator, so "1001_G_1" gives "G_1"; a string with no separator is
		// returned whole, since indexOf gives -1.
		return unionString.substring(unionString.indexOf(UNION_SEPARATOR) + 1);
	}

	/** PDM 参数：是否停用成组号 */
	public static boolean isDisableGroupNo() {
		return PdmParamSetHelper.getBooleanParamValue("isdisablegroupno");
	}
}
