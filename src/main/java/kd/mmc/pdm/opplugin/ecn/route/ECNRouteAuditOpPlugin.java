/*
 * Handles the audit of route-change engineering change bills. Each route-change bill is processed
 * in its own new transaction: linked objects whose date has arrived become effective,
 * initial-version flags are cleared, route updates run and the estimate status is refreshed. A
 * bill that fails is rolled back and removed from the operation's entities. errorMap carries
 * per-bill messages and counts from beginOperationTransaction to afterExecuteOperationTransaction.
 * There, entries whose eco type auto-updates orders get manufacturing tech changes, and any
 * failure text is saved onto the bill before the collected errors are raised.
 */
package kd.mmc.pdm.opplugin.ecn.route;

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
import kd.mmc.pdm.business.ecoplatform.ECNUpdateRouteBusiness;
import kd.mmc.pdm.business.ecoplatform.EcoRouteUtils;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectManuftechBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsHelper;
import kd.mmc.pdm.common.metrics.IntellExceBizMetricsRecord;
import kd.mmc.pdm.opplugin.ecn.ECNBaseOpPlugin;

/**
 * @Description 工程变更单审核（工艺路线变更）
 **/
public class ECNRouteAuditOpPlugin extends ECNBaseOpPlugin {

    private static final Log logger = LogFactory.getLog(ECNRouteAuditOpPlugin.class);

    // 错误信息
    private Map<String, String> errorMap = new HashMap<>(16);

