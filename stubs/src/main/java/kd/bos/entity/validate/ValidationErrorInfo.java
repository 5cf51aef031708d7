// Stand-in for the platform's validation message: title (bill number), bill pk, record index, text and level.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
	/** rowIndex, errorCode and validationRuleId are accepted and not kept. */
	public ValidationErrorInfo(String title, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
			String validationRuleId, String message, ErrorLevel level) {
		super(title, pkValue, dataEntityIndex, message, level);
	}
}
