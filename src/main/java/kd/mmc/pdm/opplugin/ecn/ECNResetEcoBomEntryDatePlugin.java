/*
 * First validator of submit and audit: for each BOM-change bill row whose change type moves the
 * effect to today (trandatetoday > 0), moves the dates of its change BOM and stores the moved
 * change BOMs, so the validators after it read the moved dates. It reports no messages.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.util.ECNNewUtil;

/**
 * 变更类型转为当日生效时，更新ECO工程BOM的实施时间
 */
public class ECNResetEcoBomEntryDatePlugin extends ECNBaseValidatorPlugin {

	@Override
	public void validate() {
		ExtendedDataEntity[] objs = getDataEntities();
		Map<Long, DynamicObject> ecoBomDataMap = getEcoBomDatas(getEcoBomIdSet(objs));
		Set<DynamicObject> updateSet = new HashSet<>(16);
		for (ExtendedDataEntity obj : objs) {
			DynamicObject dObject = obj.getDataEntity();
			if (!isBomChange(dObject)) {
				continue;
			}
			for (DynamicObject pentry : dObject.getDynamicObjectCollection("pentry")) {
				DynamicObject ecoType = pentry.getDynamicObject("ecotype");
				int tranDateToDay = ecoType == null ? 0 : ecoType.getInt("trandatetoday");
				DynamicObject ecoBom = ecoBomDataMap.get(pentry.getLong("ecobomid"));
				if (tranDateToDay > 0 && ecoBom != null
						&& ECNNewUtil.updateEcoBomTransDate(ecoBom, tranDateToDay, false)) {
					updateSet.add(ecoBom);
				}
			}
		}
		if (!updateSet.isEmpty()) {
			SaveServiceHelper.update(updateSet.toArray(new DynamicObject[updateSet.size()]));
		}
	}
}
