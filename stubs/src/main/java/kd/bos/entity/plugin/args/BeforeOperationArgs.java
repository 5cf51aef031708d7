// Stand-in for the platform's BeforeOperationArgs: the records of the operation step before the transaction.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeOperationArgs extends OperationEventArgs {
	public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
		super(operationKey, dataEntities);
	}
}
