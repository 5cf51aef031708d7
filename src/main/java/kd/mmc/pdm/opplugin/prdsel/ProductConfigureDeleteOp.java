/*
 * Stops a delete from removing product configurations whose master config code is still referenced
 * elsewhere, and reports each one it holds back as an error. onPreparePropertys makes sure the
 * fields read later are loaded. beforeExecuteOperationTransaction checks every entity with
 * checkConfigCodeReference and replaces the batch with those that may still be deleted.
 * buildErrMessage wraps the message for the operation result. References from
 * pdm_productconfigure, pdm_featurecompare and pdm_productconfigurebk never block deletion.
 */
package kd.mmc.pdm.opplugin.prdsel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;

/**
 * 配置清单删除时，若被引用，则不能删除
 * 
 */
public class ProductConfigureDeleteOp extends AbstractOperationServicePlugIn {

	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Both fields are read in beforeExecuteOperationTransaction, and the operation only loads
		// the fields that plugins ask for here.
		e.getFieldKeys().add("masterconfigcode");
		e.getFieldKeys().add("number");
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		String operationKey = e.getOperationKey();
		// Only the delete operation is filtered; for any other key the batch passes through
		// unchanged.
		if ("delete".equals(operationKey)) {			
			DynamicObject[] dataEntities = e.getDataEntities();
			List<DynamicObject> deleteDataEntities = new ArrayList<>(4);
			for (int i = 0; i < dataEntities.length; i++) {
				DynamicObject dataEntity = dataEntities[i];
				DynamicObject configCodeDO = dataEntity.getDynamicObject("masterconfigcode");
				// An entity with no config code, or whose code is referenced only by the ignored
				// entity types, stays in the delete batch.
				if(configCodeDO == null || !checkConfigCodeReference(configCodeDO)) {
					deleteDataEntities.add(dataEntity);
				} else {
					String productConfigNumber = dataEntity.getString("number");
					String configCodeNumber = configCodeDO.getString("number");
					String format = ResManager.loadKDString("\u4ea7\u54c1\u914d\u7f6e\u6e05\u5355\u201c%1$s\u201d\u7684\u914d\u7f6e\u53f7\u201c%2$s\u201d\u5df2\u88ab\u5176\u4ed6\u5355\u636e\u5f15\u7528\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u3002",
											"ProductConfigureDeleteOp_0", "mmc-pdm-opplugin",
											new Object[0]);
					// %1$s gets the configuration number and %2$s the config code number.
					String errorMsg = String.format(format, productConfigNumber, configCodeNumber);
					// The error is tied to the rejected configuration's primary key.
					getOperationResult().addErrorInfo(buildErrMessage(dataEntity, "", errorMsg));
				}
				
			}
			// Replacing the batch lets the others still be deleted while rejected entities are
			// skipped; e.g. three selected with one referenced gives two deletions and one error.
			e.setDataEntities(deleteDataEntities.toArray(new DynamicObject[deleteDataEntities.size()]));

		}
	}
	
	/**
	 * 检查配置号是否被其他单据引用 若被引用，返回true 若未被引用，返回false
	 * 
	 * @param configCodeDO 配置号
	 * 
	 * @return boolean 是否被引用
	 */
	private boolean checkConfigCodeReference(DynamicObject configCodeDO) {
		boolean isExistReference = false;
		Long configCodePK = 0L;
		if (configCodeDO == null) {
			return isExistReference;
		} else {
			configCodePK = configCodeDO.getLong("id");
			// A code with an id of zero or less is treated as unreferenced and no reference query
			// is made.
			if (configCodePK <= 0) {
				return isExistReference;
			}
		}
		BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
		BaseDataCheckRefrenceResult baseDataCheckRefrenceResult = checker
				.checkRef((BasedataEntityType) configCodeDO.getDataEntityType(), configCodePK);
		// checkRef gives the yes/no answer, and getAllRefs lists the referencing entity keys so
		// the configuration-related types can be excluded below.
		List<BaseDataRefenceKey> refrenceResult = checker
				.getAllRefs((BasedataEntityType) configCodeDO.getDataEntityType(), configCodePK);
		if (baseDataCheckRefrenceResult.isRefence()) {
			for (BaseDataRefenceKey refenceKey : refrenceResult) {
				// References from these three types are skipped, and the first reference from any
				// other type returns true; e.g. references from pdm_featurecompare alone give
				// false.
				if ("pdm_productconfigure".equals(refenceKey.getRefEntityKey())
						|| "pdm_featurecompare".equals(refenceKey.getRefEntityKey())
						|| "pdm_productconfigurebk".equals(refenceKey.getRefEntityKey())) {
					continue;
				} else {
					isExistReference = true;
					break;
				}
			}
		}
		return isExistReference;
	}
	
	private ValidationErrorInfo buildErrMessage(DynamicObject obj, String erroCode, String msg) {
		Object pkId = obj.getPkValue();
		int dataIndex = 0;
		int rowIndex = 0;
		ErrorLevel errorLevel = ErrorLevel.Error;

		// The only caller passes an empty code, so the code is always delete_error; the data and
		// row indexes are fixed at 0.
		String errCodeMsg = "delete_error";
		if (StringUtils.isNotEmpty(erroCode)) {
			errCodeMsg = erroCode;
		}
		ValidationErrorInfo info = new ValidationErrorInfo("", pkId, dataIndex, rowIndex, errCodeMsg, "delete_productconfigure", msg, errorLevel);
		return info;
	}
}
