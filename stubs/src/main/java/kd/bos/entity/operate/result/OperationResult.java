// Stand-in for the platform's operation result: all messages (validators, plug-ins, exceptions).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.validate.ValidateResult;

public class OperationResult {
	private final ValidateResult validateResult = new ValidateResult();

	/** False when any message has level Error. */
	public boolean isSuccess() {
		return validateResult.getAllErrorInfo().isEmpty();
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		return new ArrayList<>(validateResult.getAllInfo());
	}

	public void addErrorInfo(OperateErrorInfo info) {
		validateResult.addErrorInfo(info);
	}

	public ValidateResult getValidateResult() {
		return validateResult;
	}

	/** Every message's text, one a line. */
	public String getMessage() {
		return validateResult.getAllInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n"));
	}
}
