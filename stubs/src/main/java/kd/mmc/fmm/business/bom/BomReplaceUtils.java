/* Stand-in for another app's BOM replacement helper: only isTimeCarried, read from the stored PDM parameter "istimecarried". */
package kd.mmc.fmm.business.bom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BomReplaceUtils {

	/** 是否启用时间顺延 (pdm_param "istimecarried": "true" or "1") */
	public static boolean isTimeCarried() {
		DynamicObject param = QueryServiceHelper.queryOne("pdm_param", "value",
				new QFilter[] { new QFilter("key", "=", "istimecarried") });
		String value = param == null ? null : param.getString("value");
		return "true".equals(value) || "1".equals(value);
	}
}
