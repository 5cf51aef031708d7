// Stand-in for the platform's operation plug-in base: the steps an operation calls on its bound plug-ins (all empty here).
package kd.bos.entity.plugin;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
	private OperationResult operationResult;

	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}

	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
	}

	public void endOperationTransaction(EndOperationTransactionArgs e) {
	}

	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	}

	/** The result of the running operation; messages added to it reach the caller. */
	public OperationResult getOperationResult() {
		return operationResult;
	}

	public void setOperationResult(OperationResult operationResult) {
		this.operationResult = operationResult;
	}
}
