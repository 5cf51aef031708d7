/*
 * Uniqueness of BOM component rows along the BOM type's check dimension (verifydimension: the
 * comma-separated row fields that make a row unique).
 */
package kd.mmc.pdm.common.util.batchbom;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * The dimension string lists row field names separated by commas; the matching key and the message
 * both split it the same way and trim each name.
 */
public class BatchBOMUtils {

	/**
	 * 按唯一性检查维度查重
	 *
	 * @param verifyDimension 唯一性检查维度
	 * @param seen            维度键 - 已检查的分录
	 * @param entry           当前分录，检查后记入 seen
	 * @return 维度相同的先前分录；没有（或没有维度）时为 null
	 */
	public static DynamicObject repeatEcoEntryValidate(String verifyDimension, Map<String, List<DynamicObject>> seen,
			DynamicObject entry) {
		// A blank dimension turns the check off and leaves seen untouched.
		if (StringUtils.isBlank(verifyDimension)) {
			return null;
		}
		// Every row is recorded under its key, so with three rows sharing a key the second and the
		// third each get the first row back as the duplicate.
		List<DynamicObject> rows = seen.computeIfAbsent(getKey(verifyDimension, entry), k -> new ArrayList<>(2));
		DynamicObject repeat = rows.isEmpty() ? null : rows.get(0);
		rows.add(entry);
		return repeat;
	}

	/**
	 * 新增（entrymode A）的变更分录与仍有效的生产BOM分录维度相同时的提示
	 *
	 * @return 提示信息；没有重复时为 ""
	 */
	public static String repeatAddEcoEntrys(DynamicObjectCollection ecoBomEntries, DynamicObjectCollection bomEntries,
			String checkRepeat, String verifyDimension, String changeType) {
		if (StringUtils.isBlank(verifyDimension)) {
			return "";
		}
		Date now = new Date();
		Set<String> bomKeys = new HashSet<>(16);
		for (DynamicObject bomEntry : bomEntries) {
			Date invalidDate = bomEntry.getDate("entryinvaliddate");
			// Only production rows with no invalid date, or one still in the future, are compared;
			// a row that has already expired can be added again.
			if (invalidDate == null || invalidDate.after(now)) {
				bomKeys.add(getKey(verifyDimension, bomEntry));
			}
		}
		Map<String, String> extUniqueFields = getParamExtUniqueFields();
		StringBuilder msg = new StringBuilder();
		for (DynamicObject ecoEntry : ecoBomEntries) {
			// Only new rows (entrymode A) are compared; each clash appends one whole message, so
			// two clashing rows give two messages joined with no separator.
			if ("A".equals(ecoEntry.getString("entrymode")) && bomKeys.contains(getKey(verifyDimension, ecoEntry))) {
				msg.append(buildErrorMessageInfo(verifyDimension, ecoEntry, null, extUniqueFields, checkRepeat, changeType));
			}
		}
		return msg.toString();
	}

	/**
	 * 重复提示：列出分录在唯一性检查维度及扩展唯一字段上的值（资料取编码）
	 *
	 * @param entityType  调用方的实体类型（未使用）
	 * @param checkRepeat 调用方按它决定提示或报错（未使用）
	 * @param changeType  变更类型（未使用）
	 */
	public static String buildErrorMessageInfo(String verifyDimension, DynamicObject entry, MainEntityType entityType,
			Map<String, String> extUniqueFields, String checkRepeat, String changeType) {
		Set<String> fields = new LinkedHashSet<>(16);
		for (String field : verifyDimension.split(",")) {
			fields.add(field.trim());
		}
		// Extra unique fields from the parameter follow the dimension fields; the set drops a name
		// that appears in both.
		fields.addAll(extUniqueFields.keySet());
		StringBuilder values = new StringBuilder();
		for (String field : fields) {
			Object value = entry.get(field);
			if (value instanceof DynamicObject) {
				// Referenced records are shown by their number here, while getKey compares them by
				// primary key.
				value = ((DynamicObject) value).getString("number");
			}
			values.append(values.length() == 0 ? "" : ", ").append(field).append('=').append(value);
		}
		return String.format(ResManager.loadKDString("组件分录“%1$s”与已有分录重复（唯一性检查维度：%2$s）。", "BatchBOMUtils_1",
				"mmc-pdm-opplugin", new Object[0]), values, verifyDimension);
	}

	/** PDM 参数 extuniquefields（"字段1,字段2"）：字段 - 字段；未设置时为空 */
	public static Map<String, String> getParamExtUniqueFields() {
		Map<String, String> fields = new LinkedHashMap<>(4);
		String value = PdmParamSetHelper.getParamValue("extuniquefields", null);
		if (StringUtils.isNotEmpty(value)) {
			for (String field : value.split(",")) {
				// Each name maps to itself, so the map works as an ordered set of trimmed field
				// names.
				fields.put(field.trim(), field.trim());
			}
		}
		return fields;
	}

	/** 分录在维度字段上的值（资料取id）拼成的键 */
	private static String getKey(String verifyDimension, DynamicObject entry) {
		StringBuilder key = new StringBuilder();
		for (String field : verifyDimension.split(",")) {
			Object value = entry.get(field.trim());
			// Each value is followed by a bar: dimension a,b with values 5 and null gives the key
			// 5|null|, so a null field still takes part in the match.
			key.append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value).append('|');
		}
		return key.toString();
	}
}
