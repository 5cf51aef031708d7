// Stand-in for the platform's query service: flat rows over stored records, one per entry row when entry fields are asked for.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryStore;

public class QueryServiceHelper {
	/** Fields are "path" or "path alias"; a row's key is the alias, else the path; a reference comes back as its id. */
	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
		List<String[]> fields = new ArrayList<>();
		List<String> paths = new ArrayList<>();
		for (String f : selectFields.split(",")) {
			String[] parts = f.trim().split("\\s+");
			fields.add(parts);
			paths.add(parts[0]);
		}
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null) {
					paths.addAll(filter.getProperties());
				}
			}
		}
		DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity));
		for (DynamicObject record : MemoryStore.loadAll(entity)) {
			String entry = null;
			for (String path : paths) {
				String first = path.split("\\.")[0];
				if (path.contains(".") && record.get(first) instanceof DynamicObjectCollection) {
					entry = first;
					break;
				}
			}
			List<DynamicObject> views = new ArrayList<>();
			if (entry == null) {
				views.add(record);
			} else {
				for (DynamicObject row : record.getDynamicObjectCollection(entry)) {
					DynamicObject view = new DynamicObject(record.getDynamicObjectType());
					view.getValues().putAll(record.getValues());
					DynamicObjectCollection only = new DynamicObjectCollection(new DynamicObjectType(entry));
					only.add(row);
					view.getValues().put(entry, only);
					views.add(view);
				}
			}
			for (DynamicObject view : views) {
				if (QFilter.testAll(filters, view)) {
					DynamicObject flat = result.addNew();
					for (String[] f : fields) {
						Object v = view.get(f[0]);
						flat.set(f[f.length - 1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
					}
				}
			}
		}
		return result;
	}

	public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entity, selectFields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !query(entity, "id", filters).isEmpty();
	}

	/**
	 * The algo key and orderBy are ignored here, so rows come in store order, unlike the platform,
	 * which sorts them by orderBy.
	 */
	public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
		return new DataSet(query(entity, selectFields, filters));
	}
}
