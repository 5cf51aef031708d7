/*
 * Blocks un-auditing a change request once any downstream bill has been generated from it. Each
 * bill's id is looked up through the BOTP tracker, and a non-empty result adds an error naming the
 * bill number.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * @Description: 更改申请单反审核校验
 */
public class ECNApplyUnAuditValidator extends AbstractValidator {
	@Override
	public void validate() {
		ExtendedDataEntity[] objs = this.getDataEntities();

		for (ExtendedDataEntity obj : objs) {
			DynamicObject dObject = obj.getDataEntity();
			String billNo = dObject.getString("billno");
			Long id = dObject.getLong("id");
			// One lookup per bill under the pdm_ecnapply entity. Any entry in the returned map
			// means target bills exist.
			Map<Long, List<BFRow>> orderToTarget = BFTrackerServiceHelper.findDirtTargetBills("pdm_ecnapply", new Long[]{id});
			if (null != orderToTarget && orderToTarget.size()>0) {
				this.addErrorMessage(obj, ResManager.loadKDString("单据编号：%1$s，存在下游单据，无法反审核。", "ECNApplyUnAuditValidator_1", "mmc-pdm-opplugin",billNo));
			}
		}
	}
}
