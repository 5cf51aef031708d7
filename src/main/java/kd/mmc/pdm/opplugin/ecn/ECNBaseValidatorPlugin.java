/*
 * Shared base of the ECN bill validators (save, submit, audit). It holds the helpers the
 * subclasses call: change-type test, loading of the change BOMs, organisation permission checks,
 * the default change type, competing ECN bills, audit state of the production BOMs or routes, and
 * the material ids of a production BOM's rows.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 工程变更单校验器基类
 */
public abstract class ECNBaseValidatorPlugin extends AbstractValidator {

	/**
	 * 变更类型为空或A：BOM变更
	 */
	public boolean isBomChange(DynamicObject obj) {
		// A missing or empty change type counts as a BOM change, so only a non-empty value other
		// than A (such as B) makes a route change.
		String changeType = obj.getString("changetype");
		return StringUtils.isEmpty(changeType) || "A".equals(changeType);
	}

	public boolean isNullString(String str) {
		return PlatformUtils.isNullString(str);
	}

	/**
	 * BOM变更单产品分录的ECO工程BOM主键（0 不计）
	 */
	public Set<Long> getEcoBomIdSet(ExtendedDataEntity[] objs) {
		Set<Long> idSet = new HashSet<>(16);
		for (ExtendedDataEntity obj : objs) {
			DynamicObject dObject = obj.getDataEntity();
			if (!isBomChange(dObject)) {
				continue;
			}
			for (DynamicObject pentry : dObject.getDynamicObjectCollection("pentry")) {
				// Route-change bills and rows with no change BOM are left out, so the set holds
				// only the change BOMs that getEcoBomDatas has to load.
				long ecoBomId = pentry.getLong("ecobomid");
				if (ecoBomId != 0L) {
					idSet.add(ecoBomId);
				}
			}
		}
		return idSet;
	}

	public Map<Long, DynamicObject> getEcoBomDatas(Set<Long> ecoBomIdSet) {
		return EcoUtils.getEcoBomDatas(ecoBomIdSet);
	}

	/**
	 * 当前用户在单据组织下是否有本操作的权限；有则返回""，否则返回提示
	 */
	public String checkOrgPermItem(DynamicObject bill) {
		DynamicObject org = bill.getDynamicObject("org");
		// Checks the current user on the bill's organisation for this validator's entity and
		// operation keys; the organisation must be set, because its id and name are read.
		if (checkAuth(org, getEntityKey(), getOperateKey())) {
			return "";
		}
		return String.format(ResManager.loadKDString("您没有组织“%s”的当前操作权限。", "ECNBaseValidatorPlugin_0",
				"mmc-pdm-opplugin", new Object[0]), org.getString("name"));
	}

	/**
	 * 组织下是否有实体的新增权限
	 */
	public boolean checkAddAuth(DynamicObject org, String entityNumber) {
		return checkAuth(org, entityNumber, "new");
	}

