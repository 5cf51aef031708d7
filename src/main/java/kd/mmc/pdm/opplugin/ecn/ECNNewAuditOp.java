/*
 * Runs the audit of change bills. onAddValidators registers the date-reset and audit validators.
 * beginOperationTransaction applies each BOM-change bill in its own new transaction, updating the
 * ECO and cost BOM version status, the initial versions, the BOM data and the estimate status.
 * afterExecuteOperationTransaction then creates stock change orders for entries whose change type
 * asks for them. The errorMap field carries per-bill errors and the success and failure counts
 * from the begin step to the after step, where throwAduitErrorMsg reports them, so both calls must
 * run in that order on the same instance.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.ecoplatform.ECNUpdateBomBusiness;
import kd.mmc.pdm.business.ecoplatform.EcoCopUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectOrderBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsHelper;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsRecord;

/**
 * 变更-审核
 **/
public class ECNNewAuditOp extends ECNBaseOpPlugin {

    private static final Log logger = LogFactory.getLog(ECNNewAuditOp.class);

    /**
     * Keyed by bill number with that bill's error text, plus the keys successful_count and
     * failed_count; it is rebuilt at the start of each audit so entries from an earlier run do not
     * carry over.
     */
    private Map<String, String> errorMap = new HashMap<>(16);

    /**
     * 预加载字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Adds the entry and change-type fields the audit steps read, such as the ECO version id,
		// the old and new versions and trandatetoday, so they are loaded with the bills.
		super.onPreparePropertys(e);
		 e.getFieldKeys().add("pentry.pentrybom");
		 e.getFieldKeys().add("pentry.pentryecn");
		 e.getFieldKeys().add("pentry.bomtype");
		 e.getFieldKeys().add("pentry.proentrymaterialid.isvariant");
		 e.getFieldKeys().add("pentry.pentrynewversion");
		 e.getFieldKeys().add("pentry.pentryoldversion");
		 e.getFieldKeys().add("pentry.ecobomid");
		 e.getFieldKeys().add("pentry.ecobomdata");
		 e.getFieldKeys().add("pentry.ecotype.trandatetoday");
		 e.getFieldKeys().add("changetype");
		 e.getFieldKeys().add("pentry.bomtype.checkrepeat");
		 e.getFieldKeys().add("pentry.bomtype.verifydimension");
    }

    /**
     * Times the registration of the validators and reports it as ecn_bom_audit_validate; the bill
     * count falls back to "0" when no data entities are given.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityName = "pdm_eco";
        String opNumber = "ecn_bom_audit_validate";
        IntellExceBizMetricsRecord validateRecord = new IntellExceBizMetricsRecord();
        validateRecord.setEntity(entityName);
        validateRecord.setNumber(opNumber);
        validateRecord.recordStartTime();
        // 更新时间参数
        e.addValidator(new ECNResetEcoBomEntryDatePlugin());
        // 校验
        e.addValidator(new ECNNewAuditValidator());
        // 提报单据耗时
        validateRecord.setIdcount(e.getDataEntities() != null ? String.valueOf(e.getDataEntities().length) : "0");
        IntellExceBizMetricsHelper.bizMetrics(validateRecord.getStartTime(), entityName, validateRecord.getLabels());
    }

    /**
     * 每张单据的审核更新在独立的新事务中执行
     */
    protected TXHandle createTxHandle() {
    	// Because requiresNew is used, marking this handle for rollback undoes only the current
    	// bill, and bills already processed keep their changes.
    	return TX.requiresNew();
	}
	    
