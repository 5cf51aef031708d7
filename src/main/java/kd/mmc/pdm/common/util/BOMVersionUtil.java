/*
 * BOM and route versions (pdm_version) of ECN bills: whether a row needs one, the version rule,
 * and the creation of new versions numbered by the rule.
 */
package kd.mmc.pdm.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Static helpers only; the ones that query or save use the platform service helpers on the
 * pdm_version entity named below.
 */
public class BOMVersionUtil {

	private static final String VERSION_ENTITY = "pdm_version";

	/** 版本是否已存在于库中 */
	public static boolean isExistsVersionId(Object pk) {
		// A null key returns false without a query, so a version that has no primary key yet
		// counts as not stored.
		return pk != null && QueryServiceHelper.exists(VERSION_ENTITY, new QFilter[] { new QFilter("id", "=", pk) });
	}

	/** 分录版本所属组织：变更单的组织 */
	public static DynamicObject getOrg(DynamicObject pentry, DynamicObject ecnBill) {
		return ecnBill.getDynamicObject("org");
	}

	/**
	 * 是否需要版本
	 * BOM变更：BOM类型或产品物料启用版本；工艺路线变更：组织启用工艺路线版本（参数 isenablerouteversion）
	 */
	public static boolean isNeedVersion(boolean isBomChange, DynamicObject ecnBill, DynamicObject pentry) {
		// Route changes depend only on the organisation parameter isenablerouteversion, read for
		// the bill's organisation (pentry is not consulted); with no organisation the answer is
		// false.
		if (!isBomChange) {
			DynamicObject org = getOrg(pentry, ecnBill);
			return org != null && PdmParamSetHelper.getBooleanParamValue("isenablerouteversion", (Long) org.getPkValue());
		}
		DynamicObject bomType = pentry.getDynamicObject("bomtype");
		if (bomType != null && bomType.getBoolean("isversion")) {
			return true;
		}
		DynamicObject material = pentry.getDynamicObject("proentrymaterialid");
		// When the row has no material master set directly, the master of the product material is
		// used; with neither, no version is needed unless the BOM type already asked for one.
		if (material == null && pentry.getDynamicObject("proentrymaterial") != null) {
			material = pentry.getDynamicObject("proentrymaterial").getDynamicObject("masterid");
		}
		return material != null && material.getBoolean("isenablematerialversion");
	}

	/** BOM类型的版本规则 */
	public static DynamicObject getBomTypeDefVersionRule(DynamicObject bomType) {
		return bomType == null ? null : bomType.getDynamicObject("versionrule");
	}

	/** 版本的版本规则 */
	public static DynamicObject getVersionRule(DynamicObject version) {
		return version.getDynamicObject("versionrule");
	}

	/** 版本的规则与给定规则相同；任一方没有规则时不比较（true） */
	public static boolean checkIsSameRule(DynamicObject rule, DynamicObject version) {
		DynamicObject versionRule = getVersionRule(version);
		// If either side has no rule it counts as a match, so only two different rule keys give
		// false.
		return rule == null || versionRule == null || rule.getPkValue().equals(versionRule.getPkValue());
	}

	/**
	 * 物料的新版本（未保存）：编号 = 规则前缀 + 按规则长度补零的流水号，流水号 = 该物料该类型已有版本数 + 1
	 *
	 * @param kind "A" BOM版本，"B" 工艺路线版本
	 */
	public static DynamicObject getInitVersion(DynamicObject org, DynamicObject material, String kind, DynamicObject rule) {
		// Counts every stored version of this material and kind, whatever its rule or
		// organisation; with two stored versions the sequence is 3. The resulting number is not
		// compared with existing numbers.
		int count = QueryServiceHelper.query(VERSION_ENTITY, "id", new QFilter[] {
				new QFilter("material", "=", material.getPkValue()), new QFilter("type", "=", kind) }).size();
		StringBuilder seq = new StringBuilder(String.valueOf(count + 1));
		int length = rule == null ? 0 : rule.getInt("length");
		// Left-pads with zeros up to the rule length: count 2, length 3 and prefix V give V003. A
		// sequence longer than the length is kept whole, and without a rule there is neither
		// padding nor prefix.
		while (seq.length() < length) {
			seq.insert(0, '0');
		}
		String prefix = rule == null || rule.getString("prefix") == null ? "" : rule.getString("prefix");
		DynamicObject version = BusinessDataServiceHelper.newDynamicObject(VERSION_ENTITY);
		version.set("number", prefix + seq);
		version.set("material", material);
		version.set("type", kind);
		version.set("versionrule", rule);
		version.set("createorg", org);
		// Effective from now; createVersionByECN replaces this with the row's valid date when the
		// row has one. The version is returned unsaved.
		version.set("effectdate", new Date());
		return version;
	}

