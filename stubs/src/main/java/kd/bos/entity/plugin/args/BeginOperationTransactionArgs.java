// Stand-in for the platform's BeginOperationTransactionArgs: the records of the operation step at the start of the transaction.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs extends OperationEventArgs {
	public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
		super(operationKey, dataEntities);
	}
}
