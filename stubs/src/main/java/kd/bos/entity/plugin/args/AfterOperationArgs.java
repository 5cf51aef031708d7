// Stand-in for the platform's AfterOperationArgs: the records of the operation step after the transaction.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterOperationArgs extends OperationEventArgs {
	public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
		super(operationKey, dataEntities);
	}
}