	/** 一次性保存BOM变更单各分录的新版本；返回 "" 或错误信息 */
	public static String createBomVersionByECN(DynamicObject ecnBill, DynamicObjectCollection pentrys) {
		return createVersionByECN(ecnBill, pentrys, "pentrynewversion");
	}

	/** 一次性保存工艺路线变更单各分录的新版本；返回 "" 或错误信息 */
	public static String createRouteVersionByECN(DynamicObject ecnBill, DynamicObjectCollection pentrys) {
		return createVersionByECN(ecnBill, pentrys, "pentrynewrtversion");
	}

	/** 未保存的新版本：生效日期取分录生效日期，记录变更单，一次保存 */
	private static String createVersionByECN(DynamicObject ecnBill, DynamicObjectCollection pentrys, String versionField) {
		List<DynamicObject> versions = new ArrayList<>(pentrys.size());
		for (DynamicObject pentry : pentrys) {
			DynamicObject version = pentry.getDynamicObject(versionField);
			// Only versions that were built but not yet stored are collected; rows with no version
			// or a stored one are skipped, so a second run saves nothing.
			if (version == null || version.getPkValue() != null) {
				continue;
			}
			if (pentry.getDate("pentryvaliddate") != null) {
				version.set("effectdate", pentry.getDate("pentryvaliddate"));
			}
			version.set("ecnbillid", ecnBill.getPkValue());
			version.set("ecnbillno", ecnBill.getString("billno"));
			versions.add(version);
		}
		if (versions.isEmpty()) {
			return "";
		}
		try {
			// All new versions go into one save call; a failure becomes a message with the bill
			// number and the exception text instead of being thrown.
			SaveServiceHelper.save(versions.toArray(new DynamicObject[0]));
		} catch (Exception e) {
			return String.format(ResManager.loadKDString("工程变更单“%1$s”生成新版本失败：%2$s", "BOMVersionUtil_1",
					"mmc-pdm-opplugin", new Object[0]), ecnBill.getString("billno"), e.getMessage());
		}
		return "";
	}

	/** 组织参数：主制件是否自动生成版本 */
	public static boolean isAutoGenEntryVersion(Long orgId) {
		return PdmParamSetHelper.getBooleanParamValue("isautogenentryversion", orgId);
	}

	/** 组织参数：联副产品是否自动生成版本 */
	public static boolean isAutoGenCopEntryVersion(Long orgId) {
		return PdmParamSetHelper.getBooleanParamValue("isautogencopentryversion", orgId);
	}

	/** 为组件物料生成并保存新的BOM版本（变更BOM创建组织、BOM类型的版本规则），记录变更单 */
	public static DynamicObject createBomEntryVersion(DynamicObject ecoBom, DynamicObject material, Long ecnBillId, String ecnBillNo) {
		// Takes the change BOM's creating organisation and its BOM type's rule; kind A marks a BOM
		// version. Unlike createVersionByECN, this saves at once and lets a save failure
		// propagate.
		DynamicObject version = getInitVersion(ecoBom.getDynamicObject("createorg"), material, "A",
				getBomTypeDefVersionRule(ecoBom.getDynamicObject("type")));
		version.set("ecnbillid", ecnBillId);
		version.set("ecnbillno", ecnBillNo);
		SaveServiceHelper.save(new DynamicObject[] { version });
		return version;
	}
}
