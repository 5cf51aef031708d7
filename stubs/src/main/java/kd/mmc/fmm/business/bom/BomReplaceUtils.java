/* Stand-in for another app's BOM replacement helper: only isTimeCarried, read from the stored PDM parameter "istimecarried". */
package kd.mmc.fmm.business.bom;

import kd.mmc.pdm.common.util.PdmParamSetHelper;

public class BomReplaceUtils {

	/** 是否启用时间顺延 (pdm_param "istimecarried": "true" or "1") */
	public static boolean isTimeCarried() {
		return PdmParamSetHelper.getBooleanParamValue("istimecarried");
	}
}
