// Stand-in for the platform's record wrapper handed to validators: the record and its index in the operation.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
	private final DynamicObject dataEntity;
	private final int dataEntityIndex;

	public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
		this.dataEntity = dataEntity;
		this.dataEntityIndex = dataEntityIndex;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public int getDataEntityIndex() {
		return dataEntityIndex;
	}

	/** The record's pk (a Long; null before its first save). */
	public Object getBillPkId() {
		return dataEntity.getPkValue();
	}
}
