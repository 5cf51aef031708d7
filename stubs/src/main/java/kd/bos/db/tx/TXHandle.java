// Stand-in for the platform's transaction handle: marked for rollback, closing it restores the store as it was when it opened.
package kd.bos.db.tx;

import kd.bos.stub.MemoryStore;

public class TXHandle implements AutoCloseable {
	private final Object snapshot;
	private boolean rollback;

	TXHandle(Object snapshot) {
		this.snapshot = snapshot;
	}

	public void markRollback() {
		rollback = true;
	}

	@Override
	public void close() {
		if (rollback) {
			MemoryStore.restore(snapshot);
		}
	}
}
