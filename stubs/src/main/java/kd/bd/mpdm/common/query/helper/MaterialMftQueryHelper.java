/* Stand-in for another app's material production info query: the stored bd_materialmftinfo of a master material in an org, singly or keyed by master material id. */
package kd.bd.mpdm.common.query.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialMftQueryHelper {

	private static final String FIELDS = "masterid,createorg,ismainproduct,enable,materialattr,isbompauxattmust";

	/** 物料在组织下的物料生产信息，无则 null */
	public static DynamicObject getDataCacheByMaterial(DynamicObject material, DynamicObject org) {
		DynamicObject[] mfts = BusinessDataServiceHelper.load("bd_materialmftinfo", FIELDS,
				new QFilter[] { new QFilter("masterid.id", "=", material.getPkValue()),
						new QFilter("createorg.id", "=", org.getPkValue()) });
		return mfts.length == 0 ? null : mfts[0];
	}

	/** 物料主键 -> 组织下的物料生产信息 */
	public static Map<Object, DynamicObject> getDataCacheByMaterialSet(Set<Long> masterIds, Long orgId) {
		Map<Object, DynamicObject> map = new HashMap<>(16);
		for (DynamicObject mft : BusinessDataServiceHelper.load("bd_materialmftinfo", FIELDS,
				new QFilter[] { new QFilter("masterid.id", "in", masterIds), new QFilter("createorg.id", "=", orgId) })) {
			map.put(mft.getLong("masterid"), mft);
		}
		return map;
	}
}
