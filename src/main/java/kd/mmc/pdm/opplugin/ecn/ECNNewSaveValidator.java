/*
 * Checks change bills on save and submit before they are stored. It first gathers the ECO version
 * ids of all bills and loads their data in one batch. For each BOM-change bill it then checks the
 * product entries, organisation permission, each entry's material, BOM type and BOM, competing
 * change bills, repeated materials under version control B and variant components, and finally
 * whether the submitted BOMs are audited. Errors are attached to the bill through addErrorMessage;
 * most of them skip only the rest of the current entry or bill, so one bill can collect several
 * messages.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.pdm.common.util.ECNUtil;

/**
 * 变更-数据校验插件
 **/
public class ECNNewSaveValidator extends ECNBaseValidatorPlugin {
	public final static String SAVE = "save";
	public final static String SUBMIT = "submit";
	private static final Log logger = LogFactory.getLog(ECNNewSaveValidator.class);

	@Override
	public void validate() {
		// Any operation other than save or submit is ignored, as is an empty batch.
		String operate = this.getOperateKey();
		if (!SAVE.equals(operate) && !SUBMIT.equals(operate)) {
            return;
        }

		ExtendedDataEntity[] objs = getDataEntities();
		if (null == objs || objs.length == 0) {
            return;
        }

        // 获取最终版本和源版本ID，批量查询
        Set<Long> ecoBomIdSet = getEcoBomIdSet(objs);

        // 批量查询ECO版本数据
        Map<Long, DynamicObject> ecoBomDataMap = getEcoBomDatas(ecoBomIdSet);

        for (ExtendedDataEntity obj : objs) {
            DynamicObject dObject = obj.getDataEntity();
            if (isBomChange(dObject)) {// 只处理启用BOM变更的方案
	            String billno = dObject.getString("billno");
	            DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
	            // A bill without product entries gets one error and none of the other checks.
	            if (pentrys.isEmpty()) {
	            	addErrorMessage(obj,String.format(ResManager.loadKDString("变更单号%s的产品分录为空，不允许进行保存。", "ECNNewSaveValidator_1", "mmc-pdm-opplugin", new Object[0]),billno));
	            	continue;
	            }
	            
	            String checkOrgMsg = checkOrgPermItem(dObject);
	            // A non-empty permission message ends the checks for this bill.
	            if (!isNullString(checkOrgMsg)) {
	            	addErrorMessage(obj, checkOrgMsg);
	                continue;
				}
	            
		        Map<String, Integer> check = new HashMap<>(16);
		        int pSize = pentrys.size();
		        for (int i = 0; i < pSize; i++) {
		            DynamicObject entry = pentrys.get(i);
		            DynamicObject bom = entry.getDynamicObject("pentrybom");
		            String versionCtr = entry.getString("entryversioncontrol");
		            // 物料检查
		            DynamicObject mater = getMaterialMasterObj(entry);

                    // Runs before the material and BOM type checks, so every entry gets its
                    // default change type even when it fails those checks.
                    setDefaultEcoType(dObject,entry);

		            if (mater == null) {
		                addErrorMessage(obj,String.format(ResManager.loadKDString("第%s条产品分录，数据校验出错，产品编码不存在。",
		                                "ECNNewSaveValidator_3", "mmc-pdm-opplugin", new Object[0]), i + 1));
		            } else {
                        // 校验变式物料
                        if (mater.containsProperty("isvariant") && mater.getBoolean("isvariant")) {
                            String s = String.format(ResManager.loadKDString("物料%1$s：变式物料不允许维护BOM结构。",
										"ECNNewSaveValidator_8", "mmc-pdm-opplugin", new Object[0]), mater.getString("number"));
                            addErrorMessage(obj,s);
                        }

		            	// BOM类型检查
		                DynamicObject bomType = entry.getDynamicObject("bomtype");
		                if(bomType == null){
		                	addErrorMessage(obj,
		                			String.format(ResManager.loadKDString("第%s条产品分录，数据校验出错，BOM类型不存在。",
		                			"ECNNewSaveValidator_4", "mmc-pdm-opplugin", new Object[0]), (i + 1)));
		                	// A missing BOM type skips the remaining checks for this entry,
		                	// including the variant-component check.
		                	continue;
		                }
		        
		                String pMaterPK = mater.getString("id");
		                String materialNum = mater.getString("number");
		                
		                // Under version control D the BOM id, competing change bill and
		                // repeated-material checks are all skipped.
		                if (!"D".equals(versionCtr)) {
		                	Long pbomPK = ECNUtil.getDynamicObjectId(bom);// BOM主数据主键
		                	// The BOM id comes from getDynamicObjectId, and zero or a negative
		                	// value counts as no BOM.
		                	if (pbomPK <= 0) {
		                		addErrorMessage(obj, String.format(
		                				ResManager.loadKDString("第%s条产品分录，数据校验出错，BOM编码不存在。",
				                                "ECNNewSaveValidator_0", "mmc-pdm-opplugin", new Object[0]),
		                				(i + 1)));
		                		continue;
		                	}
		                	
			                // 当前BOM主数据被其它变更单占用
		    	            String chkExistsEcnMsg = checkExistsEcnBill(dObject,bom);
		    	            if (!isNullString(chkExistsEcnMsg)) {
		    	            	setAddBillNoForContent(false);
		    	                addErrorMessage(obj, chkExistsEcnMsg);
		    	                continue;
		    	            }
		                	
		    	            if("B".equals(versionCtr)){
		    	            	// Materials are matched by id and number, and the stored value is
		    	            	// the 1-based row; if rows 1 and 3 share a material, row 3 is
		    	            	// reported as clashing with row 1, and row 1 stays the one
		    	            	// recorded.
		    	            	String key = pMaterPK + "+" + materialNum;
		    	                Object value = check.get(key);
		    	                if (value != null) {
		    	                	addErrorMessage(obj,
		    	                			String.format(ResManager.loadKDString(
		    	                			"第%1$s条产品分录、第%2$s条产品分录“%3$s”产品编码相同，不能同时进行顺延版本变更。",
		    	                			"ECNNewSaveValidator_2", "mmc-pdm-opplugin", new Object[0]),
		    	                            check.get(key), (i + 1), materialNum));
		    	                	continue;
		    	                } else {
		    	                    check.put(key, i + 1);
		    	                }
		    	            }
		                }
		                

		                try {
                            // Each component of the entry's ECO version is checked; a variant
                            // component is reported with the 1-based entry row and the component
                            // number.
                            Long ecobomid = entry.getLong("ecobomid");
                            DynamicObject pEntryBOMDO = ecoBomDataMap.get(ecobomid);
                            if (pEntryBOMDO != null) {
                                DynamicObjectCollection entrys = pEntryBOMDO.getDynamicObjectCollection("entry");
                                if (entrys != null && !entrys.isEmpty()) {
                                    int entrySize = entrys.size();
                                    for (int j = 0; j < entrySize; j++) {
                                        DynamicObject entryentity = entrys.get(j);
                                        DynamicObject entrymaterialid = entryentity.getDynamicObject("entrymaterialid");
                                        if (entrymaterialid != null) {
                                            if (entrymaterialid.containsProperty("isvariant") && entrymaterialid.getBoolean("isvariant")) {
                                                String s = String.format(ResManager.loadKDString("第%1$s条产品分录，物料%2$s：变式物料不能作为BOM的组件。",
                                                        "ECNNewSubmitValidator_199", "mmc-pdm-opplugin", new Object[0]),
                                                        (i + 1), entrymaterialid.getString("number"));
                                                addErrorMessage(obj,s);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
		                    // Any failure while reading the ECO version is only logged, so it
		                    // never adds an error or blocks the save.
		                    logger.error("varmaterial error:" + e.getMessage());
                        }
		            }
		        }
		        
		        // 校验提交BOM是否全部审核？
				String statusMsg = checkBomRtIsAuditStatus(dObject);
				if (statusMsg != null && !"".equals(statusMsg)) {
					addErrorMessage(obj, statusMsg);
				}
            }
        }
    }
}
