/*
 * Change modes of change BOM rows that the submit checks name.
 */
package kd.mmc.pdm.common.enums;

public enum ECOEntryModeEnum {
	/** 新增 */
	NEW("A"),
	/** 变更后 */
	EDIT("C");

	private final String value;

	ECOEntryModeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