	private boolean checkAuth(DynamicObject org, String entityNumber, String permItem) {
		// Permission is asked by user id, organisation id, entity number and permission item;
		// checkAddAuth passes the item new.
		return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), org.getLong("id"),
				entityNumber, permItem);
	}

	/**
	 * 产品物料主数据：proentrymaterialid，否则取 proentrymaterial 的 masterid
	 */
	public DynamicObject getMaterialMasterObj(DynamicObject pentry) {
		DynamicObject mater = pentry.getDynamicObject("proentrymaterialid");
		DynamicObject product = pentry.getDynamicObject("proentrymaterial");
		// Prefers the direct material master; only when it is missing and a product material
		// exists is that material's master taken, otherwise the first field's value, possibly
		// null, is returned.
		return (mater != null || product == null) ? mater : product.getDynamicObject("masterid");
	}

	/**
	 * 变更类型为空时设置默认变更类型
	 */
	public void setDefaultEcoType(DynamicObject bill, DynamicObject pentry) {
		if (pentry.getDynamicObject("ecotype") != null) {
			return;
		}
		// Loads every change type flagged as default and takes the first; if none exists the row's
		// change type stays empty. The bill argument is not read.
		DynamicObject[] ecoTypes = BusinessDataServiceHelper.load("pdm_ecotype", "id",
				new QFilter[] { new QFilter("isdefault", "=", Boolean.TRUE) });
		if (ecoTypes != null && ecoTypes.length > 0) {
			pentry.set("ecotype", ecoTypes[0]);
		}
	}

	/**
	 * BOM是否被其它未审核的变更单占用；有则返回提示，否则返回""
	 */
	public String checkExistsEcnBill(DynamicObject bill, DynamicObject bom) {
		if (bom == null) {
			return "";
		}
		// Looks for any other bill, by id, that names the same BOM in a product row and is not in
		// status C; only the first one found is named in the message.
		DynamicObject other = QueryServiceHelper.queryOne("pdm_eco", "billno",
				new QFilter[] { new QFilter("pentry.pentrybom.id", "=", bom.getPkValue()),
						new QFilter("billstatus", "!=", "C"), new QFilter("id", "!=", bill.getLong("id")) });
		if (other == null) {
			return "";
		}
		return String.format(ResManager.loadKDString("BOM“%1$s”已存在未审核的工程变更单“%2$s”，不允许同时变更。",
				"ECNBaseValidatorPlugin_1", "mmc-pdm-opplugin", new Object[0]), bom.getString("number"),
				other.getString("billno"));
	}

	/**
	 * 产品分录的BOM（工艺路线变更为工艺路线）是否全部已审核；否则返回提示
	 */
	public String checkBomRtIsAuditStatus(DynamicObject bill) {
		boolean isBom = isBomChange(bill);
		Set<String> numbers = new LinkedHashSet<>(16);
		for (DynamicObject pentry : bill.getDynamicObjectCollection("pentry")) {
			DynamicObject obj = pentry.getDynamicObject(isBom ? "pentrybom" : "pentryroute");
			// Any status other than C counts as unaudited, and rows with no BOM or route are
			// skipped; numbers keep row order without repeats and are joined by commas into one
			// message.
			if (obj != null && !"C".equals(obj.getString("status"))) {
				numbers.add(obj.getString("number"));
			}
		}
		if (numbers.isEmpty()) {
			return "";
		}
		String msg = isBom
				? ResManager.loadKDString("BOM“%s”未审核，不允许变更。", "ECNBaseValidatorPlugin_2", "mmc-pdm-opplugin", new Object[0])
				: ResManager.loadKDString("工艺路线“%s”未审核，不允许变更。", "ECNBaseValidatorPlugin_3", "mmc-pdm-opplugin", new Object[0]);
		return String.format(msg, String.join(",", numbers));
	}

	/**
	 * 其它变更单的ECO工程BOM是否变更了本组件分录对应的同一BOM分录（连续断点）
	 */
	public boolean chekIsExistsContinuesEcn(Long ecoBomEntryId) {
		DynamicObject row = QueryServiceHelper.queryOne("pdm_ecobom", "ecnid,entry.entrybomentryid bomentryid",
				new QFilter[] { new QFilter("entry.id", "=", ecoBomEntryId) });
		// A change BOM row that is linked to no production BOM row cannot collide with another
		// bill.
		if (row == null || row.getLong("bomentryid") == 0L) {
			return false;
		}
		// True when a change BOM of a different bill changes the same production BOM row.
		return QueryServiceHelper.exists("pdm_ecobom",
				new QFilter[] { new QFilter("entry.entrybomentryid", "=", row.getLong("bomentryid")),
						new QFilter("ecnid", "!=", row.getLong("ecnid")) });
	}

	/**
	 * BOM类型用途为制造
	 */
	public boolean isNeedMaterialMft(DynamicObject bomType) {
		// Purpose A counts as manufacturing; the BOM type must not be null.
		return "A".equals(bomType.getString("purpose"));
	}

	/**
	 * BOM组件分录物料主键
	 */
	public void queryMftBomEntryIdSet(Long bomId, Set<Long> materialIdSet) {
		queryMaterialIdSet(bomId, "entry.entrymaterialid", materialIdSet);
	}

	/**
	 * BOM联副产品分录物料主键
	 */
	public void queryMftBomCopEntryIdSet(Long bomId, Set<Long> materialIdSet) {
		queryMaterialIdSet(bomId, "copentry.copentrymaterialid", materialIdSet);
	}

	private void queryMaterialIdSet(Long bomId, String field, Set<Long> materialIdSet) {
		// One result row per entry of the production BOM; entries without a material (id 0) are
		// skipped, and ids are added to the caller's set, which is not cleared first.
		for (DynamicObject row : QueryServiceHelper.query("pdm_mftbom", field + " materialid",
				new QFilter[] { new QFilter("id", "=", bomId) })) {
			long materialId = row.getLong("materialid");
			if (materialId != 0L) {
				materialIdSet.add(materialId);
			}
		}
	}
}
