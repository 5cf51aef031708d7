/*
 * Backups (pdm_productconfigurebk) of product configurations: the stored state before a save and
 * the saved state after it, keyed by the configuration's id.
 */
package kd.mmc.pdm.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ProductConfigureBackHelper {

	private static final String BACKUP_ENTITY = "pdm_productconfigurebk";

	private static final String[] HEAD_FIELDS = { "number", "masterconfigcode", "materielno", "prodorgid", "varmaterial" };

	/**
	 * 每个配置存一条备份
	 *
	 * @param configs     产品配置
	 * @param flag        调用方传 true
	 * @param isAfterSave false：保存前，备份库中原有的数据（新配置不备份）；true：备份保存后的数据
	 */
	public static void backProductConfigure(DynamicObject[] configs, boolean flag, boolean isAfterSave) {
		List<DynamicObject> backs = new ArrayList<>(configs.length);
		// All backups made in one call share this timestamp.
		Date now = new Date();
		for (DynamicObject config : configs) {
			Object pk = config.getPkValue();
			DynamicObject source = config;
			if (!isAfterSave) {
				// Before a save, the stored state is reloaded; a configuration with no key, or one
				// that is not found, gets no backup.
				source = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, "pdm_productconfigure");
			}
			if (source == null) {
				continue;
			}
			DynamicObject back = BusinessDataServiceHelper.newDynamicObject(BACKUP_ENTITY);
			// The backup is keyed by the source configuration's id, which is also what
			// deleteProductConfigureBack filters on.
			back.set("configid", source.getPkValue());
			back.set("isaftersave", isAfterSave);
			back.set("backuptime", now);
			for (String field : HEAD_FIELDS) {
				back.set(field, source.get(field));
			}
			DynamicObjectCollection rows = back.getDynamicObjectCollection("entryentity");
			// Only the feature and its value are copied from each row.
			for (DynamicObject row : source.getDynamicObjectCollection("entryentity")) {
				DynamicObject backRow = rows.addNew();
				backRow.set("featureid", row.get("featureid"));
				backRow.set("featurevalue", row.get("featurevalue"));
			}
			backs.add(back);
		}
		// When nothing was backed up, no save is made.
		if (!backs.isEmpty()) {
			SaveServiceHelper.save(backs.toArray(new DynamicObject[0]));
		}
	}

	/** 删除这些配置的备份 */
	public static void deleteProductConfigureBack(Set<Long> ids) {
		// This removes every backup of these configurations, both the before-save and the
		// after-save copies.
		DeleteServiceHelper.delete(BACKUP_ENTITY, new QFilter[] { new QFilter("configid", "in", ids) });
	}
}
