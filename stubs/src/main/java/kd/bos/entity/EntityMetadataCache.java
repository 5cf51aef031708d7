// Stand-in for the platform's metadata cache: a bill type when the stored records carry a billno, else base data.
package kd.bos.entity;

import kd.bos.stub.MemoryStore;

public class EntityMetadataCache {
	public static MainEntityType getDataEntityType(String entity) {
		return MemoryStore.isBill(entity) ? new MainEntityType(entity) : new BasedataEntityType(entity);
	}
}
