/*
 * Whether a BOM row of a material must carry an auxiliary property in an org.
 */
package kd.mmc.pdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BomMaterialAuxPropHelper {

	/**
	 * 物料启用辅助属性（isuseauxpty），且该组织下的物料生产信息要求BOM辅助属性必录（isbompauxattmust）
	 *
	 * @param materialId 物料主档id
	 * @param orgId      组织id
	 */
	public static boolean isMustInput(long materialId, long orgId) {
		DynamicObject material = QueryServiceHelper.queryOne("bd_material", "isuseauxpty",
				new QFilter[] { new QFilter("id", "=", materialId) });
		if (material == null || !material.getBoolean("isuseauxpty")) {
			return false;
		}
		DynamicObject mft = QueryServiceHelper.queryOne("bd_materialmftinfo", "isbompauxattmust",
				new QFilter[] { new QFilter("masterid", "=", materialId), new QFilter("createorg", "=", orgId) });
		return mft != null && mft.getBoolean("isbompauxattmust");
	}
}
