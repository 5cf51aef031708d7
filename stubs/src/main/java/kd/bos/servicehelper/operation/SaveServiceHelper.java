// Stand-in for the platform's save service: writes records into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.MemoryStore;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] objs) {
		Object[] pks = new Object[objs.length];
		for (int i = 0; i < objs.length; i++) {
			MemoryStore.save(objs[i]);
			pks[i] = objs[i].getPkValue();
		}
		return pks;
	}

	public static Object[] save(DynamicObject[] objs, OperateOption option) {
		return save(objs);
	}

	public static void update(DynamicObject[] objs) {
		save(objs);
	}

	public static void update(DynamicObject[] objs, OperateOption option) {
		save(objs);
	}
}