    /**
     * 逐单更新ECO版本状态及BOM数据，单张单据失败时审核中间不中断
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        
        DynamicObject[] dataEntities = e.getDataEntities();
        String opName = e.getOperationKey();

		// Every other operation key leaves the bills, errorMap and the metrics untouched.
		if (!"audit".equals(opName)) {
			return;
		}

        String entityName = "pdm_eco";
        String opNumber = "ecn_bom_audit";
        IntellExceBizMetricsRecord auditRecord = new IntellExceBizMetricsRecord();
        auditRecord.setEntity(entityName);
        auditRecord.setNumber(opNumber);
        auditRecord.recordStartTime();

        List<DynamicObject> newObjList = new ArrayList<>(10);
        // Stays false when no bill uses BOM change, and then the data entities handed on are left
        // as given.
        boolean isBom = false;
        // Bills without BOM change are neither counted as successful nor as failed.
        int failedCount = 0;
        
        errorMap = new HashMap<>(16);
        for (int j = 0; j < dataEntities.length; j++) {
            DynamicObject dObject = dataEntities[j];
			// Bills without BOM change are skipped here, and if any bill does take this path, they
			// are also left out of newObjList.
			if (isBomChange(dObject)) {// 只处理启用BOM变更的方案,不启用BOM变更的方案审核时,不影响单据状态
				isBom = true;
				newObjList.add(dObject);

				StringBuilder errors = new StringBuilder();
				try (TXHandle txHandle = createTxHandle()) {
	                try{
	                    // Status and activation time are updated only when the bill has ECO
	                    // version ids; the initial-version, BOM and estimate steps still run when
	                    // the set is empty.
	                    Set<Long> ecoBomIdSet = getAllEcoObjIds(dObject);
	                    if (!ecoBomIdSet.isEmpty()) {
	                    	EcoUtils.updateStatusAndActTime(ecoBomIdSet, dObject);
	                        // 更新成本BOM的版本状态
	                        EcoCopUtils.updateStatusAndActTime(ecoBomIdSet, dObject);
	                    }
	                    // 对版本与创建版本均为空的ECO版本更新变更后BOM值
	                    auditInitVersionEcoObj(dObject);
	                    // 更新BOM数据
	                    String errorMMsg = ECNUpdateBomBusiness.getInstance().execUpdate(dObject);
	                    // 更新预估单状态
	                    updateEstimateStatus(dObject);
						// The text returned by the BOM update is recorded as this bill's error
						// even though no exception was raised, and the bill stays in newObjList.
						errors.append(errorMMsg);
					} catch (Exception ex) {
						// 审核中间不中断
						newObjList.remove(dObject);
						failedCount++;
						logger.error(ex);
						String errorMsg = ex.getMessage();
						// A message that is null, empty or the literal text null carries no
						// detail, so the full exception string is used instead.
						if (errorMsg == null || "".equals(errorMsg) || "null".equals(errorMsg)) {
							errorMsg = PlatformUtils.getExceptionString(ex);
						}
						errors.append(errorMsg);
						txHandle.markRollback();
					}

	                // Only bills with some error text get an errorMap entry, under their billno; a
	                // repeated billno would overwrite the earlier entry.
	                if(errors.length()>0) {
	                	errorMap.put(dObject.getString("billno"), errors.toString());
					}
				}
			}
        }

        // 设置后台审核事务执行后的参数
        if (isBom) {
            e.setDataEntities(newObjList.toArray(new DynamicObject[0]));
        }

		// With 5 bills, of which 3 use BOM change and 1 of those throws, successful_count is 2 and
		// failed_count is 1.
		errorMap.put(SUCCESSFUL_COUNT, newObjList.size() + "");
		errorMap.put(FAILED_COUNT, failedCount + "");
        auditRecord.setIdcount(String.valueOf(dataEntities.length));
        IntellExceBizMetricsHelper.bizMetrics(auditRecord.getStartTime(), entityName, auditRecord.getLabels());
    }
    
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    	super.afterExecuteOperationTransaction(e);
        String opName = e.getOperationKey();
		if (!"audit".equals(opName)) {
			return;
		}

        String entityName = "pdm_eco";
        String opNumber = "ecn_bom_after_audit";
        IntellExceBizMetricsRecord afterAuditRecord = new IntellExceBizMetricsRecord();
        afterAuditRecord.setEntity(entityName);
        afterAuditRecord.setNumber(opNumber);
        afterAuditRecord.recordStartTime();
        
		DynamicObject[] dataEntities = e.getDataEntities();
		List<DynamicObject> updateDataList = new ArrayList<>(16);
		for (int j = 0; j < dataEntities.length; j++) {
			DynamicObject dObject = dataEntities[j];
			if (isBomChange(dObject)) {// 只处理启用BOM变更的方案,不启用BOM变更的方案审核时,不影响单据状态
	            DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
	            Set<Long> updateOrderPentryIdSet = new HashSet<>(16);
	            for (DynamicObject obj : pentrys) {
	                DynamicObject ecoType = obj.getDynamicObject("ecotype"); // 变更类型
	                // Only entries whose change type has autoupdateorder set contribute their
	                // entry id; an entry with no change type is skipped.
	                if (ecoType != null && ecoType.getBoolean("autoupdateorder")) {
	                	updateOrderPentryIdSet.add(obj.getLong("id"));
	                }
	            }
	            if (!updateOrderPentryIdSet.isEmpty()) {
	            	String errorMsg = "";
	            	// One stock change call covers all collected entries of the bill; an exception
	            	// from it is logged and turned into a short message instead of stopping the
	            	// other bills.
	            	try {
	            		Map<String, Object> returnMap = GetEcoEffectOrderBusiness.getInstance()
	                            .createStockChangeByPentryId(updateOrderPentryIdSet);
	            		errorMsg = returnMap.get("errormsg") == null ? "" : returnMap.get("errormsg").toString();
	            	} catch (Exception exception) {
						logger.error(exception);
						errorMsg = PlatformUtils.getSimpleExceptionString(exception);
					}
	            	
	            	if(errorMsg != null && !"".equals(errorMsg)) {
	        			// The message is cut to its first 1900 characters before it is stored in
	        			// the bill's errormsg field.
	        			if (errorMsg.length() > 1900) {
	        				errorMsg = errorMsg.substring(0, 1900);
	        			}
	        			dObject.set("errormsg", errorMsg);
	        			updateDataList.add(dObject);
	            	}
	        	}
			}
		}
		
		// Bills that received an error message are written back in a single update after the loop.
		if (!updateDataList.isEmpty()) {
			SaveServiceHelper.update(updateDataList.toArray(new DynamicObject[updateDataList.size()]),OperateOption.create());
		}
        
        afterAuditRecord.setIdcount(String.valueOf(dataEntities.length));
        IntellExceBizMetricsHelper.bizMetrics(afterAuditRecord.getStartTime(), entityName, afterAuditRecord.getLabels());

		// Reports the errors and counts gathered in beginOperationTransaction, so it relies on
		// errorMap having been filled by that earlier step.
		throwAduitErrorMsg(errorMap);
    }
}
