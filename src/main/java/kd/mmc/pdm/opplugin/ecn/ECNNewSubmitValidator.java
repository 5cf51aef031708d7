/*
 * Checks engineering change bills when they are submitted, and then submits the change BOMs of the
 * bills that passed. validate() walks each BOM-change bill through three levels: its product rows,
 * the component rows of each row's change BOM, and that BOM's co-product rows, which are delegated
 * to copEntryValidate. Group-number rules are checked separately by groupNoValidate. Reference
 * numbers from every bill in the batch are gathered into shared sets and maps and checked once by
 * refNoValidate after the loop. The errors recorded up to that point are then read back through
 * getErrorRowIndexSet, and only bills without errors reach pentrySubmit, so these steps must run
 * in this order.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.fmm.business.bom.BomReplaceUtils;
import kd.mmc.fmm.common.enums.MaterialAttrEnum;
import kd.mmc.pdm.business.ecoplatform.EcoCopUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.enums.ECOEntryModeEnum;
import kd.mmc.pdm.common.helper.BomMaterialAuxPropHelper;
import kd.mmc.pdm.common.util.BOMVersionUtil;
import kd.mmc.pdm.common.util.ECNNewUtil;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * 工程变更单提交校验器
 */
public class ECNNewSubmitValidator extends ECNBaseValidatorPlugin {

    /**
     * Main entry point, and it acts only for the submit operation. Errors are recorded with
     * addErrorMessage and nothing is thrown. Inside the loops, `continue` skips the rest of the
     * checks for the current product or component row after its first failure, so one row normally
     * reports one error of each kind. A `break` stops checking the remaining product rows of the
     * bill. The per-bill checks that follow the product loop still run in both cases.
     */
    @Override
    public void validate() {
        String operate = this.getOperateKey();
        // Any other operation key leaves the validator with no effect, so none of the checks or
        // submissions below happen for it.
        if (!"submit".equals(operate)) {
            return;
        }

        ExtendedDataEntity[] objs = this.getDataEntities();
        // sd has day precision and is used only to cut the time of day off a date by formatting
        // and parsing it again. sdf has second precision, and its strings are compared directly.
        // Because every field is fixed-width and runs from most to least significant, string order
        // matches time order down to the second, and parts below a second are ignored.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // These collections live for the whole batch, not for one bill. refNoSet holds every
        // reference number taken from a component row whose estimate status is not "C". refNoSetA
        // and refNoSetB split that set by whether the status is "B". refNoRepeatSet catches a
        // second ticked reference key with the same number anywhere in the batch, even in another
        // bill.
        Set<String> refNoSet = new HashSet<>(16);
        Set<String> refNoSetA = new HashSet<>(16);
        Set<String> refNoSetB = new HashSet<>(16);
        Set<String> refNoRepeatSet = new HashSet<>(16);
        // refNoRowMap maps each reference number to the bill that last used it, because later puts
        // overwrite earlier ones, so refNoValidate reports batch-level reference errors on that
        // bill. refNoEcoTypeMap maps a reference number to its change-BOM ids and the change-type
        // id each one used.
        Map<String, ExtendedDataEntity> refNoRowMap = new HashMap<>(16);
        Map<String, Map<Long, Long>> refNoEcoTypeMap = new HashMap<>(16); //实施号及行对应变更类型
        //连续断点的ECN单参数
        boolean isOpenCP = PdmParamSetHelper.getBooleanParamValue("ECNOpeContinuesPoint");
        //是否启用时间顺延
        boolean isTimeCarried = BomReplaceUtils.isTimeCarried();

        // Collects the change-BOM ids of all bills and loads their data once, before the loop.
        // Each product row then finds its change BOM in ecoBomDataMap by ecobomid instead of
        // querying for it.
        Set<Long> ecoBomIdSet = getEcoBomIdSet(objs);

        Map<Long, DynamicObject> ecoBomDataMap = getEcoBomDatas(ecoBomIdSet);

        for (ExtendedDataEntity obj : objs) {
            DynamicObject dObject = obj.getDataEntity();
            // Bills that are not BOM changes get no checks here and are also skipped in the
            // submission pass.
            if (!isBomChange(dObject)) {
                continue;
            }
            DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
            String billNo = dObject.getString("billno");
            // An empty product-entry list is the only error reported for such a bill. The whole
            // else branch is skipped, including the route-status, group-key and other-ECN checks.
            if (pentrys.isEmpty()) {
                this.addErrorMessage(obj, String.format(ResManager.loadKDString("变更单号%s的产品分录为空，不允许变更。", "ECNNewSubmitValidator_21", "mmc-pdm-opplugin", new Object[0]), billNo));
            } else {
                String checkOrgMsg = checkOrgPermItem(dObject);
                // A failed organisation-permission check skips the rest of this bill, including
                // the checks after the product loop, because this `continue` belongs to the outer
                // loop over bills.
                if (!isNullString(checkOrgMsg)) {
                    this.addErrorMessage(obj, checkOrgMsg);
                    continue;
                }

                // These collections are reset for every bill. check maps material id + "+" +
                // number to the 1-based row of the first "B" row that used it. judgeSame holds
                // material and new-version keys of "D" rows. The two group-number sets hold
                // strings built from the product row's key and the group number. bomEntryIdSet
                // collects BOM entry ids of component rows that passed every check, for the
                // other-ECN check after the loop.
                Map<String, Integer> check = new HashMap<>(16); //顺延版本下校验产品编码是否重复
                Set<String> judgeSame = new HashSet<>(16);//判断是否存在初始版本且产品编码和新版本相同的行
                Set<String> chkHasKeyGroupNoAllSet = new HashSet<>(16);//产品物料所有成组号
                Set<String> chkHasKeyGroupNoSet = new HashSet<>(16);//产品物料所有主键存在的成组号
                Set<Long> bomEntryIdSet = new HashSet<>(16);//存BOM分录行，校验是否存在其它变更中的变更数据
                int pentrySize = pentrys.size();
                DynamicObject org = dObject.getDynamicObject("org");
                for (int i = 0; i < pentrySize; i++) {
                    DynamicObject entry = pentrys.get(i);
                    DynamicObject bom = entry.getDynamicObject("pentrybom");
                    DynamicObject bomType = entry.getDynamicObject("bomtype");
                    String versionCtr = entry.getString("entryversioncontrol");
                    // Only rows whose version control is not "D" must point to an existing BOM. A
                    // "D" row, which the purpose message below treats as an initial version, may have
                    // none.
                    if (!"D".equals(versionCtr)) {
                        if (bom == null) {
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，数据校验出错，BOM编码不存在。", "ECNNewSubmitValidator_22", "mmc-pdm-opplugin", new Object[0]), i + 1));
                            continue;
                        }
                    }
                    DynamicObject product = entry.getDynamicObject("proentrymaterial");
                    DynamicObject mater = entry.getDynamicObject("proentrymaterialid");
                    // Either the product field or the master material field must be filled. If
                    // only the product is set, its masterid fills in the material below, so the
                    // rest of the row always works with the master material.
                    if ((product == null) && (mater == null)) {
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("%1$s：第%2$s条产品分录未录入物料信息。", "ECNNewSubmitValidator_23", "mmc-pdm-opplugin", new Object[0]), billNo, i + 1));
                        continue;
                    }
                    if (mater == null && product != null) {
                        mater = product.getDynamicObject("masterid");
                    }

                    // A variant material is reported but the row is not skipped, so later checks
                    // on the same row can add more errors.
                    if (mater!=null && mater.containsProperty("isvariant")&&mater.getBoolean("isvariant")) {
                        String s = String.format(ResManager.loadKDString("物料%1$s：变式物料不允许维护BOM结构。", "ECNNewSaveValidator_8", "mmc-pdm-opplugin", new Object[0]), mater.getString("number"));
                        this.addErrorMessage(obj,s);
                    }

                    if (bomType == null) {
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，BOM类型必录。", "ECNNewSubmitValidator_54", "mmc-pdm-opplugin", new Object[0]), i + 1));
                        continue;
                    }
                    // The row's BOM type must be the same record, compared by primary key, as the
                    // type stored on the referenced BOM.
                    if ((bom != null) && (!bomType.getPkValue().equals(bom
                            .getDynamicObject("type")
                            .getPkValue()))) {
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，BOM类型与BOM对应的类型不一致。", "ECNNewSubmitValidator_75", "mmc-pdm-opplugin", new Object[0]), i + 1));
                        continue;
                    }
                    // For "D" rows the BOM type's purpose must be "A", which the message calls
                    // manufacturing.
                    if (("D".equals(versionCtr)) && (!"A".equals(bomType.getString("purpose")))) {
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，初始版本下BOM类型的用途不为【制造】， 不允许。", "ECNNewSubmitValidator_55", "mmc-pdm-opplugin", new Object[0]), i + 1));
                        continue;
                    }
                    // When only the master material is given and the BOM type needs production
                    // info, the production info for that material and the bill's org must exist
                    // and be marked as a main product. On success it is written into
                    // proentrymaterial, so this validator also changes the entity it checks.
                    if (product == null) {
                        //校验物料是否是可生产
                        if (isNeedMaterialMft(bomType)) {
                            DynamicObject mft = MaterialMftQueryHelper.getDataCacheByMaterial(mater, org);
                            if (mft == null || !mft.getBoolean("ismainproduct")) {
                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("%1$s：第%2$s条产品分录的产品编码没有对应的物料生产信息，或者物料生产信息不是可主产品。", "ECNNewSubmitValidator_93", "mmc-pdm-opplugin", new Object[0]), billNo, i + 1));
                                continue;
                            } else {
                                entry.set("proentrymaterial", mft);
                            }
                        }
                    }
                    // The material can still be null here only if the product has no masterid. The
                    // row is then skipped without its own error.
                    if (mater == null) {
                        continue;
                    }
                    String pMaterPK = mater.getString("id");
                    String materialNum = mater.getString("number");

