/*
 * Validates engineering change documents when the operation key is "audit", and reports problems
 * as errors or warnings on each document. Before the main loop it loads, for the whole batch, the
 * change BOMs referenced by product rows and the production BOMs those rows point at. It then
 * walks each document's product rows. For rows that change an existing BOM, it checks the
 * component and co-product rows: duplicate BOM rows across documents, expiry dates, and
 * implementation times against the current BOM row's validity window. Rows without a BOM go to the
 * initial-BOM uniqueness check, and every document ends with a repeat check of its product rows
 * against their production BOMs.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoCopUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;
import kd.mmc.pdm.common.util.batchbom.BatchBOMUtils;

/**
 * 工程变更单:新版审核校验器
 */
public class ECNNewAuditValidator extends ECNBaseValidatorPlugin {

	private static final Log logger = LogFactory.getLog(ECNNewAuditValidator.class);
	/**
	 * Matches strings made only of digits; validatePentryRepeat uses it before parsing a change
	 * BOM's "bomid" text as a long.
	 */
	private static final String LONG_FORMAT = "^\\d+$";

	@Override
	public void validate() {

		// Any other operation key leaves the batch unchecked, so saving or submitting never
		// reaches the checks below.
		String operate = getOperateKey();
		if (!"audit".equals(operate)) {
			return;
		}

		ExtendedDataEntity[] objs = getDataEntities();

		// 记录已出现的BOM分录，做唯一性校验
		Set<Long> bomentryIdSet = new HashSet<>(16);
		// These sets and the maps below live across the whole batch, not one document. A BOM row
		// first seen in one document blocks the same row in any later document, so the order of
		// getDataEntities decides which document gets the error.
		Set<Long> bomCopEntryIdSet = new HashSet<>(16);

		// BOM分录对应的变更单号
		Map<Long, String> bomEntryEcoBillMap = new HashMap<>(16);
		Map<Long, String> bomCopEntryEcoBillMap = new HashMap<>(16);

		// Captured once per validate call and used as "now" for every expiry check in the batch,
		// compared to the millisecond.
		Date neweffectdate = new Date();// 当前日期
		// Holds the add-permission result of each organization already checked, so each
		// organization is checked at most once per batch and later documents get the same result.
		Map<Object, Boolean> orgAuthMap = new HashMap<>(16);

		// ECO的工程BOM主键
		Set<Long> ecoBomIdSet = getEcoBomIdSet(objs);
		// ECO的工程BOM数据包
		Map<Long, DynamicObject> ecoBomDataMap = this.getEcoBomDatas(ecoBomIdSet);

		// PDM的工程BOM数据包
		Map<Long, DynamicObject> bomDataMap = this.getBomDatas(objs);

		// 是否开启连续点
		boolean isOpenCP = PdmParamSetHelper.getBooleanParamValue("ECNOpeContinuesPoint");
		// Used only to turn dates into fixed-width text so component times compare to the second.
		// Milliseconds are dropped, so two times in the same second count as equal.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		for (ExtendedDataEntity obj : objs) {

			DynamicObject dObject = obj.getDataEntity();

			// Documents that isBomChange rejects get none of the checks, including the final
			// repeat check.
			if (!this.isBomChange(dObject)) {
				continue;
			}

			String ecoBillNo = dObject.getString("billno");

			DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
			DynamicObject ecnorg = dObject.getDynamicObject("org");
			String changeType = dObject.getString("changetype");
			// 产品分录循环
			int psize = pentrys.size();
			for (int k = 0; k < psize; k++) {

				DynamicObject pentry = pentrys.get(k);

				// 新增时验证组织是否有BOM的新增权限
				String entryversioncontrol = pentry.getString("entryversioncontrol");
				// Version control "D" means a new BOM version will be added, so the document's
				// organization needs add permission on pdm_mftbom.
				if (StringUtils.equals(entryversioncontrol, "D")) {
					boolean versionres = orgAuthMap.computeIfAbsent(ecnorg.getPkValue(), orgId -> this.checkAddAuth(ecnorg, "pdm_mftbom"));
					if (!versionres) {
						this.addErrorMessage(obj, String.format(ResManager
								.loadKDString("您没有组织:“%s”的bom新增权限。", "ECNNewAuditValidator_4", "mmc-pdm-opplugin"), ecnorg.getString("name")));
						// Leaves the product-row loop for this document only;
						// validatePentryRepeat still runs for it after the loop.
						break;
					}
				}

				DynamicObject pbom = pentry.getDynamicObject("pentrybom");
				if (pbom != null) {

					// 工程变更BOM为空时不允许变更
					Long ecobomid = pentry.getLong("ecobomid");
					// Without a change BOM id there is no data in ecoBomDataMap to check, so the
					// row is refused and the remaining product rows of this document are skipped.
					if (PlatformUtils.isNullLong(ecobomid)) {
						this.addErrorMessage(obj, String.format(ResManager
								.loadKDString("第%s行产品分录，工程变更BOM为空，不允许变更。", "ECNNewAuditValidator_10", "mmc-pdm-opplugin"), (k + 1)));
						break;
					}

					DynamicObject pEntryBOMDO = ecoBomDataMap.get(ecobomid);

					DynamicObject bomType = pentry.getDynamicObject("bomtype");
					// Only version control "B" triggers the disabled-material warnings; they never
					// block the audit.
					if ("B".equals(entryversioncontrol)) {
						removeDisabledEntryForEcoBom(obj, pEntryBOMDO, pbom, bomType, k + 1);
					}

					DynamicObject matermat = pentry.getDynamicObject("proentrymaterialid");
					// 变式物料不允许维护BOM结构
					if (matermat!=null&&matermat.containsProperty("isvariant") && matermat.getBoolean("isvariant")) {
						String s = String.format(ResManager
								.loadKDString("物料%1$s：变式物料不允许维护BOM结构。", "ECNNewSaveValidator_8", "mmc-pdm-opplugin"), matermat.getString("number"));
						this.addErrorMessage(obj, s);
					}

					DynamicObjectCollection entrys = pEntryBOMDO.getDynamicObjectCollection("entry");
					DynamicObjectCollection copentrys = pEntryBOMDO.getDynamicObjectCollection("copentry");
					// 判断组件分录行不允许为空
					if (PlatformUtils.isNullCollection(entrys)
							&& PlatformUtils.isNullCollection(copentrys)) {
						this.addErrorMessage(obj, String.format(ResManager
								.loadKDString("第%s行产品分录，组件分录及产联关系分录的变更信息均为空，不允许变更。", "ECNNewAuditValidator_0", "mmc-pdm-opplugin"), (k + 1)));
						// Both collections empty means the row changes nothing; the error stops
						// this document's product-row loop.
						break;
					}
					// 组件分录

					// 组件分录行
					int entrySize = entrys.size();

					// 一次性查询全部BOM组件分录数据
					Map<Long, DynamicObject> mftBomEntryDataMap = this.getMftBomEntryData(entrys);
					// Every break inside this loop ends only the component loop, so the co-product
					// rows of the same product row are still checked.
					for (int i = 0; i < entrySize; i++) {

						DynamicObject entry = entrys.get(i);

						String entrymode = entry.getString("entrymode");
						// 校验不同变更单中是否存在相同的BOM分录
						Long entrybomentryid = entry.getLong("entrybomentryid");
						if (entrybomentryid != null && !entrybomentryid.equals(0L)) {
							// Set.add returns false when the BOM row was already met in the batch.
							// The map keeps the bill number of the first document that used it.
							// Example: bill X and then bill Y both change BOM row 5; Y is refused
							// and the message names X. If X repeats row 5 in two of its own rows,
							// the bill numbers match and nothing is reported.
							boolean hasSameE = bomentryIdSet.add(entrybomentryid);

							// 变更单中包含重复的BOM分录。
							if (!hasSameE) {
								// 只有不同变更单包含相同BOM分录时才不允许
								String otherEcoBillNo = bomEntryEcoBillMap.get(entrybomentryid);
								if (otherEcoBillNo != null && !ecoBillNo.equals(otherEcoBillNo)) {
									String msg = String.format(ResManager.loadKDString("变更单%1$s与变更单%2$s的组件分录中存在相同的BOM分录，不允许同时进行审核处理。", "ECNNewAuditValidator_2", "mmc-pdm-opplugin"), ecoBillNo, otherEcoBillNo);
									this.addErrorMessage(obj, msg);
									break;
								}
							} else {
								bomEntryEcoBillMap.put(entrybomentryid, ecoBillNo);
							}

						}

						// Only modes "A" and "C" have their own expiry date checked. A missing
						// expiry date passes.
						if (StringUtils.equals("A", entrymode) || StringUtils.equals("C", entrymode)) {
							// 【失效日期】应大于当前日期，如：第xx行组件分录，【失效日期】小于当前日期，不允许审核。
							Date invaliddate = entry.getDate("entryinvaliddate");

							if (invaliddate != null) {
								if (invaliddate.compareTo(neweffectdate) < 0) {
									String msg = String.format(ResManager
											.loadKDString("第%1$s条产品分录，第%2$s条组件分录，“失效日期”＜“当前日期”，不允许审核。", "ECNNewAuditValidator_1", "mmc-pdm-opplugin"), k + 1, i + 1);
									this.addErrorMessage(obj, msg);
									break;
								}
							}
						}

						// 校验工程变更生效时间最新生效版本
						Long ecoBomEntryId = entry.getLong("id");
						// 当ECN单中是连续点数据的时候则放行
						boolean isExistsECN = false;
						// With the continuity-point parameter on, a component row that
						// chekIsExistsContinuesEcn reports is exempt from the two mode "E" time
						// checks below.
						if (isOpenCP) {
							isExistsECN = chekIsExistsContinuesEcn(ecoBomEntryId);
						}

						// 实施时间须在BOM分录最新组件的生效与失效时间之间
						if (StringUtils.equals("E", entrymode)) {
							Long bomentryId = entry.getLong("entrybomentryid");

							if (!PlatformUtils.isNullLong(bomentryId)) {

								// The map holds only rows whose mode is "E", which matches the
								// only rows looked up here.
								DynamicObject mftentry = (mftBomEntryDataMap == null) ? null : mftBomEntryDataMap.get(bomentryId);
								if (mftentry != null) {
									Date acttime = entry.getDate("acttime");
									Date entryvaliddate = mftentry.getDate("entryvaliddate");
									Date entryinvaliddate = mftentry.getDate("entryinvaliddate");
									// The implementation time must lie after the BOM row's start
									// and not after its end, each compared to the second. Example:
									// if acttime formats equal to the start, compareTo returns 0
									// and the row is refused. An acttime in the same second as the
									// end still passes.
									if (acttime != null && sdf.format(acttime).compareTo(sdf.format(entryvaliddate)) <= 0
											&& (!isOpenCP || !isExistsECN)) {
										this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，实施时间不能小于等于BOM分录最新组件生效时间。", "ECNNewAuditValidator_5", "mmc-pdm-opplugin"), k + 1, i + 1));
										break;
									} else if (acttime != null && sdf.format(acttime).compareTo(sdf.format(entryinvaliddate)) > 0
											&& (!isOpenCP || !isExistsECN)) {
										this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，实施时间不能大于BOM分录最新组件失效时间。", "ECNNewAuditValidator_6", "mmc-pdm-opplugin"), k + 1, i + 1));
										break;
									}
								}
							}

						}

					}

					// 联副产品分录
					int copentrySize = copentrys.size();
					// 一次性查询全部BOM联副产品分录数据
					Map<Long, DynamicObject> mftBomCopEntryDataMap = this.getMftBomCopEntryData(copentrys);
					// Mirrors the component loop for co-product rows, using their own keys:
					// copentrymode, oldcopentryid, copacttime. Breaks here end only this loop.
					for (int i = 0; i < copentrySize; i++) {

						DynamicObject entry = copentrys.get(i);

						String entrymode = entry.getString("copentrymode");
						// 校验不同变更单中是否存在相同的BOM联副产品分录
						Long oldCopEntryId = entry.getLong("oldcopentryid");
						if (oldCopEntryId != null && !oldCopEntryId.equals(0L)) {
							// Uses a separate set and map from the component rows, so a component
							// row id and a co-product row id never clash.
							boolean hasSameE = bomCopEntryIdSet.add(oldCopEntryId);

							// 变更单中包含重复的BOMCOP分录。
							if (!hasSameE) {
								// 只有不同变更单包含相同BOM联副产品分录时才不允许
								String otherEcoBillNo = bomCopEntryEcoBillMap.get(oldCopEntryId);
								if (otherEcoBillNo != null && !ecoBillNo.equals(otherEcoBillNo)) {
									String msg = String.format(ResManager.loadKDString("变更单%1$s与变更单%2$s的联副产品分录中存在相同的BOM联副产品分录，不允许同时进行审核处理。", "ECNNewAuditValidator_3", "mmc-pdm-opplugin"), ecoBillNo, otherEcoBillNo);
									this.addErrorMessage(obj, msg);
									break;
								}
							} else {
								bomCopEntryEcoBillMap.put(oldCopEntryId, ecoBillNo);
							}

						}
						if (StringUtils.equals("A", entrymode) || StringUtils.equals("C", entrymode)) {
							// 【失效日期】应大于当前日期，如：第xx行联副产品分录，【失效日期】小于当前日期，不允许审核。
							Date invaliddate = entry.getDate("copentryinvaliddate");

							if (invaliddate != null) {
								if (invaliddate.compareTo(neweffectdate) < 0) {
									String msg = String.format(ResManager
											.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，“失效日期”小于“当前日期”，不允许审核。", "ECNNewAuditValidator_7", "mmc-pdm-opplugin"), k + 1, i + 1);
									this.addErrorMessage(obj, msg);
									break;
								}
							}
						}

						// 实施时间须在BOM联副产品分录最新联副产品的生效与失效时间之间
						if (StringUtils.equals("E", entrymode)) {
							Long bomCopEntryId = entry.getLong("oldcopentryid");
							if (!PlatformUtils.isNullLong(bomCopEntryId)) {
								DynamicObject mftCopEntry = (mftBomCopEntryDataMap == null) ? null : mftBomCopEntryDataMap.get(bomCopEntryId);
								if (mftCopEntry != null) {
									Date acttime = entry.getDate("copacttime");
									Date entryvaliddate = mftCopEntry.getDate("copentryvaliddate");
									Date entryinvaliddate = mftCopEntry.getDate("copentryinvaliddate");
									// Unlike the component check, these Date values are compared
									// to the millisecond, and no continuity-point exemption
									// applies.
									if (acttime != null && acttime.compareTo(entryvaliddate) <= 0) {
										this.addErrorMessage(obj, String
												.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，实施时间不能小于等于BOM联副产品分录最新联副产品生效时间。", "ECNNewAuditValidator_8", "mmc-pdm-opplugin"), k + 1, i + 1));
										break;
									} else if (acttime != null && acttime.compareTo(entryinvaliddate) > 0) {
										this.addErrorMessage(obj, String
												.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，实施时间不能大于BOM联副产品分录最新联副产品失效时间。", "ECNNewAuditValidator_9", "mmc-pdm-opplugin"), k + 1, i + 1));
										break;
									}
								}
							}
						}
					}
				} else {
					// 【初始BOM】在审核时按需求维护的唯一性检查维度进行验证
					this.validateInitialBom(obj, changeType, pentry, ecoBomDataMap);
				}
			}

			// 主单下所有产品分录按BOM类型的唯一性检查维度，与对应工程BOM的组件分录进行重复校验
			this.validatePentryRepeat(obj, pentrys, ecoBomDataMap, bomDataMap, changeType);
		}

	}

	/**
	 * 校验ECO工程BOM及原工程BOM中物料生产信息已禁用的物料，并给出提示
	 *
	 * @param obj
	 * @param pEntryBOMDO
	 * @param bom
	 * @param bomType
	 * @param pentryRowIndex
	 */
	private void removeDisabledEntryForEcoBom(ExtendedDataEntity obj, DynamicObject pEntryBOMDO, DynamicObject bom,
			DynamicObject bomType, int pentryRowIndex) {
		// Only warnings come out of this method; nothing is removed from or written back to the
		// document.
		if (pEntryBOMDO == null) {
			return;
		}
		DynamicObjectCollection entryColl = pEntryBOMDO.getDynamicObjectCollection("entry");
		DynamicObject ecoBomCreateOrg = pEntryBOMDO.getDynamicObject("createorg");
		Long bomCreateOrgId = ecoBomCreateOrg != null ? ecoBomCreateOrg.getLong("id") : null;
		// Manufacturing info is queried per organization, so without the change BOM's creating
		// organization no check is possible.
		if (bomCreateOrgId == null) {
			return;
		}
		Set<Long> masterIdSet = new HashSet<>(16);
		Map<Long, String> masterIdToNumMap = new HashMap<>(16);
		// 组件分录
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
		// 原工程BOM的明细，查询出来一并校验禁用状态
		if (bom != null) {
			// Reads the production BOM's current component materials, so materials already in the
			// old version are checked as well as those in the change BOM.
			DynamicObjectCollection bomOriEntrys = QueryServiceHelper.query("pdm_mftbom",
					"entry.entrymaterialid entrymaterialid,entry.entrymaterialid.number entrymaterialidnumber",
					new QFilter[] { new QFilter("id", "=", bom.getPkValue()) });
			if (bomOriEntrys != null) {
				for (DynamicObject row : bomOriEntrys) {
					Long masterId = row.getLong("entrymaterialid");
					if (masterId == null || masterId == 0L) {
						continue;
					}
					masterIdSet.add(masterId);
					// The change BOM's material number wins when both sources list the same
					// material.
					if (!masterIdToNumMap.containsKey(masterId)) {
						masterIdToNumMap.put(masterId, row.getString("entrymaterialidnumber"));
					}
				}
			}
		}
		if (masterIdSet.isEmpty()) {
			return;
		}
		// 只关心“物料生产信息已禁用”的物料，明细上只提示，不回填变更单
		Set<Long> disabledMasterIdSet = new HashSet<>(16);
		Map<Object, DynamicObject> mftMap = MaterialMftQueryHelper.getDataCacheByMaterialSet(masterIdSet,
				bomCreateOrgId);
		for (Long masterId : masterIdSet) {
			// A material counts as disabled when its manufacturing info has enable "0". It also
			// counts as disabled when no info comes back for it, including when mftMap is null.
			if (mftMap != null && mftMap.containsKey(masterId)) {
				DynamicObject mft = mftMap.get(masterId);
				if (mft != null && "0".equals(mft.getString("enable"))) {
					disabledMasterIdSet.add(masterId);
				}
				continue;
			}
			disabledMasterIdSet.add(masterId);
		}
		if (disabledMasterIdSet.isEmpty()) {
			return;
		}
		// Tracks materials already warned about, so each disabled material is reported once per
		// call.
		Set<Long> warnedMasterIdSet = new HashSet<>(16);
		String msgTemplate = ResManager.loadKDString("物料%s的物料生产信息已禁用，新版本BOM去掉该物料。",
				"ECNNewSubmitValidator_200", "mmc-pdm-opplugin");
		if (!PlatformUtils.isNullCollection(entryColl)) {
			// Change BOM rows are warned first, in row order; the map loop below then covers
			// disabled materials that appear only in the production BOM.
			for (int k = 0; k < entryColl.size(); k++) {
				DynamicObject ecoBomEntry = entryColl.get(k);
				DynamicObject entrymaterialid = ecoBomEntry.getDynamicObject("entrymaterialid");
				// 每个禁用物料只提示一次
				if (entrymaterialid != null) {
					Long masterId = entrymaterialid.getLong("id");
					if (disabledMasterIdSet.contains(masterId) && warnedMasterIdSet.add(masterId)) {
						this.addWarningMessage(obj, String.format(msgTemplate, entrymaterialid.getString("number")));
					}
				}
			}
		}
		for (Map.Entry<Long, String> entry : masterIdToNumMap.entrySet()) {
			Long masterId = entry.getKey();
			if (disabledMasterIdSet.contains(masterId) && warnedMasterIdSet.add(masterId)) {
				this.addWarningMessage(obj, String.format(msgTemplate, entry.getValue()));
			}
		}
	}

	/**
	 * @param obj
	 * @param pentrys
	 * @param ecoBomDataMap
	 * @param bomDataMap
	 * @param changeType
	 */
	private void validatePentryRepeat(ExtendedDataEntity obj, DynamicObjectCollection pentrys,
			Map<Long, DynamicObject> ecoBomDataMap, Map<Long, DynamicObject> bomDataMap, String changeType) {
		// Only change type "A" is checked against production BOM rows; other change types return
		// at once.
		if (!"A".equals(changeType)) {
			return;
		}
		for (DynamicObject pentry : pentrys) {
			Long ecobomid = pentry.getLong("ecobomid");
			if (PlatformUtils.isNullLong(ecobomid)) {
				continue;
			}

			DynamicObject ecoBom = ecoBomDataMap.get(ecobomid);
			String bomPkValue = ecoBom.getString("bomid");
			// A "bomid" that is empty or not all digits becomes 0, and the lookup below then finds
			// no BOM, so the row is skipped. Example: "123" parses to 123; "12a" gives 0.
			long bomPk = (!StringUtils.isEmpty(bomPkValue) && Pattern.matches(LONG_FORMAT, bomPkValue))
					? Long.parseLong(bomPkValue) : 0L;
			DynamicObject bom = bomDataMap.get(bomPk);
			if (bom == null) {
				continue;
			}

			DynamicObjectCollection bomEntryDOC = bom.getDynamicObjectCollection("entry");
			DynamicObjectCollection ecoBomEntryDoc = ecoBom.getDynamicObjectCollection("entry");
			DynamicObject bomType = bom.getDynamicObject("type");
			// The production BOM's type decides the reaction. With "A" the check is skipped, a
			// message with "B" becomes a warning, and one with "C" becomes an error.
			String checkRepeat = bomType.getString("checkrepeat");
			String verifyDimension = bomType.getString("verifydimension");
			if ("A".equals(checkRepeat)) {
				continue;
			}
			// BatchBOMUtils compares the change BOM rows with the production BOM rows along
			// verifyDimension and returns message text, empty when it finds no repeat.
			String infoMsg = BatchBOMUtils.repeatAddEcoEntrys(ecoBomEntryDoc, bomEntryDOC, checkRepeat,
					verifyDimension, changeType);
			if (StringUtils.isNotEmpty(infoMsg) && "B".equals(checkRepeat)) {
				this.addWarningMessage(obj, infoMsg);
			} else if (StringUtils.isNotEmpty(infoMsg) && "C".equals(checkRepeat)) {
				this.addErrorMessage(obj, infoMsg);
			}
		}
	}

	/**
	 * 【初始BOM】在审核时按需求维护的唯一性检查维度进行验证
	 *
	 * @param obj
	 * @param changeType
	 * @param pentry
	 * @param ecoBomDataMap
	 */
	private void validateInitialBom(ExtendedDataEntity obj, String changeType, DynamicObject pentry, Map<Long, DynamicObject> ecoBomDataMap) {

		Long ecobomid = pentry.getLong("ecobomid");
		if (PlatformUtils.isNullLong(ecobomid)) {
			return;
		}

		DynamicObject pEntryBOMDO = ecoBomDataMap.get(ecobomid);
		DynamicObjectCollection entrys = pEntryBOMDO.getDynamicObjectCollection("entry");
		if (PlatformUtils.isNullCollection(entrys)) {
			return;
		}

		// 【初始BOM】在审核时按需求维护的唯一性检查维度进行验证
		Map<String, List<DynamicObject>> repeatEntryDataMap = new HashMap<>(16);

		DynamicObject bomType = pentry.getDynamicObject("bomtype");
		// The BOM type on the product row may not carry the repeat settings, so they are loaded
		// from cache by the type's key and entity name.
		if(!bomType.containsProperty("checkrepeat")){
			bomType = BusinessDataServiceHelper.loadSingleFromCache(bomType.getPkValue(),
					bomType.getDynamicObjectType().getName(), "checkrepeat,verifydimension");
		}
		String checkRepeat = bomType.getString("checkrepeat");
		String verifyDimension = bomType.getString("verifydimension");

		Map<String, String> extUniqueFields = BatchBOMUtils.getParamExtUniqueFields();
		// Supplies field metadata so BatchBOMUtils can build a readable message naming the
		// dimension values.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.entityKey);

		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			// As in validatePentryRepeat, only change type "A" with checkRepeat other than "A" is
			// checked. A non-null repeatRow with "B" gives a warning, and with "C" an error.
			if ("A".equals(changeType) && !"A".equals(checkRepeat)) {
				// 按管控唯一维度判断是否已经存在
				DynamicObject repeatRow = BatchBOMUtils.repeatEcoEntryValidate(verifyDimension, repeatEntryDataMap,
						entry);
				if (repeatRow != null && "B".equals(checkRepeat)) {
					String infoMsg = BatchBOMUtils.buildErrorMessageInfo(verifyDimension, entry, mainEntityType,
							extUniqueFields, checkRepeat, changeType);

					this.addWarningMessage(obj, infoMsg);
				} else if (repeatRow != null && "C".equals(checkRepeat)) {
					String infoMsg = BatchBOMUtils.buildErrorMessageInfo(verifyDimension, entry, mainEntityType,
							extUniqueFields, checkRepeat, changeType);
					this.addErrorMessage(obj, infoMsg);
				}
			}
		}
	}

	/**
	 * 获取bom
	 *
	 * @param obj
	 * @return
	 */
	private Map<Long, DynamicObject> getBomDatas(final ExtendedDataEntity[] obj) {
		// Only documents passing isBomChange and product rows with a pentrybom add keys. No keys,
		// or no rows loaded, gives an empty map instead of a query.
		Set<Long> bomIdSet = getBomIdSet(obj);
		if (PlatformUtils.isNullSet(bomIdSet)) {
			return new HashMap<>(16);
		}
		String selectProperties = this.getEcoBomSelectProperties();
		// Loads full BOMs with the fields from getEcoBomSelectProperties. validatePentryRepeat
		// needs the "type" and "entry" rows loaded here, keyed by id.
		DynamicObject[] datas = BusinessDataServiceHelper.load("pdm_mftbom", selectProperties,
				new QFilter[] { new QFilter("id", "in", bomIdSet) });
		if (datas == null || datas.length < 1) {
			return new HashMap<>(16);
		}
		Map<Long, DynamicObject> map = new HashMap<>(16);
		for (DynamicObject dy : datas) {
			map.put(dy.getLong("id"), dy);
		}
		return map;
	}

	/**
	 * 获取产品分录中BOM的主键
	 *
	 * @return
	 */
	public Set<Long> getBomIdSet(final ExtendedDataEntity[] objs) {

		Set<Long> bomIdSet = new HashSet<>(16);

		// 变更类型为变更BOM类型数据
		for (ExtendedDataEntity obj : objs) {
			DynamicObject dObject = obj.getDataEntity();
			if (!this.isBomChange(dObject)) {
				continue;
			}
			DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
			// Skips the loop for documents without product rows; the outer loop then moves to the
			// next document.
			if (pentrys.isEmpty()) {
				continue;
			}
			// 产品分录
			for (int i = 0; i < pentrys.size(); i++) {
				DynamicObject entry = pentrys.get(i);

				DynamicObject bom = entry.getDynamicObject("pentrybom");
				if (bom == null) {
					continue;
				}
				bomIdSet.add(bom.getLong("id"));
			}
		}

		return bomIdSet;
	}

	/**
	 * 获取BOM查询属性
	 *
	 * @return
	 */
	private String getEcoBomSelectProperties() {

		StringBuilder sb = new StringBuilder();
		/* 1.1工程BOM */
		sb.append("id");
		sb.append(",number");
		sb.append(",type");
		sb.append(",materialid");

		/* 1.2组件分数据包及其关联属性 */
		// 组件分录
		sb.append(",entry");

		sb.append(",entry.id");
		sb.append(",entry.entrytype");
		sb.append(",entry.entrymaterial");
		sb.append(",entry.entrymaterialid");
		sb.append(",entry.entryversion");

		sb.append(",entry.entryauxproperty");

		sb.append(",entry.featuretype");

		sb.append(",entry.entryvaliddate");
		sb.append(",entry.entryinvaliddate");
		sb.append(",entry.entryreplacegroup");
		sb.append(",entry.entryreplaceplan");
		sb.append(",entry.entryisreplace");

		sb.append(",entry.seq");
		sb.append(",entry.entryoperationnumber");
		sb.append(",entry.entryconfiguredcode");

		return sb.toString();
	}

	/**
	 * 获取BOM组件分录数据
	 *
	 * @param entrys
	 * @return
	 */
	private Map<Long, DynamicObject> getMftBomEntryData(DynamicObjectCollection entrys) {

		int entrySize = entrys.size();
		Set<Long> mftBomEntryIdSet = new HashSet<>(16);

		for (int i = 0; i < entrySize; i++) {

			DynamicObject entry = entrys.get(i);

			String entrymode = entry.getString("entrymode");

			// 替换时需要对比生效时间生效日期
			if (StringUtils.equals("E", entrymode)) {
				Long entrybomentryid = entry.getLong("entrybomentryid");
				mftBomEntryIdSet.add(entrybomentryid);
			}
		}
		return EcoUtils.getMftBomEntryData(mftBomEntryIdSet);
	}

	/**
	 * 获取BOM联副产品分录
	 *
	 * @param copEntrys
	 * @return
	 */
	private Map<Long, DynamicObject> getMftBomCopEntryData(DynamicObjectCollection copEntrys) {
		int entrySize = copEntrys.size();
		Set<Long> mftBomCopEntryIdSet = new HashSet<>(16);
		for (int i = 0; i < entrySize; i++) {

			DynamicObject entry = copEntrys.get(i);
			String entrymode = entry.getString("copentrymode");
			// 替换时需要对比生效时间生效日期
			if (StringUtils.equals("E", entrymode)) {
				Long copEntryId = entry.getLong("oldcopentryid");
				mftBomCopEntryIdSet.add(copEntryId);
			}
		}
		return EcoCopUtils.getMftBomCopEntryData(mftBomCopEntryIdSet);
	}
}
