// Stand-in for the platform's delete service: removes the matching records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.MemoryStore;

public class DeleteServiceHelper {
	public static int delete(String entity, QFilter[] filters) {
		DynamicObject[] objs = BusinessDataServiceHelper.load(entity, "id", filters);
		for (DynamicObject obj : objs) {
			MemoryStore.delete(entity, obj.getPkValue());
		}
		return objs.length;
	}
}
