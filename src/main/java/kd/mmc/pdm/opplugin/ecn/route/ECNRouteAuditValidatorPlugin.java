/*
 * Audit validator of route-change bills (changetype B): every product row needs a change route
 * (ecorouteid) that has process rows; otherwise the row is refused with a message naming it.
 */
package kd.mmc.pdm.opplugin.ecn.route;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工程变更单审核校验（工艺路线变更）
 */
public class ECNRouteAuditValidatorPlugin extends AbstractValidator {

	@Override
	public void validate() {
		// Does nothing for any operation other than audit.
		if (!"audit".equals(getOperateKey())) {
			return;
		}
		for (ExtendedDataEntity obj : getDataEntities()) {
			DynamicObject dObject = obj.getDataEntity();
			// Only a change type of exactly B is checked here; an empty type is a BOM change and
			// is skipped.
			if (!"B".equals(dObject.getString("changetype"))) {
				continue;
			}
			DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
			for (int k = 0; k < pentrys.size(); k++) {
				long ecoRouteId = pentrys.get(k).getLong("ecorouteid");
				// An id of 0 means no change route, so nothing is loaded. Each failing row adds
				// its own message with its row number counted from 1, so one bill can collect
				// several.
				DynamicObject ecoRoute = ecoRouteId == 0L ? null
						: BusinessDataServiceHelper.loadSingle(ecoRouteId, "pdm_ecoroute");
				if (ecoRoute == null) {
					addErrorMessage(obj, String.format(ResManager.loadKDString("第%s行产品分录，工程变更工艺路线为空，不允许变更。",
							"ECNRouteAuditValidatorPlugin_0", "mmc-pdm-opplugin", new Object[0]), k + 1));
				} else if (ecoRoute.getDynamicObjectCollection("processentry").isEmpty()) {
					addErrorMessage(obj, String.format(ResManager.loadKDString("第%s行产品分录，工程变更工艺路线的工序分录为空，不允许变更。",
							"ECNRouteAuditValidatorPlugin_1", "mmc-pdm-opplugin", new Object[0]), k + 1));
				}
			}
		}
	}
}
