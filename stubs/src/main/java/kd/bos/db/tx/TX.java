// Stand-in for the platform's transactions: a new transaction remembers the store as it was when it opened.
package kd.bos.db.tx;

import kd.bos.stub.MemoryStore;

public class TX {
	public static TXHandle requiresNew() {
		return new TXHandle(MemoryStore.snapshot());
	}
}