                    Date pentryvaliddate = entry.getDate("pentryvaliddate");
                    // A missing effective date reports an error and skips every later check for
                    // this row, because those checks sit in the else branch. The loop then moves
                    // on to the next product row.
                    if (pentryvaliddate == null) {
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录数据校验出错，生效日期为空。", "ECNNewSubmitValidator_3", "mmc-pdm-opplugin", new Object[0]), i + 1));
                    } else {
                        String entryversioncontrol = entry.getString("entryversioncontrol");
                        DynamicObject pentryoldversion = entry.getDynamicObject("pentryoldversion");
                        DynamicObject pentrynewversion = entry.getDynamicObject("pentrynewversion");
                        // A new version is needed for "C" and "D" rows only when
                        // BOMVersionUtil.isNeedVersion says versions apply to this bill and row.
                        if ((pentrynewversion == null) && (entryversioncontrol.equals("C") || entryversioncontrol.equals("D")) && BOMVersionUtil.isNeedVersion(true, dObject, entry)) {
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，请填写新版本。", "ECNNewSubmitValidator_4", "mmc-pdm-opplugin", new Object[0]), i + 1));
                            continue;
                        }
                        // Among "B" rows of one bill, a material may appear only once. For
                        // example, if rows 2 and 5 share a material, check holds 2 under its key,
                        // and row 5 reports both row numbers. A "B" row always needs a new
                        // version, with no isNeedVersion test.
                        if (entryversioncontrol.equals("B")) {
                            String key = pMaterPK + "+" + materialNum;
                            Object value = check.get(key);
                            if (value != null) {
                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录、第%2$s条产品分录“%3$s”产品编码相同，不能同时进行顺延版本变更。", "ECNNewSubmitValidator_24", "mmc-pdm-opplugin", new Object[0]), check.get(key), i + 1, materialNum));
                                continue;
                            }

                            check.put(key, i + 1);
                            if (pentrynewversion == null) {
                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，请填写新版本。", "ECNNewSubmitValidator_4", "mmc-pdm-opplugin", new Object[0]), i + 1));
                                continue;
                            }
                        }

                        // For "D" and "B" rows, the auxiliary property must be filled when
                        // BomMaterialAuxPropHelper says it is required for this material in the
                        // bill's org.
                        if (("D".equals(versionCtr)) || ("B".equals(versionCtr))) {
                            DynamicObject bomauxproperty = entry.getDynamicObject("bomauxproperty");
                            boolean auxIsMustInput = BomMaterialAuxPropHelper.isMustInput(mater.getLong("id"), org.getLong("id"));
                            if ((auxIsMustInput) && (null == bomauxproperty)) {
                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，数据校验出错，辅助属性不存在,请填写。", "ECNNewSubmitValidator_25", "mmc-pdm-opplugin", new Object[0]), i + 1));
                                continue;
                            }
                        }
                        // Two "D" rows in one bill may not share both the material and the new
                        // version. The key is the material key and the version key joined by "_".
                        if (("D".equals(versionCtr)) && (pentrynewversion != null)) {
                            String materialVersionKey = mater.getPkValue() + "_" + pentrynewversion.getPkValue();
                            if (!judgeSame.add(materialVersionKey)) {
                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，存在初始版本，产品编码，新版本相同的分录，请修改。", "ECNNewSubmitValidator_26", "mmc-pdm-opplugin", new Object[0]), i + 1));
                                continue;
                            }
                        }
                        //BOM类型中配置的BOM版本规则
                        DynamicObject bomTypeRule = BOMVersionUtil.getBomTypeDefVersionRule(bomType);
                        // For "B" and "D" rows, the new version must follow the BOM type's version
                        // rule. The bomType null test is always true here, because a null type
                        // already skipped the row above.
                        if ((("B".equals(versionCtr)) || ("D".equals(versionCtr))) &&
                                (pentrynewversion != null) && (bomType != null) &&
                                (!BOMVersionUtil.checkIsSameRule(bomTypeRule, pentrynewversion))) {
                            DynamicObject versionRule = BOMVersionUtil.getVersionRule(pentrynewversion);
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，新版本号对应的版本规则“%2$s”与BOM类型的版本规则“%3$s”不一致，请修改。", "ECNNewSubmitValidator_101", "mmc-pdm-opplugin", new Object[0]), i + 1, versionRule.getString("number"), bomTypeRule.getString("number")));
                            continue;
                        }
                        // Applies only to rows with an existing BOM, not in "D" mode, and with an
                        // old version. The BOM type is reloaded from cache to read isversionvalid.
                        if ((bom != null) && (!"D".equals(versionCtr))) {
                            DynamicObject bomtype = bom.getDynamicObject("type");
                            if ((bomtype != null) && (pentryoldversion != null)) {
                                DynamicObject newtype = BusinessDataServiceHelper.loadSingleFromCache(bomtype.getPkValue(), "mpdm_bomtype",
                                        "isversionvalid");

                                // If the BOM type does not allow versions to be valid at the same
                                // time, a "B" row's effective date must not be earlier, to the
                                // second, than the old version's effectdate. An equal time passes
                                // because only a result below zero fails.
                                if (!(newtype.getBoolean("isversionvalid")) && (entryversioncontrol.equals("B"))) {
                                    Date oldvaliddate = pentryoldversion.getDate("effectdate");
                                    if (sdf.format(pentryvaliddate).compareTo(sdf.format(oldvaliddate)) < 0) {
                                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，BOM类型不允许版本同时有效，且生效时间应大于旧版本的生效时间，请修改。", "ECNNewSubmitValidator_7", "mmc-pdm-opplugin", new Object[0]), i + 1));
                                        continue;
                                    }
                                }
                            }
                        }

                        // Inherited check for another ECN bill on the same BOM. Any message it
                        // returns is reported and the row is skipped.
                        String chkExistsEcnMsg = checkExistsEcnBill(dObject, bom);
                        if (!isNullString(chkExistsEcnMsg)) {
                            this.addErrorMessage(obj, chkExistsEcnMsg);
                            continue;
                        }

                        Long ecobomid = entry.getLong("ecobomid");
                        // A row without a change BOM stops the product loop for this bill with
                        // `break`, so later product rows are not checked. The per-bill checks
                        // after the loop still run.
                        if (PlatformUtils.isNullLong(ecobomid)) {
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s行产品分录，工程变更BOM为空，不允许变更。", "ECNNewSubmitValidator_10", "mmc-pdm-opplugin", new Object[0]), i + 1));
                            break;
                        }
                        // The change BOM preloaded before the bill loop. Its component and co-product collections
                        // drive the rest of the row's checks.
                        DynamicObject pEntryBOMDO = ecoBomDataMap.get(ecobomid);
                        //顺延版本时，对物料生产信息已禁用的组件物料给出提示
                        if ("B".equals(versionCtr)){
                            // For "B" rows, component materials whose production info is missing
                            // or disabled give warnings only. They do not block the submit.
                            removeDisabledEntryForEcoBom(obj,pEntryBOMDO,bom,bomType,i+1);
                        }
                        DynamicObjectCollection entrys = pEntryBOMDO.getDynamicObjectCollection("entry");
                        DynamicObjectCollection copentrys = pEntryBOMDO.getDynamicObjectCollection("copentry");

                        // If both the component and co-product change lists are empty, this
                        // `break` also ends the product loop for this bill.
                        if (PlatformUtils.isNullCollection(entrys) && PlatformUtils.isNullCollection(copentrys)) {
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s行产品分录，组件分录及产联关系分录的变更信息均为空，不允许变更。", "ECNNewSubmitValidator_11", "mmc-pdm-opplugin", new Object[0]), i + 1));
                            break;
                        }

                        DynamicObject bomMaterialMaster = pEntryBOMDO.getDynamicObject("materialid");
                        DynamicObject ecoType = entry.getDynamicObject("ecotype");
                        // These flags decide how key flags without a value are treated. In edit
                        // mode a ticked reference key or group key with no value is an error.
                        // Otherwise the flag is quietly cleared below.
                        boolean isEditRefKeyType = EcoUtils.isEditMode(ecoType, "refkeytype");
                        boolean isEditGroupKeyType = EcoUtils.isEditMode(ecoType, "groupkeytype");

                        if (!PlatformUtils.isNullCollection(copentrys)) {
                            String ecoTypeStatusType = ecoType.getString("statustype");
                            // Co-product changes are allowed only when the change type's
                            // statustype is "A", which the message describes as audit with
                            // automatic evaluation completed.
                            if (!"A".equals(ecoTypeStatusType)) {
                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s行产品分录，存在联副产品变更，但变更类型的评估状态类型不是“审核自动评估完成”，不允许操作。", "ECNNewSubmitValidator_12", "mmc-pdm-opplugin", new Object[0]), i + 1));
                                break;
                            }
                        }
                        // Loaded from the existing BOM through inherited queries: the material ids
                        // of its components and of its co-products. New component rows add to the
                        // first set and new co-product rows add to the second, so one material
                        // cannot appear in both lists.
                        Set<Long> bomEntryMaterialIdSet = new HashSet<>(16);
                        Set<Long> bomCopEntryMaterialIdSet = new HashSet<>(16);
                        if (bom != null) {
                            this.queryMftBomCopEntryIdSet(bom.getLong("id"), bomCopEntryMaterialIdSet);
                            this.queryMftBomEntryIdSet(bom.getLong("id"), bomEntryMaterialIdSet);
                        }

                        // Scoped to one product row. They record the first act time and the first
                        // reference number seen for each replace-group number, and later rows of
                        // that group are compared against them.
                        Map<String, Date> replaceGroupMap = new HashMap<>(16);
                        Map<String, String> replaceGroupRefNoMap = new HashMap<>(16);
                        // index always equals j + 1 and serves as the 1-based component row number
                        // in messages.
                        int index = 0;
                        int entrySize = entrys.size();
                        for (int j = 0; j < entrySize; j++) {
                            DynamicObject entryentity = entrys.get(j);
                            index++;
                            String entrymode = entryentity.getString("entrymode");
                            // A blank row mode reports an error and skips every other check for
                            // this component row.
                            if (StringUtils.isBlank(entrymode)) {
                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，行标识为空。", "ECNNewSubmitValidator_13", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                            } else {
                                String entrytype = entryentity.getString("entrytype");
                                String entrymaterialattr = entryentity.getString("entrymaterialattr");
                                // Component type "A" rows in mode "A" or "C" need a component
                                // material. The extra version rule below applies when the material
                                // attribute is not the purchased-part value and the BOM type is
                                // versioned.
                                if ("A".equals(entrytype)) {
                                    if ((StringUtils.equals("A", entrymode)) || (StringUtils.equals("C", entrymode))) {
                                        DynamicObject entrymaterial = entryentity.getDynamicObject("entrymaterial");
                                        DynamicObject entrymaterialid = entryentity.getDynamicObject("entrymaterialid");
                                        if ((entrymaterial == null) && (entrymaterialid == null)) {
                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，未录入组件编码。", "ECNNewSubmitValidator_65", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                            continue;

                                        }
                                    }
                                    //若BOM类型开启版本管理，且组件类型为库存件时，组件属性值不等于外购件时校验“版本号”必填。
                                    if((!MaterialAttrEnum.PURCHASEDPART.getValue().equalsIgnoreCase(entrymaterialattr))&&bomType.getBoolean("isversion")){
                                        if ((StringUtils.equals("A", entrymode)) || (StringUtils.equals("C", entrymode))) {
                                            DynamicObject entryversion = entryentity.getDynamicObject("entryversion");
                                            if (entryversion == null){
                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，BOM类型开启版本管理，组件类型为库存时版本号必录。", "ECNNewSubmitValidator_63", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                                continue;
                                            }
                                        }
                                    }

                                } else if ("B".equals(entrytype)) {
                                    if ((StringUtils.equals("A", entrymode)) || (StringUtils.equals("C", entrymode))) {
                                        if (entryentity.getDynamicObject("featuretype") == null) {
                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，未录入特征类。", "ECNNewSubmitValidator_72", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                            continue;
                                        }
                                    }
                                }

                                // A missing act time skips the rest of the row, including
                                // reference and group bookkeeping, so that row's reference number
                                // never reaches the batch-level checks.
                                if (entryentity.getDate("acttime") == null) {
                                    addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，实施时间为空。", "ECNNewSubmitValidator_99", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                } else {
                                    String entryRefNo = entryentity.getString("entryrefno");
                                    String groupNo = entryentity.getString("entrygroupno");
                                    String estimateStatus = entryentity.getString("estimatestatus");

                                    // The refkey flag is cleared on the entity when the change
                                    // type does not edit reference keys. That lets the row
                                    // continue instead of failing.
                                    if (entryentity.getBoolean("refkey") && PlatformUtils.isNullString(entryRefNo)) {
                                        if (isEditRefKeyType) {
                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，勾选了关联主键，但未录入关联实施号。", "ECNNewSubmitValidator_48", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                            continue;
                                        }
                                        entryentity.set("refkey", false);
                                    }

                                    if (entryentity.getBoolean("groupkey") && PlatformUtils.isNullString(groupNo)) {
                                        if (isEditGroupKeyType) {
                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，勾选了成组主键，但未录入成组号。", "ECNNewSubmitValidator_49", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                            continue;
                                        }
                                        entryentity.set("groupkey", false);
                                    }

                                    // Rows with estimate status "C" or with no reference number
                                    // add nothing to the batch sets. Status "B" goes to refNoSetB
                                    // and any other status goes to refNoSetA. Both are later
                                    // checked for numbers that are already finished.
                                    if ((!estimateStatus.equals("C")) && (!PlatformUtils.isNullString(entryRefNo))) {
                                        refNoSet.add(entryRefNo);
                                        if (estimateStatus.equals("B")) {
                                            refNoSetB.add(entryRefNo);
                                        } else {
                                            refNoSetA.add(entryRefNo);
                                        }

                                        //当前是否编辑关联主键
                                        if ((isEditRefKeyType) && entryentity.getBoolean("refkey")) {
                                            if (!refNoRepeatSet.add(entryRefNo)) {
                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，关联实施号%3$s，存在多个勾选的关联主键。", "ECNNewSubmitValidator_47", "mmc-pdm-opplugin", new Object[0]), i + 1, index, entryRefNo));
                                                continue;
                                            }
                                            if (!"E".equals(entrymode)) {
                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，关联主键只允许存在于失效行上。", "ECNNewSubmitValidator_73", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                                continue;
                                            }
                                        }

                                        // The first change type stored for a reference number
                                        // becomes its baseline. For example, if number R was first
                                        // seen with change type 10 and a later row uses R with
                                        // change type 11, the later row fails. Each passing row
                                        // records its change-BOM id and change type under R.
                                        if (ecoType != null) {
                                            Map<Long, Long> oldEcoBomMap = refNoEcoTypeMap.get(entryRefNo);
                                            if (oldEcoBomMap == null) {
                                                oldEcoBomMap = new HashMap<>(16);
                                            }
                                            Long oldEcotypeId = PlatformUtils.getFirstLongValueFromMap(oldEcoBomMap);
                                            //不同变更单存在同一个实施号，且变更类型不同
                                            if ((!PlatformUtils.isNullLong(oldEcotypeId)) && (!oldEcotypeId.equals(ecoType.getLong("id")))) {
                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，不允许实施号“%3$s”存在不同的变更类型。", "ECNNewSubmitValidator_70", "mmc-pdm-opplugin", new Object[0]), i + 1, index, entryRefNo));
                                                continue;
                                            }
                                            oldEcoBomMap.put(ecobomid, ecoType.getLong("id"));
                                            refNoEcoTypeMap.put(entryRefNo, oldEcoBomMap);
                                        }
                                    }
                                    // Counts only when group keys are edited, the status is not
                                    // "C", and a group number is present. The pair of product-row
                                    // key and group number is recorded, and it is also recorded as
                                    // keyed when groupkey is ticked. After the product loop, any
                                    // recorded pair without a key is reported.
                                    if ((isEditGroupKeyType) && (!estimateStatus.equals("C")) && (!PlatformUtils.isNullString(groupNo))) {
                                        chkHasKeyGroupNoAllSet.add(PlatformUtils.getUnionString(entry.getPkValue(), groupNo));
                                        if (entryentity.getBoolean("groupkey")) {
                                            chkHasKeyGroupNoSet.add(PlatformUtils.getUnionString(entry.getPkValue(), groupNo));
                                        }
                                    }
                                    if (!PlatformUtils.isNullString(entryRefNo)) {
                                        // Records the bill for this reference number even if the
                                        // row fails later. The last bill to use a number is the
                                        // one that gets refNoValidate's errors.
                                        refNoRowMap.put(entryRefNo, obj);
                                    }
                                    // Only modes "A", "C" and "E" get the detailed checks below.
                                    // Mode "B" rows, used by the "C" date check as the before-change side, skip
                                    // them.
                                    if ((StringUtils.equals("A", entrymode)) || (StringUtils.equals("C", entrymode)) || (StringUtils.equals("E", entrymode))) {
                                        DynamicObject entrymaterial = entryentity.getDynamicObject("entrymaterial");
                                        DynamicObject entrymaterialid = entryentity.getDynamicObject("entrymaterialid");
                                        Date acttime = entryentity.getDate("acttime");
                                        // A component may not be the BOM header's own material.
                                        // Both are compared by primary key as Long values.
                                        if ((entrymaterialid != null) && (((Long) entrymaterialid.getPkValue()).equals((Long) bomMaterialMaster.getPkValue()))) {
                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，组件编码与BOM表头的产品编码一致，不允许操作。", "ECNNewSubmitValidator_92", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                            continue;
                                        }
                                        // A new component is first added to the component set and
                                        // then checked against the co-product set. It is added
                                        // even when it then fails.
                                        if ((entrymaterialid != null) && StringUtils.equals("A", entrymode)) {
                                            bomEntryMaterialIdSet.add(entrymaterialid.getLong("id"));
                                            if (bomCopEntryMaterialIdSet.contains(entrymaterialid.getLong("id"))) {
                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，组件编码%3$s在联副产品分录中已经存在，不允许操作。", "ECNNewSubmitValidator_95", "mmc-pdm-opplugin", new Object[0]), i + 1, index, entrymaterialid.getString("number")));
                                                continue;
                                            }
                                        }
                                        if ((entrymaterialid != null) && entrymaterialid.containsProperty("isvariant") && entrymaterialid.getBoolean("isvariant")) {
                                            String s = String.format(ResManager.loadKDString("第%1$s条产品分录，物料%2$s：变式物料不能作为BOM的组件。", "ECNNewSubmitValidator_199", "mmc-pdm-opplugin", new Object[0]), i + 1, entrymaterialid.getString("number"));
                                            this.addErrorMessage(obj, s);
                                        }
                                        DynamicObject entryversion = entryentity.getDynamicObject("entryversion");
                                        boolean isversion = bomType.getBoolean("isversion");
                                        DynamicObject material = entrymaterialid;
                                        if (material != null) {
                                            if ((StringUtils.equals("C", entrymode)) || (StringUtils.equals("A", entrymode))) {
                                                boolean materIsVersion = material.getBoolean("isenablematerialversion");
                                                if (entrymaterial != null) {
                                                    String materialattr = entrymaterial.getString("materialattr");
                                                    // isAttrVersionMissing is true when the BOM type is versioned, the
                                                    // row has no version, and the stock material's
                                                    // attribute is one of the three codes the message
                                                    // lists. isMaterialVersionMissing is true whenever the component's
                                                    // master material has version management and no
                                                    // version is filled.
                                                    boolean isAttrVersionMissing = (isversion) && (entryversion == null) && (("10050".equals(materialattr)) || ("10020".equals(materialattr)) || ("10030".equals(materialattr)));
                                                    if (isAttrVersionMissing) {
                                                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s行产品分录，第%2$s行组件分录，组件“物料属性”为自制|委外|虚拟，请填写“版本号”。", "ECNNewSubmitValidator_28", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                                        continue;
                                                    }

                                                }

                                                boolean isMaterialVersionMissing = (materIsVersion) && (entryversion == null);
                                                if (isMaterialVersionMissing) {
                                                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s行产品分录，第%2$s行组件分录，组件物料启用版本管理，请填写“版本号”。", "ECNNewSubmitValidator_29", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                                    continue;
                                                }
                                            }

                                        } else if ("A".equals(entryentity.getString("entrytype"))) {
                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s行产品分录，第%2$s行组件分录，组件类型为库存，但未录入组件物料信息。", "ECNNewSubmitValidator_52", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                            continue;
                                        }
                                        if (((StringUtils.equals("C", entrymode))) || (StringUtils.equals("A", entrymode))) {
                                            // A filled component version in mode "A" or "C" must
                                            // follow the same version rule as the BOM type.
                                            if ((entryversion != null) && (!BOMVersionUtil.checkIsSameRule(bomTypeRule, entryversion))) {
                                                DynamicObject versionRule = BOMVersionUtil.getVersionRule(entryversion);
                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s行组件分录，版本号对应的版本规则“%3$s”与BOM类型的版本规则“%4$s”不一致，请修改。", "ECNNewSubmitValidator_102", "mmc-pdm-opplugin", new Object[0]), i + 1, index, versionRule.getString("number"), bomTypeRule.getString("number")));
                                                continue;
                                            }
                                        }
                                        if (("B".equals(entryentity.getString("entrytype"))) && (entryentity.get("featuretype") == null)) {
                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s行产品分录，第%2$s行组件分录，组件类型为选项，但未录入特征类。", "ECNNewSubmitValidator_53", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                            continue;
                                        }
                                        Date entryvaliddate = entryentity.getDate("entryvaliddate");
                                        // Both effective and expiry dates are required, and the
                                        // round trip through sd compares them by calendar day
                                        // only. An equal effective and expiry day passes. The
                                        // ParseException branch reports the parser's message.
                                        if (entryvaliddate == null) {
                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，生效日期为空。", "ECNNewSubmitValidator_30", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                            continue;
                                        }
                                        Date entryinvaliddate = entryentity.getDate("entryinvaliddate");
                                        if (entryinvaliddate == null) {
                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，失效日期为空。", "ECNNewSubmitValidator_15", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                            continue;
                                        }
                                        Date entryinvaliddatetrans = null;
                                        Date entryvaliddatetrans = null;
                                        try {
                                            entryinvaliddatetrans = sd.parse(sd.format(entryinvaliddate));
                                            entryvaliddatetrans = sd.parse(sd.format(entryvaliddate));
                                        } catch (ParseException e) {
                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，%3$s", "ECNNewSubmitValidator_31", "mmc-pdm-opplugin", new Object[0]), i + 1, index, e.getMessage()));
                                            continue;
                                        }
                                        if (entryvaliddatetrans.compareTo(entryinvaliddatetrans) > 0) {
                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，组件分录的失效日期应大于等于生效日期。", "ECNNewSubmitValidator_16", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                            continue;
                                        }
                                        // A "C" row is paired with the first "B" row of this
                                        // change BOM that has the same entrybomentryid. The date
                                        // ECNNewUtil.setDateSubOne returns for the new effective
                                        // date must not be earlier than that "B" row's effective
                                        // date. Without a matching "B" row the check is skipped.
                                        if (StringUtils.equals("C", entrymode)) {
                                            Long entrybomentryid = entryentity.getLong("entrybomentryid");
                                            Optional<DynamicObject> optional = entrys.stream().filter(f -> "B".equals(f.getString("entrymode")) && Objects.equals(entrybomentryid, f.getLong("entrybomentryid"))).findFirst();
                                            if (optional.isPresent()) {
                                                DynamicObject dynamicObject = optional.get();
                                                Date entryvaliddateBefore = dynamicObject.getDate("entryvaliddate");
                                                if (entryvaliddateBefore != null && ECNNewUtil.setDateSubOne(entryvaliddate).compareTo(entryvaliddateBefore) < 0) {
                                                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，变更后生效时间早于变更前组件生效时间。", "ECNNewSubmitValidator_34", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                                    continue;
                                                }
                                            }
                                        }
                                        Long ecoBomEntryId = entryentity.getLong("id");
                                        boolean isExistsECN = false;
                                        // The existing-ECN lookup runs only when the
                                        // continuous-breakpoint parameter is on, because
                                        // isExistsECN is read only together with isOpenCP.
                                        if (isOpenCP) {
                                            isExistsECN = this.chekIsExistsContinuesEcn(ecoBomEntryId);
                                        }
                                        if (StringUtils.equals("E", entrymode) || StringUtils.equals("B", entrymode) || StringUtils.equals("C", entrymode)) {
                                            // For modes "B" and "E", the act time must be strictly
                                            // later, to the second, than the effective date. An
                                            // equal value fails because the test is <= 0. This
                                            // check is waived when continuous breakpoints are on
                                            // and the entry already has such an ECN.
                                            if (((StringUtils.equals("B", entrymode)) || (StringUtils.equals("E", entrymode))) && (acttime != null)
                                                    && (sdf.format(acttime).compareTo(sdf.format(entryvaliddate)) <= 0)) {
                                                if (isOpenCP && isExistsECN) {
                                                    //支持连续断点，且已经存在ECN单据时，不强控
                                                } else {
                                                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，实施时间不能小于等于组件生效时间。", "ECNNewSubmitValidator_35", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                                    continue;
                                                }
                                            }
                                            // For modes "B", "C" and "E", the act time may equal
                                            // but not pass the expiry date to the second. The same
                                            // continuous-breakpoint waiver applies.
                                            if ((acttime != null) && (sdf.format(acttime).compareTo(sdf.format(entryinvaliddate)) > 0)) {
                                                //支持连续断点，且已经存在ECN单据时，不强控
                                                if (isOpenCP && isExistsECN) {
                                                } else {
                                                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，实施时间不能大于组件失效时间。", "ECNNewSubmitValidator_33", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                                    continue;
                                                }
                                            }
                                        }

                                        // For invalidation rows on a bill row with version control
                                        // "A" that points to a manufacturing BOM entry, three
                                        // checks run against data outside this bill. No other
                                        // audited bill may be invalidating the same entry. No
                                        // continuous-breakpoint bill may reuse the reference
                                        // number. The act time must fall within the entry's
                                        // current dates.
                                        if ((StringUtils.equals("E", entrymode)) && ("A".equals(versionCtr))) {
                                            Long bomentryId = entryentity.getLong("entrybomentryid");
                                            if (!PlatformUtils.isNullLong(bomentryId)) {
                                                Set<Long> mftBomEntryIdSet = new HashSet<Long>(16);
                                                mftBomEntryIdSet.add(bomentryId);
                                                String otherEcnBillNo = EcoUtils.getAduitEcnBill(mftBomEntryIdSet, dObject.getLong("id"), entrymode);
                                                if (otherEcnBillNo != null && !"".equals(otherEcnBillNo)) {
                                                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录,不允许同时存在多张失效的工程变更数据,其他工程变更单号为“%3$s”。", "ECNNewSubmitValidator_68", "mmc-pdm-opplugin", new Object[0]), i + 1, index, otherEcnBillNo));
                                                    continue;
                                                }

                                                if (!PlatformUtils.isNullString(entryRefNo)) {
                                                    Map<Long, String> chkRefPointMaps = EcoUtils.getRefNoContinuPointEcnData(entryRefNo, mftBomEntryIdSet, dObject.getLong("id"));
                                                    if (chkRefPointMaps != null && chkRefPointMaps.get(bomentryId) != null) {
                                                        String otherEcnNo = chkRefPointMaps.get(bomentryId);
                                                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，对应的连续断点变更单%3$s存在相同的关联实施号,不允许。", "ECNNewSubmitValidator_69", "mmc-pdm-opplugin", new Object[0]), i + 1, index, otherEcnNo));
                                                        continue;
                                                    }
                                                }

                                                Map<Long, DynamicObject> mftBomEntryDataMap = EcoUtils.getMftBomEntryData(mftBomEntryIdSet);
                                                DynamicObject mftentry = mftBomEntryDataMap == null ? null : mftBomEntryDataMap.get(bomentryId);
                                                if (mftentry != null) {
                                                    // The local dates are replaced with the
                                                    // manufacturing BOM entry's current effective and
                                                    // expiry dates. The act time is then checked again
                                                    // against them, with the same rules and waiver as above.
                                                    entryvaliddate = mftentry.getDate("entryvaliddate");
                                                    entryinvaliddate = mftentry.getDate("entryinvaliddate");
                                                    if ((acttime != null) && (sdf.format(acttime).compareTo(sdf.format(entryvaliddate)) <= 0)) {
                                                        //支持连续断点，且已经存在ECN单据时，不强控
                                                        if (isOpenCP && isExistsECN) {
                                                        } else {
                                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，实施时间不能小于等于BOM分录最新组件生效时间。", "ECNNewSubmitValidator_66", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                                            continue;
                                                        }
                                                    }
                                                    if ((acttime != null) && (sdf.format(acttime).compareTo(sdf.format(entryinvaliddate)) > 0)) {
                                                        //支持连续断点，且已经存在ECN单据时，不强控
                                                        if (isOpenCP && isExistsECN) {
                                                        } else {
                                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，实施时间不能大于BOM分录最新组件失效时间。", "ECNNewSubmitValidator_67", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                                            continue;
                                                        }
                                                    }

                                                }

                                            }
                                        }
                                        DynamicObjectCollection qtyentry = entryentity.getDynamicObjectCollection("qtyentry");
                                        String entryqtytype = MMCUtils.getDynamicObjectStringData(entryentity, "entryqtytype");
                                        // Quantity type "C", which the message calls ladder, needs
                                        // at least one ladder-quantity row. On this error the else
                                        // branch is skipped, so the aux-property, replace-group
                                        // and bomEntryIdSet steps do not run for this row.
                                        if (("C".equalsIgnoreCase(entryqtytype)) && ((qtyentry == null) || qtyentry.isEmpty())) {
                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s行产品分录，第%2$s行组件分录，“用量类型”为阶梯时，阶梯用量分录不能为空。", "ECNNewSubmitValidator_17", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                        } else {
                                            // The auxiliary property is required only for the NEW
                                            // and EDIT modes of ECOEntryModeEnum, and only when
                                            // the helper marks it required for this material and
                                            // org.
                                            if ((entrymaterialid != null) && (((ECOEntryModeEnum.NEW.getValue()).equalsIgnoreCase(entrymode)) || ((ECOEntryModeEnum.EDIT.getValue()).equalsIgnoreCase(entrymode)))) {
                                                boolean auxIsMustInput = BomMaterialAuxPropHelper.isMustInput(entrymaterialid.getLong("id"), org.getLong("id"));
                                                if ((auxIsMustInput) && (MMCUtils.getDynamicObjectData(entryentity, "entryauxproperty") == null)) {
                                                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件,已启用辅助属性,请填写辅助属性。", "ECNNewSubmitValidator_32", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                                    continue;
                                                }
                                            }
                                            String replaceGroupNo = entryentity.getString("entryreplacegroup");
                                            // Modes "A" and "E" in the same replace group must
                                            // share one act time to the second, unless time
                                            // carrying is on. They must also share one reference
                                            // number as judged by PlatformUtils.isDiffString. The
                                            // first row of each group sets both values.
                                            if ((replaceGroupNo != null) && (!"".equals(replaceGroupNo)) && (((StringUtils.equals("A", entrymode)) || (StringUtils.equals("E", entrymode))))) {
                                                Date groupActtime = replaceGroupMap.get(replaceGroupNo);
                                                if (groupActtime == null) {
                                                    replaceGroupMap.put(replaceGroupNo, acttime);
                                                } else if ((!isTimeCarried) && (sdf.format(groupActtime).compareTo(sdf.format(acttime)) != 0)) {
                                                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件编码%3$s，相同的替代组号对应的实施时间不同。", "ECNNewSubmitValidator_97", "mmc-pdm-opplugin", new Object[0]), i + 1, index, entrymaterialid.getString("number")));
                                                    continue;
                                                }
                                                String oldRefno = replaceGroupRefNoMap.get(replaceGroupNo);
                                                if (oldRefno == null) {
                                                    replaceGroupRefNoMap.put(replaceGroupNo, entryRefNo);
                                                } else if (PlatformUtils.isDiffString(oldRefno, entryRefNo)) {
                                                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件编码%3$s，相同的替代组号对应的关联实施号不同。", "ECNNewSubmitValidator_98", "mmc-pdm-opplugin", new Object[0]), i + 1, index, entrymaterialid.getString("number")));
                                                    continue;
                                                }
                                            }
                                            Long bomentryId = entryentity.getLong("entrybomentryid");
                                            // Only component rows that got past every check above
                                            // add their BOM entry id. That feeds the
                                            // other-unfinished-ECN query after the product loop.
                                            if (!PlatformUtils.isNullLong(bomentryId)) {
                                                bomEntryIdSet.add(bomentryId);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // If group-number validation fails, co-product validation is skipped for
                        // this product row only. The loop then moves on to the next product row.
                        if (!groupNoValidate(entry, entrys, obj)) {
                            continue;
                        }

                        // Receives the two material-id sets just updated by the component rows, so
                        // a co-product that matches a newly added component is caught. It also
                        // receives the product row's 0-based position.
                        copEntryValidate(obj, copentrys, i, bomMaterialMaster, versionCtr, bomEntryMaterialIdSet, bomCopEntryMaterialIdSet, bomTypeRule);
                    }
                }
                // Runs once per bill after all product rows, and a message skips the remaining
                // per-bill checks.
                String statusMsg = checkBomRtIsAuditStatus(dObject);
                if (statusMsg != null && !"".equals(statusMsg)) {
                    this.addErrorMessage(obj, statusMsg);
                    continue;
                }
                // Every group number recorded in the component loop needs at least one keyed row for the same
                // product row. PlatformUtils.getGroupNo takes the group number back out of the
                // joined string for the message.
                if (!chkHasKeyGroupNoAllSet.isEmpty()) {
                    for (String groups : chkHasKeyGroupNoAllSet) {
                        if (!chkHasKeyGroupNoSet.contains(groups)) {
                            String groupno = PlatformUtils.getGroupNo(groups);
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("成组号“%1$s”缺少主键。", "ECNNewSubmitValidator_51", "mmc-pdm-opplugin", new Object[0]), groupno));
                        }
                    }
                }
                //连续断点参数未开启，且当前变更单对应的组件行已存在未评估的其他断点变更单，则不允许通过
                if (!isOpenCP) {
                    if (!bomEntryIdSet.isEmpty()) {
                        Long ecnId = dObject.getLong("id");
                        Map<String, Object> otherEcnMap = EcoUtils.getEcnBomEntryNoEnd(bomEntryIdSet, ecnId);
                        if (otherEcnMap != null && !otherEcnMap.isEmpty()) {
                            String otherEcnBillNo = (String) otherEcnMap.get("ecobillno");
                            String entrydesc = (String) otherEcnMap.get("entrydesc");
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("BOM分录“%1$s”存在未评估完成的其它变更单“%2$s”，请先完成评估后再提交。", "ECNNewSubmitValidator_64", "mmc-pdm-opplugin", new Object[0]), entrydesc, otherEcnBillNo));
                        }
                    }
                }

            }
        }
        // Runs after every bill has been walked, because the reference-number sets and maps it
        // reads cover the whole batch.
        refNoValidate(refNoSet, refNoSetA, refNoSetB, refNoRowMap, refNoEcoTypeMap, ecoBomIdSet);
        // Read after refNoValidate so that reference-number errors also stop a bill from being
        // submitted.
        Set<Long> errorRowIndexSet = getErrorRowIndexSet();

        // An empty change-BOM object made only so pentrySubmit can get its entity type for
        // loading.
        DynamicObject submitObjTem = BusinessDataServiceHelper.newDynamicObject("pdm_ecobom");
        for (ExtendedDataEntity obj : objs) {
            DynamicObject dObject = obj.getDataEntity();
            if (!isBomChange(dObject)) {
                continue;
            }
            // Bills are matched to error records by primary key. Any error recorded so far, for
            // any row, keeps the whole bill from submission.
            if(errorRowIndexSet.contains(dObject.getPkValue())){
                continue;
            }
            DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
            pentrySubmit(pentrys, obj, submitObjTem);
        }

    }

    /**
     * Submits the change BOMs of the bill's "D" rows. Each loaded BOM gets a placeholder number
     * "temp_" plus its key when its number is blank, status "A", and the row's new version, looked
     * up by change-BOM id. If two rows share a change BOM, the later row's version wins. Any error
     * returned by the submit operation is added to this bill.
     */
    private void pentrySubmit(DynamicObjectCollection pentry, ExtendedDataEntity enobj, DynamicObject submitObjTem) {
        List<Long> list = new ArrayList<>(16);
        Map<Long, DynamicObject> versionMap = new HashMap<>(16);
        for (DynamicObject obj : pentry) {
            String controlVersion = obj.getString("entryversioncontrol");
            if ("D".equals(controlVersion)) {
                Long ecobomid = obj.getLong("ecobomid");
                list.add(ecobomid);
                versionMap.put(ecobomid, obj.getDynamicObject("pentrynewversion"));
            }
        }
        if (!list.isEmpty()) {
            DynamicObject[] col = BusinessDataServiceHelper.load(list.toArray(new Object[list.size()]), submitObjTem.getDynamicObjectType());
            for (DynamicObject dy : col) {
                String number = dy.getString("number");
                if (number == null || "".equals(number)) {
                    dy.set("number", "temp_" + dy.getPkValue());
                }
                dy.set("status", "A");
                dy.set("version", versionMap.get(dy.getPkValue()));
            }
            OperationResult result = OperationServiceHelper.executeOperate("submit", "pdm_ecobom", col, null);
            String submitErrorMsg = PlatformUtils.getErrorMsg(result);
            if (submitErrorMsg != null && !"".equals(submitErrorMsg)) {
                this.addErrorMessage(enobj, submitErrorMsg);
            }

        }
    }

    /**
     * 关联实施号校验
     *
     * @param refNoSet
     */
    public void refNoValidate(Set<String> refNoSet, Set<String> refNoSetA, Set<String> refNoSetB,
                               Map<String, ExtendedDataEntity> refNoRowMap,
                               Map<String, Map<Long, Long>> refNoEcoTypeMap,
                               Set<Long> ecoBomIdSet) {
        // Nothing in the batch had a reference number, so no query is made.
        if (refNoSet.isEmpty()) {
            return;
        }
        if (!refNoSetA.isEmpty()) {
            // Reference numbers that already have finished evaluation data are reported on the
            // bill that last used each number. The message lists the whole set of finished
            // numbers, so one bill can be shown several numbers. Sets A and B go through the same
            // check with the same flag.
            Set<String> existEndSet = EcoUtils.checkRefnoIsEnd(refNoSetA, false);
            if (!existEndSet.isEmpty()) {
                for (String refNo : existEndSet) {
                    ExtendedDataEntity obj = refNoRowMap.get(refNo);
                    if (obj != null) {
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("关联实施号“%1$s”已存在评估完成的数据，不允许录入。", "ECNNewSubmitValidator_74", "mmc-pdm-opplugin", new Object[0]), existEndSet.toString()));
                    }
                }
            }
        }
        if (!refNoSetB.isEmpty()) {
            Set<String> existEndSet = EcoUtils.checkRefnoIsEnd(refNoSetB, false);
            if (!existEndSet.isEmpty()) {
                for (String refNo : existEndSet) {
                    ExtendedDataEntity obj = refNoRowMap.get(refNo);
                    if (obj != null) {
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("关联实施号“%1$s”已存在评估完成的数据，不允许录入。", "ECNNewSubmitValidator_74", "mmc-pdm-opplugin", new Object[0]), existEndSet.toString()));
                    }
                }
            }
        }
        // Loads, for every reference number in the batch, the change-type id of each change BOM
        // that uses it, and passes ecoBomIdSet along. An empty or null result ends the check.
        Map<String, Map<Long, Long>> storedRefNoEcoTypeMap = EcoUtils.getRefnoEcoTypeMap(refNoSet, ecoBomIdSet);
        if (storedRefNoEcoTypeMap == null || storedRefNoEcoTypeMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Map<Long, Long>> storedRefNoEntry : storedRefNoEcoTypeMap.entrySet()) {
            String refNo = storedRefNoEntry.getKey();
            Map<Long, Long> ecoBomRefDataMap = refNoEcoTypeMap.get(refNo);
            // Numbers that the loop in validate did not record, which happens when no row had a
            // change type, are skipped.
            if (ecoBomRefDataMap == null) {
                continue;
            }
            //当前页面输入的实施号对应的变更类型
            Long currentEcoTypeId = PlatformUtils.getFirstLongValueFromMap(ecoBomRefDataMap);
            Map<Long, Long> storedEcoBomTypeMap = storedRefNoEntry.getValue();
            for (Map.Entry<Long, Long> ecoBomTypeEntry : storedEcoBomTypeMap.entrySet()) {
                Long ecoBomId = ecoBomTypeEntry.getKey();
                Long ecoTypeId = ecoBomTypeEntry.getValue();
                // A stored pair is ignored when its type is missing or zero, equals the batch's
                // type, or belongs to a change BOM that the batch already recorded for this
                // number. For example, if the batch has R with change BOM 1 and type 10, and the
                // stored data is {1:10, 2:11}, only change BOM 2 fails. The `break` limits each
                // reference number to one error.
                if (ecoTypeId == null || ecoTypeId.equals(0L) || currentEcoTypeId.equals(ecoTypeId) || ecoBomRefDataMap.containsKey(ecoBomId)) {
                    continue;
                }
                ExtendedDataEntity obj = refNoRowMap.get(refNo);
                if (obj != null) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("关联实施号“%1$s”对应的变更类型不唯一，不允许。", "ECNNewSubmitValidator_71", "mmc-pdm-opplugin", new Object[0]), refNo));
                    break;
                }
            }
        }
    }

    /**
     * 组件分录成组号校验
     *
     * @param pentry
     * @param entrys
     * @param enobj
     * @return
     */
    public boolean groupNoValidate(DynamicObject pentry, DynamicObjectCollection entrys, ExtendedDataEntity enobj) {

        // When group numbers are turned off, every group check is skipped and the caller goes on
        // to validate co-products.
        if (PlatformUtils.isDisableGroupNo()) {
            return true;
        }
        DynamicObject ecoType = pentry.getDynamicObject("ecotype");
        DynamicObject pmaterialid = pentry.getDynamicObject("proentrymaterialid");
        boolean isEditGroupKeyType = EcoUtils.isEditMode(ecoType, "groupkeytype");

        // All maps are keyed by group number alone, which is enough because the method sees the
        // components of one product row. addMap and disableMap record which groups have mode "A"
        // and mode "E" rows; their date values are never read. groupMap keeps the last reference
        // number per group, and hasKeyMap records whether each group has a keyed row.
        Map<String, Date> addMap = new HashMap<>(16);
        Map<String, Date> disableMap = new HashMap<>(16);
        boolean hasError = false;

        Set<String> existMulGroupKey = new HashSet<>(16);
        Map<String, String> groupMap = new HashMap<>(16);
        Map<String, Boolean> hasKeyMap = new HashMap<>(16);
        int size = entrys.size();
        for (int j = 0; j < size; j++) {
            DynamicObject entryentity = entrys.get(j);
            String entrygroupno = entryentity.getString("entrygroupno");
            if (PlatformUtils.isNullString(entrygroupno)) {
                continue;
            }
            String entryrefno = entryentity.getString("entryrefno");
            String entryMode = entryentity.getString("entrymode");
            Date actTime = entryentity.getDate("acttime");

            String keyString = entrygroupno;
            if ("A".equals(entryMode)) {
                addMap.put(keyString, actTime);
            } else if ("E".equals(entryMode)) {
                disableMap.put(keyString, actTime);
            }

            boolean isGroupKey = entryentity.getBoolean("groupkey");
            if (!hasKeyMap.containsKey(keyString)) {
                hasKeyMap.put(keyString, false);
            }

            // A ticked group key must sit on an invalidation row, must be the only key in its
            // group, and must have an act time. The row number in that message is j + 1.
            if (isGroupKey) {
                hasKeyMap.put(keyString, true);
                if (!"E".equals(entryMode)) {
                    this.addErrorMessage(enobj, String.format(ResManager.loadKDString("产品物料“%1$s”下的成组号“%2$s”的成组主键必须在失效行上，请修改。", "ECNNewSubmitValidator_58", "mmc-pdm-opplugin", new Object[0]), pmaterialid.getString("number"), entrygroupno));
                    hasError = true;
                }

                if (!existMulGroupKey.add(keyString)) {
                    this.addErrorMessage(enobj, String.format(ResManager.loadKDString("产品物料“%1$s”下的成组号“%2$s”存在多个成组主键，请修改。", "ECNNewSubmitValidator_42", "mmc-pdm-opplugin", new Object[0]), pmaterialid.getString("number"), entrygroupno));
                    hasError = true;
                }

                if (actTime == null) {
                    this.addErrorMessage(enobj, String.format(ResManager.loadKDString("产品物料“%1$s”下的第“%2$s”行数据为成组主键，但是实施时间为空，请修改。", "ECNNewSubmitValidator_45", "mmc-pdm-opplugin", new Object[0]), pmaterialid.getString("number"), j + 1));
                    hasError = true;
                }

            }

            // Each row with a reference number is compared with the last one stored for its group,
            // so two rows with different numbers produce an error.
            if (!PlatformUtils.isNullString(entryrefno)) {
                if (groupMap.containsKey(keyString)) {
                    String oldEntryrefno = groupMap.get(keyString);
                    if (!oldEntryrefno.equals(entryrefno)) {
                        this.addErrorMessage(enobj, String.format(ResManager.loadKDString("产品物料“%1$s”下的第“%2$s”行数据的成组号“%3$s”存在多个关联实施号，请修改。", "ECNNewSubmitValidator_57", "mmc-pdm-opplugin", new Object[0]), pmaterialid.getString("number"), j + 1, entrygroupno));
                        hasError = true;
                    }
                }
                groupMap.put(keyString, entryrefno);
            }
        }

        // The per-row errors above end the method before the group-pairing checks, so only the
        // first class of problem is reported.
        if (hasError) {
            return false;
        }

        // When group keys are edited, every group with a group number needs at least one keyed
        // row.
        if (isEditGroupKeyType) {
            for (Map.Entry<String, Boolean> datas : hasKeyMap.entrySet()) {
                if (!Boolean.TRUE.equals(datas.getValue())) {
                    String keyString = datas.getKey();
                    this.addErrorMessage(enobj, String.format(ResManager.loadKDString("产品物料“%1$s”下的成组号“%2$s”没有成组主键行。", "ECNNewSubmitValidator_59", "mmc-pdm-opplugin", new Object[0]), pmaterialid.getString("number"), keyString));
                    hasError = true;
                }
            }
        }

        // Each group with a new row needs an invalidation row. If any fails, the method returns
        // before the reverse check, so a group with only "A" rows never also reports a missing "A"
        // side for another group.
        for (Map.Entry<String, Date> addEntrys : addMap
                .entrySet()) {
            String keyString = addEntrys.getKey();
            if (!disableMap.containsKey(keyString)) {
                this.addErrorMessage(enobj, String.format(ResManager.loadKDString("产品物料“%1$s”下的成组号“%2$s”没有同时存在新增与失效的组件数据。", "ECNNewSubmitValidator_38", "mmc-pdm-opplugin", new Object[0]), pmaterialid.getString("number"), keyString));
                hasError = true;
            }
        }

        if (hasError) {
            return false;
        }

        for (Map.Entry<String, Date> disableEntrys : disableMap
                .entrySet()) {
            String keyString = disableEntrys.getKey();
            if (!addMap.containsKey(keyString)) {
                this.addErrorMessage(enobj, String.format(ResManager.loadKDString("产品物料“%1$s”下的成组号“%2$s”没有同时存在新增与失效的组件数据。", "ECNNewSubmitValidator_38", "mmc-pdm-opplugin", new Object[0]), pmaterialid.getString("number"), keyString));
                hasError = true;
            }
        }
        // True only when no error was added in any of the phases above.
        return !hasError;
    }
    /**
     * 对物料生产信息已禁用的组件物料添加提示
     *
     * @param obj
     * @param pEntryBOMDO  工程变更BOM
     * @param bom  原BOM
     * @param bomType  BOM类型
     * @param pentryRowIndex
     */
    private void removeDisabledEntryForEcoBom(ExtendedDataEntity obj,  DynamicObject pEntryBOMDO,DynamicObject bom, DynamicObject bomType,int pentryRowIndex) {
        // Returns with no warnings when there is no change BOM or it has no creating org, because
        // production info is looked up by that org.
        if (pEntryBOMDO==null){
            return;
        }
        DynamicObjectCollection entryColl = pEntryBOMDO.getDynamicObjectCollection("entry");
        DynamicObject ecoBomCreateOrg = pEntryBOMDO.getDynamicObject("createorg");
        Long bomCreateOrgId = ecoBomCreateOrg != null ? ecoBomCreateOrg.getLong("id") : null;
        if (bomCreateOrgId == null) {
            return;
        }

        Set<Long> masterIdSet = new HashSet<>(16);
        Map<Long, String> masterIdToNumMap = new HashMap<>(16);

        // Gathers master material ids from the change BOM's components, keeping each material's
        // number for the warning text.
        if (!PlatformUtils.isNullCollection(entryColl)) {
            for (int k = 0; k < entryColl.size(); k++) {
                DynamicObject ecoBomEntry = entryColl.get(k);
                DynamicObject entrymaterialid = ecoBomEntry.getDynamicObject("entrymaterialid");
                if (entrymaterialid != null) {
                    Long masterId = entrymaterialid.getLong("id");
                    masterIdSet.add(masterId);
                    masterIdToNumMap.put(masterId, entrymaterialid.getString("number"));
                }
            }
        }
        //原版的分录也取出来
        if (bom!=null){
            // Also gathers component materials of the original BOM. The query returns one
            // flattened row per component entry. Null or zero ids are skipped, and a number
            // already taken from the change BOM is kept.
            DynamicObjectCollection bomOriEntrys = QueryServiceHelper.query(
                   "pdm_mftbom",
                   "entry.entrymaterialid entrymaterialid,entry.entrymaterialid.number entrymaterialidnumber",
                   new QFilter[]{new QFilter("id", "=", bom.getPkValue())});
            if (bomOriEntrys != null) {
               for (DynamicObject row : bomOriEntrys) {
                   Long masterId = row.getLong("entrymaterialid");
                   if (masterId != null && masterId != 0L) {
                       masterIdSet.add(masterId);
                       if (!masterIdToNumMap.containsKey(masterId)) {
                           masterIdToNumMap.put(masterId, row.getString("entrymaterialidnumber"));
                       }
                   }
               }
           }
        }

        if (masterIdSet.isEmpty()) {
            return;
        }
        //存储停用物料
        Set<Long> disabledMasterIdSet = new HashSet<>(16);
        // A material is treated as disabled when the lookup returned no map, has no production
        // info for it, or the info's enable value is "0".
        Map<Object, DynamicObject> mftMap = MaterialMftQueryHelper.getDataCacheByMaterialSet(masterIdSet, bomCreateOrgId);

        for (Long masterId : masterIdSet) {
            if (mftMap == null || !mftMap.containsKey(masterId)) {
                disabledMasterIdSet.add(masterId);
                continue;
            }
            DynamicObject mft = mftMap.get(masterId);
            if (mft != null && "0".equals(mft.getString("enable"))) {
                disabledMasterIdSet.add(masterId);
            }
        }
        if (disabledMasterIdSet.isEmpty()) {
            return;
        }
        // warnedMasterIdSet makes each disabled material warn only once. Change-BOM rows are
        // warned first, in row order, and then materials found only in the original BOM. Warnings
        // never block the submit.
        Set<Long> warnedMasterIdSet = new HashSet<>(16);
        String msgTemplate = ResManager.loadKDString("物料%s的物料生产信息已禁用，新版本BOM去掉该物料。",
                "ECNNewSubmitValidator_200", "mmc-pdm-opplugin", new Object[0]);

        // 处理物料分录，添加停用物料警告
        if (!PlatformUtils.isNullCollection(entryColl)) {
            for (int k = 0; k < entryColl.size(); k++) {
                DynamicObject ecoBomEntry = entryColl.get(k);
                DynamicObject entrymaterialid = ecoBomEntry.getDynamicObject("entrymaterialid");
                if (entrymaterialid != null) {
                    Long masterId = entrymaterialid.getLong("id");
                    if (disabledMasterIdSet.contains(masterId) && warnedMasterIdSet.add(masterId)) {
                        this.addWarningMessage(obj, String.format(msgTemplate, entrymaterialid.getString("number")));
                    }
                }
            }
        }
        //处理原BOM的数据
        for (Map.Entry<Long, String> entry : masterIdToNumMap.entrySet()) {
            Long masterId = entry.getKey();
            if (disabledMasterIdSet.contains(masterId) && warnedMasterIdSet.add(masterId)) {
                this.addWarningMessage(obj, String.format(msgTemplate, entry.getValue()));
            }
        }

    }

    /**
     * 获取错误行索引集合
     *
     * @return
     */
    private Set<Long> getErrorRowIndexSet() {
        Set<Long> errorSet = new HashSet<>(16);
        ValidateResult res = this.getValidateResult();
        List<OperateErrorInfo> errorInfoList = res.getAllErrorInfo();
        if (!errorInfoList.isEmpty()) {
            for (OperateErrorInfo op : errorInfoList) {
                errorSet.add((Long) op.getPkValue());
            }
        }
        return errorSet;
    }

    /**
     * 检查版本号对应的物料是否与联副产品物料一致（未填版本号时视为一致）
     *
     * @param version
     * @param copMaterialMasterId
     * @return
     */
    public boolean checkCopVersion(DynamicObject version, Long copMaterialMasterId) {
        if (version == null) {
            return true;
        }
        DynamicObject versionMaterial = version.getDynamicObject("material");
        if (versionMaterial != null && copMaterialMasterId.equals(versionMaterial.getPkValue())) {
            return true;
        }
        return false;
    }

    /**
     * 联副产品分录校验方法
     *
     * @param obj
     * @param copentrys
     * @param pentryRowIndex
     * @param bomMaterialMaster
     * @param versionCtr
     */
    public void copEntryValidate(ExtendedDataEntity obj, DynamicObjectCollection copentrys, int pentryRowIndex, DynamicObject bomMaterialMaster, String versionCtr, Set<Long> bomEntryMaterialIdSet, Set<Long> bomCopEntryMaterialIdSet, DynamicObject bomTypeRule) {
        int entrySize = copentrys.size();
        int index = 0;
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DynamicObject dObject = obj.getDataEntity();
        for (int j = 0; j < entrySize; j++) {
            DynamicObject copEntry = copentrys.get(j);
            index++;
            String entrymode = copEntry.getString("copentrymode");
            if (StringUtils.isBlank(entrymode)) {
                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，行标识为空。", "ECNNewSubmitValidator_76", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
            } else {
                String copentrytype = copEntry.getString("copentrytype");
                if (StringUtils.isBlank(copentrytype)) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，产品类型为空。", "ECNNewSubmitValidator_79", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                } else {
                    DynamicObject copentrymaterial = copEntry.getDynamicObject("copentrymaterial");
                    // Modes "A" and "C" need a product material and a quantity above zero. The
                    // quantity test fails for null, zero or negative values.
                    if (((StringUtils.equals("A", entrymode)) || (StringUtils.equals("C", entrymode))) && (copentrymaterial == null)) {
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，未录入产品编码。", "ECNNewSubmitValidator_77", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                    } else {
                        BigDecimal copQty = copEntry.getBigDecimal("copentryqty");
                        if (((StringUtils.equals("A", entrymode)) || (StringUtils.equals("C", entrymode))) && ((copQty == null) || (copQty.compareTo(BigDecimal.ZERO) <= 0))) {
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，字段“数量”的值0.0000000000超出限定范围(0,9999999999999]。", "ECNNewSubmitValidator_94", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                        } else {
                            // Reads the co-product's master material id for the comparisons that
                            // follow.
                            Long copMaterialMasterId = (Long) copentrymaterial.getDynamicObject("masterid").getPkValue();
                            // A co-product may be the BOM header's own material only when its type
                            // is "10740". Otherwise a matching material is reported in the last else branch.
                            if (("10740".equals(copentrytype)) || (!copMaterialMasterId.equals(bomMaterialMaster.getPkValue()))) {
                                DynamicObject entryversion = copEntry.getDynamicObject("copentryversion");
                                // In modes "A" and "C", the version must belong to the same
                                // material, as decided by checkCopVersion.
                                if (((StringUtils.equals("A", entrymode)) || (StringUtils.equals("C", entrymode))) && (!checkCopVersion(entryversion, copMaterialMasterId))) {
                                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，版本号对应的物料与联副产品物料不一致。", "ECNNewSubmitValidator_78", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                                } else {
                                    Date entryvaliddate = copEntry.getDate("copentryvaliddate");
                                    if (entryvaliddate == null) {
                                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，生效日期为空。", "ECNNewSubmitValidator_81", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                                    } else {
                                        Date entryinvaliddate = copEntry.getDate("copentryinvaliddate");
                                        if (entryinvaliddate == null) {
                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，失效日期为空。", "ECNNewSubmitValidator_82", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                                        } else {
                                            //实施时间为空
                                            Date acttime = copEntry.getDate("copacttime");
                                            // Unlike component rows, a co-product without an act
                                            // time fails before any date checks. Act time is
                                            // needed by the comparisons below.
                                            if (acttime == null) {
                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，实施时间为空。", "ECNNewSubmitValidator_100", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                                                continue;
                                            }
                                            Date entryinvaliddatetrans = null;
                                            Date entryvaliddatetrans = null;
                                            // Same day-only round trip as for components:
                                            // effective and expiry dates are compared as calendar
                                            // days and may be equal.
                                            try {
                                                entryinvaliddatetrans = sd.parse(sd.format(entryinvaliddate));
                                                entryvaliddatetrans = sd.parse(sd.format(entryvaliddate));
                                            } catch (ParseException e) {
                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，%3$s。", "ECNNewSubmitValidator_83", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index, e.getMessage()));
                                                continue;
                                            }
                                            if (entryvaliddatetrans.compareTo(entryinvaliddatetrans) > 0) {
                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，其“失效日期”小于“生效日期”。", "ECNNewSubmitValidator_84", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                                            } else {

                                                // A "C" row is paired with the first "B" row that
                                                // has the same oldcopentryid. The rule is the one
                                                // applied to components in validate, using the co-product
                                                // dates.
                                                if (StringUtils.equals("C", entrymode)) {
                                                    Long entrybomCopEntryid = copEntry.getLong("oldcopentryid");
                                                    Optional<DynamicObject> optional = copentrys.stream().filter(f -> "B".equals(f.getString("copentrymode")) && Objects.equals(entrybomCopEntryid, f.getLong("oldcopentryid"))).findFirst();
                                                    if (optional.isPresent()) {
                                                        DynamicObject dynamicObject = optional.get();
                                                        Date entryvaliddateBefore = dynamicObject.getDate("copentryvaliddate");
                                                        if (entryvaliddateBefore != null && ECNNewUtil.setDateSubOne(entryvaliddate).compareTo(entryvaliddateBefore) < 0) {
                                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，变更后生效时间早于变更前联副产品生效时间。", "ECNNewSubmitValidator_85", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                                                            continue;
                                                        }
                                                    }
                                                }

                                                // Act-time bounds for modes "B", "C" and "E", to the
                                                // second: strictly after the effective date for "B"
                                                // and "E", and not after the expiry date. There is
                                                // no continuous-breakpoint waiver here, unlike the
                                                // component checks.
                                                if (StringUtils.equals("E", entrymode) || StringUtils.equals("B", entrymode) || StringUtils.equals("C", entrymode)) {

                                                    if (((StringUtils.equals("B", entrymode)) || (StringUtils.equals("E", entrymode)))
                                                            && (sdf.format(acttime).compareTo(sdf.format(entryvaliddate)) <= 0)) {
                                                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，实施时间不能小于等于联副产品生效时间。", "ECNNewSubmitValidator_86", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                                                        continue;
                                                    }
                                                    if (sdf.format(acttime).compareTo(sdf.format(entryinvaliddate)) > 0) {
                                                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，实施时间不能大于联副产品失效时间。", "ECNNewSubmitValidator_87", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                                                        continue;
                                                    }
                                                }
                                                // For invalidation rows on version control "A", the
                                                // original co-product entry must not be under
                                                // another audited bill, and the act time must fall
                                                // within that entry's current effective and expiry
                                                // dates.
                                                if ((StringUtils.equals("E", entrymode)) && ("A".equals(versionCtr))) {
                                                    Long bomCopEntryId = copEntry.getLong("oldcopentryid");
                                                    if (!PlatformUtils.isNullLong(bomCopEntryId)) {
                                                        Set<Long> mftBomCopEntryIdSet = new HashSet<Long>(16);
                                                        mftBomCopEntryIdSet.add(bomCopEntryId);
                                                        String otherEcnBillNo = EcoCopUtils.getAduitEcnBill(mftBomCopEntryIdSet, dObject.getLong("id"), entrymode);
                                                        if (otherEcnBillNo != null && !"".equals(otherEcnBillNo)) {
                                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录,不允许同时存在多张失效的工程变更数据,其他工程变更单号为“%3$s”。", "ECNNewSubmitValidator_88", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index, otherEcnBillNo));
                                                            continue;
                                                        }
                                                        Map<Long, DynamicObject> mftBomCopEntryDataMap = EcoCopUtils.getMftBomCopEntryData(mftBomCopEntryIdSet);
                                                        DynamicObject mftCopEntry = mftBomCopEntryDataMap == null ? null : mftBomCopEntryDataMap.get(bomCopEntryId);
                                                        if (mftCopEntry != null) {
                                                            acttime = copEntry.getDate("copacttime");
                                                            entryvaliddate = mftCopEntry.getDate("copentryvaliddate");
                                                            entryinvaliddate = mftCopEntry.getDate("copentryinvaliddate");
                                                            if ((acttime != null) && (sdf.format(acttime).compareTo(sdf.format(entryvaliddate)) <= 0)) {
                                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，实施时间不能小于等于BOM联副产品分录最新生效时间。", "ECNNewSubmitValidator_89", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                                                                continue;
                                                            }
                                                            if ((acttime != null) && (sdf.format(acttime).compareTo(sdf.format(entryinvaliddate)) > 0)) {
                                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，实施时间不能大于BOM联副产品分录最新失效时间。", "ECNNewSubmitValidator_90", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                                                                continue;
                                                            }
                                                        }
                                                    }
                                                }
                                                // Modes "C" and "A": a filled version must follow
                                                // the BOM type's rule, and a material with version
                                                // management must have a version.
                                                if ((((StringUtils.equals("C", entrymode))) || (StringUtils.equals("A", entrymode)))) {
                                                    if ((entryversion != null) && (!BOMVersionUtil.checkIsSameRule(bomTypeRule, entryversion))) {
                                                        DynamicObject versionRule = BOMVersionUtil.getVersionRule(entryversion);
                                                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，版本号对应的版本规则“%3$s”与BOM类型的版本规则“%4$s”不一致，请修改。", "ECNNewSubmitValidator_103", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index, versionRule.getString("number"), bomTypeRule.getString("number")));
                                                        continue;
                                                    }
                                                    boolean materIsVersion = copentrymaterial.getDynamicObject("masterid").getBoolean("isenablematerialversion");
                                                    if (entryversion == null && materIsVersion) {
                                                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，物料启用版本管理，请填写“版本号”。", "ECNNewSubmitValidator_104", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                                                        continue;
                                                    }

                                                }
                                                DynamicObject copentrymaterialId = copEntry.getDynamicObject("copentrymaterialid");
                                                // The auxiliary property is required for NEW and
                                                // EDIT modes when the helper marks it required in
                                                // the bill's org.
                                                if ((copentrymaterialId != null) && (((ECOEntryModeEnum.NEW.getValue()).equalsIgnoreCase(entrymode)) || ((ECOEntryModeEnum.EDIT.getValue()).equalsIgnoreCase(entrymode)))) {
                                                    boolean auxIsMustInput = BomMaterialAuxPropHelper.isMustInput(copentrymaterialId.getLong("id"), dObject.getDynamicObject("org").getLong("id"));
                                                    if ((auxIsMustInput) && (MMCUtils.getDynamicObjectData(copEntry, "copentryauxproperty") == null)) {
                                                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录,已启用辅助属性,请填写辅助属性。", "ECNNewSubmitValidator_91", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                                                        continue;
                                                    }
                                                }
                                                // A new co-product is added to the co-product set
                                                // and then reported if the same material is already
                                                // among the components, whether from the original
                                                // BOM or from new component rows.
                                                if ((copentrymaterialId != null && (StringUtils.equals("A", entrymode)))) {
                                                    bomCopEntryMaterialIdSet.add(copentrymaterialId.getLong("id"));
                                                    if (bomEntryMaterialIdSet.contains(copentrymaterialId.getLong("id"))) {
                                                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，联副产品编码%3$s在组件分录中已经存在，不允许操作。", "ECNNewSubmitValidator_96", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index, copentrymaterialId.getString("number")));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，联副产品编码与BOM表头的产品编码一致，不允许操作。", "ECNNewSubmitValidator_80", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                            }
                        }
                    }
                }
            }
        }
    }
}
