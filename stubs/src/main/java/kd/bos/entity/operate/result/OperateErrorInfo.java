// Stand-in for the platform's operation message: toString gives the text.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
	private final String title;
	private final Object pkValue;
	private final int dataEntityIndex;
	private final String message;
	private final ErrorLevel level;

	public OperateErrorInfo(String title, Object pkValue, int dataEntityIndex, String message, ErrorLevel level) {
		this.title = title;
		this.pkValue = pkValue;
		this.dataEntityIndex = dataEntityIndex;
		this.message = message;
		this.level = level;
	}

	@Override
	public String getTitle() {
		return title;
	}

	/** The bill's id as a Long (null for messages not about one record). */
	@Override
	public Object getPkValue() {
		return pkValue;
	}

	/** The record's index among the records the operation was given (-1 when none). */
	public int getDataEntityIndex() {
		return dataEntityIndex;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public ErrorLevel getLevel() {
		return level;
	}

	@Override
	public String toString() {
		return message;
	}
}
