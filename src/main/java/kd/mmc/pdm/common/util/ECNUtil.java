/*
 * Id of a record, 0 for none.
 */
package kd.mmc.pdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class ECNUtil {

	public static Long getDynamicObjectId(DynamicObject obj) {
		return obj == null ? 0L : obj.getLong("id");
	}
}
