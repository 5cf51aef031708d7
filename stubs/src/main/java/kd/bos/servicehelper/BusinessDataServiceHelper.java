// Stand-in for the platform's business data service: loads copies of stored records (whole records; the field list is not needed in memory).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryStore;

public class BusinessDataServiceHelper {
	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		List<DynamicObject> list = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject obj = MemoryStore.loadOne(type.getName(), pk);
			if (obj != null) {
				list.add(obj);
			}
		}
		return list.toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
		List<DynamicObject> list = new ArrayList<>();
		for (DynamicObject obj : MemoryStore.loadAll(entity)) {
			if (QFilter.testAll(filters, obj)) {
				list.add(obj);
			}
		}
		return list.toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		return MemoryStore.loadOne(entity, pk);
	}

	public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
		return MemoryStore.loadOne(entity, pk);
	}

	/**
	 * This stub has no cache, so each call reads the store afresh.
	 */
	public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
		return MemoryStore.loadOne(entity, pk);
	}

	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
	}
}
