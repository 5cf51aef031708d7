// Stand-in for the platform's validation result: every message of one operation, in the order added.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
	private final List<OperateErrorInfo> infos = new ArrayList<>();

	public void addErrorInfo(OperateErrorInfo info) {
		infos.add(info);
	}

	/** The messages of level Error (warnings left out). */
	public List<OperateErrorInfo> getAllErrorInfo() {
		return infos.stream().filter(i -> i.getLevel() == ErrorLevel.Error).collect(Collectors.toList());
	}

	/** Errors and warnings. */
	public List<OperateErrorInfo> getAllInfo() {
		return infos;
	}
}
