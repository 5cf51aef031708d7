/*
 * Checks and fills in the new BOM or route versions on engineering change bills when they are
 * submitted, then creates those versions and also versions for the lines of linked BOMs.
 * validate() runs initPentryVersion on each bill to clear stale versions. It then walks the
 * product entries, rejects deferred-version rows that cannot be versioned, fills in missing
 * initial versions and collects linked ecobomid values. It creates the bill's BOM or route
 * versions in one call. Only if no bill failed does it load the linked BOMs and run
 * createBomEntryVersion for the main and co-product entries, sharing caches, and save all changed
 * BOMs in one batch.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.BOMVersionUtil;

public class ECNSetVersionValueValidator extends AbstractValidator {

	/**
	 * A null or empty change type also counts as a BOM change, so bills without a type follow the
	 * BOM path.
	 */
	public boolean isBomChange(DynamicObject obj) {
		String changeType = obj.getString("changetype");
		return StringUtils.isEmpty(changeType) || "A".equals(changeType);
	}

	public boolean isRouteChange(DynamicObject obj) {
		String changeType = obj.getString("changetype");
		return "B".equals(changeType);
	}

	/**
	 * 将无效的版本设置为空
	 *
	 * @param data: 工程变更单
	 */
	public void initPentryVersion(DynamicObject data) {
		DynamicObjectCollection pentrys = data.getDynamicObjectCollection("pentry");
		int psize = pentrys.size();
		// Any bill that is not a BOM change, including one with a type other than "A" or "B", uses
		// the route version field.
		String newVersionField = isBomChange(data) ? "pentrynewversion" : "pentrynewrtversion";
		for (int k = 0; k < psize; k++) {
			DynamicObject pentry = pentrys.get(k);
			String entryversioncontrol = pentry.getString("entryversioncontrol");
			if ("B".equals(entryversioncontrol) || "D".equals(entryversioncontrol)) {
				// A version whose id no longer exists is cleared so that validate() regenerates it
				// when it finds the field empty.
				if (pentry.get(newVersionField) != null
						&& !BOMVersionUtil.isExistsVersionId(pentry.getDynamicObject(newVersionField).getPkValue())) {
					pentry.set(newVersionField, null);
				}
			}
		}
	}

	public DynamicObject getOrg(DynamicObject pentry, DynamicObject data) {
		return BOMVersionUtil.getOrg(pentry, data);
	}

	@Override
	public void validate() {
		// 操作
		String operate = this.getOperateKey();
		// 实体数据包
		ExtendedDataEntity[] objs = this.getDataEntities();
		if (objs == null || objs.length <= 0) {
			return;
		}
		// 校验
		if ("submit".equalsIgnoreCase(operate)) {
			// Shared across all bills in the batch; if two bills link the same BOM id, the map
			// keeps the bill seen last.
			Set<Long> ecoBomIdSet = new HashSet<>(16);
			Map<Long, DynamicObject> ecoBomBillMap = new HashMap<>(16);
			// One failed bill blocks BOM entry version generation for the whole batch.
			boolean iserror = false;
			for (ExtendedDataEntity obj : objs) {
				DynamicObject data = obj.getDataEntity();
				boolean isBomChange = isBomChange(data);
				String ecnbillno = data.getString("billno");
				// Must run before the entry loop so that cleared versions are refilled below.
				initPentryVersion(data);
				String newVersionField = isBomChange ? "pentrynewversion" : "pentrynewrtversion";

				DynamicObjectCollection pentrys = data.getDynamicObjectCollection("pentry");
				for (int k = 0; k < pentrys.size(); k++) {
					// 分录项
					DynamicObject pentry = pentrys.get(k);
					// 版本号管控
					String entryversioncontrol = pentry.getString("entryversioncontrol");
					// 物料主表
					DynamicObject ppmarterial = pentry.getDynamicObject("proentrymaterialid");
					if (ppmarterial == null) {
						// Entries without a material are skipped entirely, so their ecobomid is
						// not collected either.
						continue;
					}

					// 获取组织
					DynamicObject org = getOrg(pentry, data);

					if (StringUtils.equals(entryversioncontrol, "D") || StringUtils.equals(entryversioncontrol, "B")) {
						boolean isNeedVersion = BOMVersionUtil.isNeedVersion(isBomChange, data, pentry);
						// Per the message text, "B" is the deferred-version mode, which needs a
						// new version; if no version is needed the row gets an error.
						if (!isNeedVersion && StringUtils.equals(entryversioncontrol, "B")) {
							// 顺延版本需要生成新版本，但未启用版本管理，中断提交。
							String errorMsg = String.format(ResManager.loadKDString(
									"工程变更单号“%1$s”对应的第“%2$s”行产品信息分录为顺延版本，但BOM类型和物料均未启用版本管理，不允许进行顺延版本变更。",
									"ECNSetVersionValueValidator_02", "mmc-pdm-opplugin", new Object[0]), ecnbillno,
									k + 1);
							// 工艺路线变更
							if (!isBomChange) {
								errorMsg = String.format(ResManager.loadKDString(
										"工程变更单号“%1$s”对应的第“%2$s”行产品信息分录为顺延版本，但创建组织下工艺路线未启用版本管理，不允许进行顺延版本变更。",
										"ECNSetVersionValueValidator_01", "mmc-pdm-opplugin", new Object[0]), ecnbillno,
										k + 1);
							}
							// k + 1 is the 1-based row shown to the user, so the third entry is
							// reported as row 3. The continue skips only this row; the bill still
							// goes on to version creation.
							this.addErrorMessage(obj, errorMsg);
							continue;
						}
						// Only empty fields are filled, so a valid existing version is kept; "A"
						// or "B" tells getInitVersion whether to build a BOM or a route version.
						if (pentry.get(newVersionField) == null && isNeedVersion) {
							// 获取BOM类型的版本规则
							DynamicObject bomTypeDefRule = BOMVersionUtil
									.getBomTypeDefVersionRule(pentry.getDynamicObject("bomtype"));
							// 新版本
							DynamicObject version = BOMVersionUtil.getInitVersion(org, ppmarterial,
									isBomChange ? "A" : "B", bomTypeDefRule);
							pentry.set(newVersionField, version);
						}
					}
					Long ecoBomId = pentry.getLong("ecobomid");
					// A zero id is treated as no linked BOM.
					if (ecoBomId != null && !ecoBomId.equals(0L)) {
						ecoBomIdSet.add(ecoBomId);
						ecoBomBillMap.put(ecoBomId, data);
					}
				}
				// Versions are created once per bill, after every entry's version field has been
				// filled.
				String errorMsg = "";
				if (isBomChange) {
					/**
					 * 一次性创建版本，如果创建失败记录错误信息
					 */
					errorMsg = BOMVersionUtil.createBomVersionByECN(data, pentrys);
				} else {
					errorMsg = BOMVersionUtil.createRouteVersionByECN(data, pentrys);
				}
				if ((errorMsg != null) && (!"".equals(errorMsg))) {
					this.addErrorMessage(obj, errorMsg);
					iserror = true;
				}
			}
			if (!iserror && !ecoBomIdSet.isEmpty()) {
				// 为关联BOM的明细生成版本
				Map<Long, DynamicObject> ecoBomDataMap = EcoUtils.getEcoBomDatas(ecoBomIdSet);
				// 缓存物料对应的版本信息数据包，用于避免在单据多行配置相同物料的情况下创建多个版本。
				Map<Long, DynamicObject> cacheEntryVersionMap = new HashMap<>(16);
				// 缓存组织和参数设置之间的映射，避免频繁读取参数表，提升性能
				Map<String, Boolean> cacheDataMap = new HashMap<>(16);
				List<DynamicObject> upList = new ArrayList<>(16);
				// Each linked BOM is processed once, because the map is keyed by its id.
				for (Map.Entry<Long, DynamicObject> maps : ecoBomDataMap.entrySet()) {
					DynamicObject pEntryBOMDO = maps.getValue();
					// 主制件版本
					if (createBomEntryVersion(pEntryBOMDO, cacheEntryVersionMap, cacheDataMap, false,
							ecoBomBillMap.get(maps.getKey()))) {
						PlatformUtils.addList(upList, pEntryBOMDO);
					}
					// 子制件版本
					if (createBomEntryVersion(pEntryBOMDO, cacheEntryVersionMap, cacheDataMap, true,
							ecoBomBillMap.get(maps.getKey()))) {
						PlatformUtils.addList(upList, pEntryBOMDO);
					}
				}
				if (!upList.isEmpty()) {
					// All changed BOMs are saved in one call.
					SaveServiceHelper.save(upList.toArray(new DynamicObject[upList.size()]), OperateOption.create());
				}
			}
		}

	}

	/**
	 * 为BOM明细生成版本
	 *
	 * @param ecoBom:          工程变更单中关联的BOM单
	 * @param isCopEntry:      true:copentry分录 false:主制件分录
	 * @param cacheEntryVersionMap:      物料id-主制件/子制件版本
	 * @param cacheDataMap:    key: orgId_entry 或 orgId_copentry，orgId-创建组织
	 *                         value: 参数设置-版本控制是否勾选
	 * @param ecnBill:         工程变更单
	 * @return boolean 是否有分录版本被更新
	 */
	public boolean createBomEntryVersion(DynamicObject ecoBom, Map<Long, DynamicObject> cacheEntryVersionMap,
			Map<String, Boolean> cacheDataMap, boolean isCopEntry, DynamicObject ecnBill) {
		DynamicObject org = ecoBom.getDynamicObject("createorg");
		Long orgId = (Long) org.getPkValue();
		// The key separates orgs and entry kinds, e.g. org 100 gives "100_copentry", so each
		// parameter is read at most once per batch.
		String paramKeys = orgId + (isCopEntry ? "_copentry" : "_entry");
		Boolean isSysParamVer = cacheDataMap.get(paramKeys);
		if (isSysParamVer == null) {
			// 主制件、子制件 系统参数——版本控制控制
			isSysParamVer = isCopEntry ? BOMVersionUtil.isAutoGenCopEntryVersion(orgId)
					: BOMVersionUtil.isAutoGenEntryVersion(orgId);
			cacheDataMap.put(paramKeys, isSysParamVer);
		}
		// 未勾选，不创建版本
		if (!isSysParamVer) {
			// With the parameter off, no entry of this kind on this BOM gets a version.
			return false;
		}
		boolean isUpdate = false;
		// 版本字段
		String versionField = isCopEntry ? "copentryversion" : "entryversion";
		String entryModeField = isCopEntry ? "copentrymode" : "entrymode";
		// BOM类型
		DynamicObject type = ecoBom.getDynamicObject("type");
		// 主制件/子制件分录
		DynamicObjectCollection entryColl = ecoBom.getDynamicObjectCollection(isCopEntry ? "copentry" : "entry");
		for (DynamicObject entry : entryColl) {
			// 变更标识为 新增/替换
			if (!"A".equals(entry.getString(entryModeField)) && !"C".equals(entry.getString(entryModeField))) {
				continue;
			}
			// 生产BOM物料
			DynamicObject materialMft = entry.getDynamicObject(isCopEntry ? "copentrymaterial" : "entrymaterial");
			// 物料基本信息
			DynamicObject material = getEntryMaterial(materialMft);
			// 版本号
			DynamicObject version = entry.getDynamicObject(versionField);
			// 版本号为空，生成新版本
			if (null != version || material == null) {
				// An entry that already has a version keeps it; an entry with no material is
				// skipped.
				continue;
			}
			boolean isUnPur = isUnPurChaseMat(materialMft);
			boolean isTypeVer = isVersionType(type);
			boolean isMatVer = material.getBoolean("isenablematerialversion");
			// 物料未启用版本时，仅主制件在BOM类型启用版本时生成版本
			if (!isMatVer && (isCopEntry || !isTypeVer || !isUnPur)) {
				continue;
			}
			// 同一物料只创建一个版本
			Long matId = (Long) material.getPkValue();
			// The cache is keyed by material id and shared by both passes and all BOMs, so rows
			// with the same material get one version object.
			DynamicObject newVersion = cacheEntryVersionMap.get(matId);
			if (newVersion == null) {
				newVersion = BOMVersionUtil.createBomEntryVersion(ecoBom, material, (Long) ecnBill.getPkValue(),
						ecnBill.getString("billno"));
				cacheEntryVersionMap.put(matId, newVersion);
			}
			entry.set(versionField, newVersion);
			isUpdate = true;
		}
		return isUpdate;
	}

	/**
	 * 是否为非外购件
	 *
	 * @param materialMft: 生产BOM物料
	 * @return boolean
	 */
	private boolean isUnPurChaseMat(DynamicObject materialMft) {
		return true;
	}

	/**
	 * BOM类型是否启用版本
	 *
	 * @param type: BOM类型
	 * @return boolean
	 */
	private boolean isVersionType(DynamicObject type) {
		String isVersionField = "isversion";
		// Reloads just the isversion property from cache when the type object was loaded without
		// it.
		if (!type.containsProperty(isVersionField)) {
			type = BusinessDataServiceHelper.loadSingleFromCache(type.getPkValue(), type.getDataEntityType().getName(),
					isVersionField);
		}
		return type.getBoolean(isVersionField);
	}

	private DynamicObject getEntryMaterial(DynamicObject material) {
		if (material != null) {
			// 取物料的主数据
			Object masterId = material.get("masterid");
			if (masterId instanceof DynamicObject) {
				return (DynamicObject) masterId;
			}
		}
		// Returns the master data when masterid holds an object, otherwise the given object
		// itself, which may be null.
		return material;
	}
}
