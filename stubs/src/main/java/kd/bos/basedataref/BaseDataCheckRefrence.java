// Stand-in for the platform's base data reference check: finds stored records whose header or entry rows reference the record.
package kd.bos.basedataref;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.BasedataEntityType;
import kd.bos.stub.MemoryStore;

public class BaseDataCheckRefrence {
	public BaseDataCheckRefrenceResult checkRef(BasedataEntityType type, Long id) {
		return new BaseDataCheckRefrenceResult(!getAllRefs(type, id).isEmpty());
	}

	/** One key per referencing entity. */
	public List<BaseDataRefenceKey> getAllRefs(BasedataEntityType type, Long id) {
		List<BaseDataRefenceKey> refs = new ArrayList<>();
		for (String entity : MemoryStore.findReferencingEntities(type.getName(), id)) {
			refs.add(new BaseDataRefenceKey(entity));
		}
		return refs;
	}
}
