// Stand-in for the platform's change tracking of a record: partial updates write what the object holds, so nothing is tracked.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DataEntityState {
	public void setDirty(ISimpleProperty property, boolean dirty) {
	}
}
