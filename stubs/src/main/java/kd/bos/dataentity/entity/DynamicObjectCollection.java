// Stand-in for the platform's entry collection: the rows of one entry of a record.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private final DynamicObjectType rowType;

	public DynamicObjectCollection(DynamicObjectType rowType) {
		this.rowType = rowType;
	}

	public DynamicObjectType getRowType() {
		return rowType;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(rowType);
		add(row);
		return row;
	}
}
