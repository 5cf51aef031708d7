/*
 * PDM parameters (pdm_param: key, value, optional org).
 */
package kd.mmc.pdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdmParamSetHelper {

	/**
	 * 参数值
	 *
	 * @param key   参数标识
	 * @param orgId 组织id；null 取不分组织的参数
	 * @return 未设置时为 null
	 */
	public static String getParamValue(String key, Long orgId) {
		long org = orgId == null ? 0L : orgId;
		for (DynamicObject row : QueryServiceHelper.query("pdm_param", "value,org",
				new QFilter[] { new QFilter("key", "=", key) })) {
			if (row.getLong("org") == org) {
				return row.getString("value");
			}
		}
		return null;
	}

	/** 不分组织的布尔参数（"true"/"1"）；未设置时为 false */
	public static boolean getBooleanParamValue(String key) {
		return getBooleanParamValue(key, null);
	}

	/** 组织的布尔参数（"true"/"1"）；未设置时为 false */
	public static boolean getBooleanParamValue(String key, Long orgId) {
		String value = getParamValue(key, orgId);
		return "true".equalsIgnoreCase(value) || "1".equals(value);
	}
}
