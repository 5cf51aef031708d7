// Stand-in for the platform's async-service status: the code stored in a bill's asyncstatus.
package kd.bos.entity.operate.bizrule.asyncbizrule.enums;

public enum AsyncStatusEnum {
	UNFINISHED("A");

	private final String value;

	AsyncStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
