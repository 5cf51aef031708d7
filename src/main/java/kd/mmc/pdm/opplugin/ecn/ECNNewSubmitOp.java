/*
 * Prepares change bills for submit and writes their values back to the ECO versions.
 * beginOperationTransaction marks each BOM-change bill with change type A and copies each entry's
 * ecobomid into ecobomdata. endOperationTransaction, for submit only, loads the ECO versions in
 * one batch, shifts their effective date where the change type asks for it, copies the bill's
 * business values into them and saves the changed versions together.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoCopUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.util.ECNNewUtil;

/**
 * 变更-数据提交操作
 * 提交时设置变更类型，并更新分录对应的ECO版本数据
 */
public class ECNNewSubmitOp extends ECNBaseOpPlugin {

    private static final Log logger = LogFactory.getLog(ECNNewSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Declares the entry fields the submit steps read, including the change type and ECO
        // version id, so they are loaded with the bills.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("pentry.pentrybom");
        e.getFieldKeys().add("pentry.pentryecn");
        e.getFieldKeys().add("pentry.bomtype");
        e.getFieldKeys().add("pentry.pentrynewversion");
        e.getFieldKeys().add("pentry.pentryoldversion");
        e.getFieldKeys().add("pentry.proentrymaterialid");
        e.getFieldKeys().add("pentry.ecobomid");
        e.getFieldKeys().add("pentry.ecobomdata");
        e.getFieldKeys().add("pentry.ecotype");
    }

    /**
     * The validators are added in this order: date reset, version flag, then version handling per
     * change scheme.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 更新时间参数
        e.addValidator(new ECNResetEcoBomEntryDatePlugin());
        // 设置变更顺延版本标识
        e.addValidator(new ECNSetVersionValueValidator());
        // 设置不同变更方案的顺延版本
        e.addValidator(new ECNNewSubmitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Runs for whatever operation key this plugin is bound to, unlike endOperationTransaction,
        // which checks for submit.
        for (DynamicObject data : e.getDataEntities()) {
            // 只处理启用BOM变更的方案
            if (isBomChange(data)) {
                data.set("changetype", "A");
                // 变更方案提交时,保存动态对象
                DynamicObjectCollection pentrys = data.getDynamicObjectCollection("pentry");
                for (int k = 0; k < pentrys.size(); k++) {
                    DynamicObject pentry = pentrys.get(k);
                    // Sets ecobomdata from the id in ecobomid, so both fields point to the same
                    // ECO version.
                    pentry.set("ecobomdata", pentry.getLong("ecobomid"));
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntity = e.getDataEntities();
        String key = e.getOperationKey();
        if (!StringUtils.equals("submit", key)) {
            return;
        }
        
        // 获取最终版本和源版本ID，批量查询
        Set<Long> ecoBomIdSet = getAllEcoObjIds(dataEntity, false);

        // 批量查询ECO版本数据
        Map<Long, DynamicObject> ecoBomDataMap = getEcoBomDatas(ecoBomIdSet);

        List<DynamicObject> updateEcoBomList = new ArrayList<>(16);
        for (int j = 0; j < dataEntity.length; j++) {
            DynamicObject dObject = dataEntity[j];
			if (isBomChange(dObject)) {// 只处理启用BOM变更的方案
				DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
				int pSize = pentrys.size();
				for (int i = 0; i < pSize; i++) {
					DynamicObject entry = pentrys.get(i);

					// 变更类型
					DynamicObject ecoType = entry.getDynamicObject("ecotype");
					// A missing change type leaves 0, which skips the date shift; a value such as
					// 1 is passed to updateEcoBomTransDate.
					int tranDateToDay = 0;// 变更类型是否转为当日生效
					if (ecoType != null) {
						tranDateToDay = ecoType.getInt("trandatetoday");
					}

					// (最终版本)ECO版本ID
					Long ecoBomId = entry.getLong("ecobomid");

					// 生效日期是否更新成功
					boolean isTransDateUpdated = false;
					// 变更后查询字段是否更新成功
					boolean isValuesUpdated = false;
					// 成本BOM是否更新成功
					boolean isCopValuesUpdated = false;

					DynamicObject ecoBom = ecoBomDataMap.get(ecoBomId);

					// 自动顺延生效
					if (tranDateToDay > 0) {
						isTransDateUpdated = ECNNewUtil.updateEcoBomTransDate(ecoBom, tranDateToDay, false);
					}

					// 提交时更新标识类属性
					EcoUtils.updateEcoBomKey(ecoType, ecoBom, true, null, "");

					// 更新动态对象业务字段到ECO版本
					isValuesUpdated = EcoUtils.updateEcoBomValues(ecoBom, dObject, false);

					isCopValuesUpdated = EcoCopUtils.updateEcoBomValues(ecoBom, dObject, false);

					// A version is saved when any of the three updates reports a change; if none
					// does, it is left as loaded.
					if (isTransDateUpdated || isValuesUpdated || isCopValuesUpdated) {
						updateEcoBomList.add(ecoBom);
					}
				}
			}
        }
        
        if (!updateEcoBomList.isEmpty()) {
			// All changed versions are saved in one call after every bill has been processed.
			SaveServiceHelper.update(updateEcoBomList.toArray(new DynamicObject[updateEcoBomList.size()]));
		}
    }
}