    private static final String ENTITY_NAME = "pdm_eco";
    private static final String OP_NUMBER_AUDIT = "ecn_route_audit";
    private static final String OP_NUMBER_AFTER_AUDIT = "ecn_route_after_audit";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields are added to the loaded properties so the route update steps can read them
        // from the data entities.
        e.getFieldKeys().add("pentry.pentryroute");
        e.getFieldKeys().add("pentry.pentryroutename");
        e.getFieldKeys().add("pentry.pentryoldrtversion");
        e.getFieldKeys().add("pentry.pentrynewrtversion");
        e.getFieldKeys().add("pentry.ecorouteid");
        e.getFieldKeys().add("pentry.ecoroutedata");
        e.getFieldKeys().add("pentry.ecotype.trandatetoday");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ECNRouteAuditValidatorPlugin());
    }

    protected TXHandle createTxHandle() {
        // A new transaction lets each bill commit or roll back on its own, independent of other
        // bills.
        return TX.requiresNew();
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dyncol = e.getDataEntities();
        String opName = e.getOperationKey();
        if (!"audit".equals(opName)) {
            return;
        }
        // 指标记录
        IntellExceBizMetricsRecord auditRecord = new IntellExceBizMetricsRecord();
        auditRecord.setEntity(ENTITY_NAME);
        auditRecord.setNumber(OP_NUMBER_AUDIT);
        auditRecord.recordStartTime();

        errorMap = new HashMap<>(16);
        List<DynamicObject> newObjList = new ArrayList<>(10);
        // Becomes true as soon as any bill is a route change.
        boolean isRoute = false;
        // Bills without route change are neither counted as successful nor as failed.
        int failedCount = 0;
        for (int j = 0; j < dyncol.length; j++) {
            DynamicObject dObject = dyncol[j];
            if (isRouteChange(dObject)) {
                isRoute = true;
                newObjList.add(dObject);
                StringBuilder errors = new StringBuilder();
                // 更新前，先将对应的工艺路线单据修改为生效状态，在执行工艺路线的生效变更流程
                try (TXHandle h = createTxHandle()) {
                    try {
                        // 当单据中存在到达日期的变更单数据，将满足的对应的工艺路线，BOM状态修改为生效
                        Set<Long> ecoBomIdSet = getAllEcoObjIds(dObject);
                        if (!ecoBomIdSet.isEmpty()) {
                            // Only bills that link objects get their status and effective time
                            // updated.
                            EcoRouteUtils.updateStatusAndActTime(ecoBomIdSet, dObject);
                        }
                        // 将初始版本分录标识改为否
                        auditInitVersionEcoObj(dObject);
                        String errorMsg = ECNUpdateRouteBusiness.getInstance().execUpdate(dObject);
                        // 校验工艺耗用工时[即估工状态]
                        this.updateEstimateStatus(dObject);
                        errors.append(errorMsg);
                    } catch (Exception ex) {
                        // The failed bill is dropped from the entities passed on, and markRollback
                        // undoes only this bill's partial changes.
                        newObjList.remove(dObject);
                        failedCount++;
                        logger.error(ex);
                        String errorMsg = ex.getMessage();
                        // Falls back to the full exception text when the message is empty or the
                        // literal "null".
                        if (errorMsg == null || "".equals(errorMsg) || "null".equals(errorMsg)) {
                            errorMsg = PlatformUtils.getExceptionString(ex);
                        }
                        errors.append(errorMsg);
                        h.markRollback();
                    }
                    // Messages returned by execUpdate are recorded even when nothing was thrown;
                    // an empty result records nothing.
                    if (errors.length() > 0) {
                        errorMap.put(dObject.getString("billno"), errors.toString());
                    }
                }
            }
        }
        if (isRoute) {
            // When any route bill exists, the entities become only the successful route bills, so
            // non-route bills are dropped as well. With no route bills the entities stay
            // unchanged.
            e.setDataEntities(newObjList.toArray(new DynamicObject[0]));
        }
        // 成功数量
        errorMap.put(SUCCESSFUL_COUNT, newObjList.size() + "");
        // 失败数量
        errorMap.put(FAILED_COUNT, failedCount + "");
        // 影响数据数量
        auditRecord.setIdcount(String.valueOf(dyncol.length));
        // 记录指标
        IntellExceBizMetricsHelper.bizMetrics(auditRecord.getStartTime(), ENTITY_NAME, auditRecord.getLabels());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String opName = e.getOperationKey();
        if (!"audit".equals(opName)) {
            return;
        }

        // 指标记录
        IntellExceBizMetricsRecord afterAuditRecord = new IntellExceBizMetricsRecord();
        afterAuditRecord.setEntity(ENTITY_NAME);
        afterAuditRecord.setNumber(OP_NUMBER_AFTER_AUDIT);
        afterAuditRecord.recordStartTime();
        DynamicObject[] dyncol = e.getDataEntities();
        // 需要更新错误信息的单据
        List<DynamicObject> updateDataList = new ArrayList<>(16);
        for (int j = 0; j < dyncol.length; j++) {
            DynamicObject dObject = dyncol[j];
            if (isRouteChange(dObject)) {
                DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
                Set<Long> updateOrderPentryIdSet = new HashSet<>(16);
                for (DynamicObject obj : pentrys) {
                    DynamicObject ecoType = obj.getDynamicObject("ecotype");
                    // Only entries whose eco type exists and has autoupdateorder set are passed to
                    // the manufacturing tech change.
                    if (ecoType != null && ecoType.getBoolean("autoupdateorder")) {
                        updateOrderPentryIdSet.add(obj.getLong("id"));
                    }
                }
                if (!updateOrderPentryIdSet.isEmpty()) {
                    // 按分录生成制造工艺变更
                    String errorMsg = "";
                    try {
                        Map<String, Object> returnMap = GetEcoEffectManuftechBusiness.getInstance().
                                createManuftechChangeByPentryId(updateOrderPentryIdSet);
                        // A missing errormsg entry in the returned map counts as success.
                        errorMsg = (returnMap.get("errormsg") == null ? "" : returnMap.get("errormsg").toString());
                    } catch (Exception ex) {
                        logger.error(ex);
                        errorMsg = PlatformUtils.getSimpleExceptionString(ex);
                    }
                    if (errorMsg != null && !"".equals(errorMsg)) {
                        if (errorMsg.length() > 1900) {
                            // Keeps the first 1900 characters, so a 2500-character message is
                            // stored as 1900.
                            errorMsg = errorMsg.substring(0, 1900);
                        }
                        dObject.set("errormsg", errorMsg);
                        updateDataList.add(dObject);
                    }
                }
            }
        }
        if (!updateDataList.isEmpty()) {
            // Only bills that received an error message are written back.
            SaveServiceHelper.update(updateDataList.toArray(new DynamicObject[updateDataList.size()]), OperateOption.create());
        }
        // 影响数据数量
        afterAuditRecord.setIdcount(String.valueOf(dyncol.length));
        // 记录指标
        IntellExceBizMetricsHelper.bizMetrics(afterAuditRecord.getStartTime(), ENTITY_NAME, afterAuditRecord.getLabels());
        // Called last, so error messages are saved and metrics recorded before the collected audit
        // errors are raised.
        throwAduitErrorMsg(errorMap);
    }

}
