// Stand-in for the platform's operation event arguments: the operation key and the records of one step.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class OperationEventArgs {
	private final String operationKey;
	private DynamicObject[] dataEntities;

	protected OperationEventArgs(String operationKey, DynamicObject[] dataEntities) {
		this.operationKey = operationKey;
		this.dataEntities = dataEntities;
	}

	public String getOperationKey() {
		return operationKey;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}

	/** Replaces the records the operation goes on with. */
	public void setDataEntities(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}
}
