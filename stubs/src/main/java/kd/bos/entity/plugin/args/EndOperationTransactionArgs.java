// Stand-in for the platform's EndOperationTransactionArgs: the records of the operation step at the end of the transaction.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class EndOperationTransactionArgs extends OperationEventArgs {
	public EndOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
		super(operationKey, dataEntities);
	}
}
