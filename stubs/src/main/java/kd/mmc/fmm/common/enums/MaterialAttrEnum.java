/* Stand-in for another app's material attribute enum: only the purchased-part code "10040". */
package kd.mmc.fmm.common.enums;

public enum MaterialAttrEnum {
	/** 外购件 */
	PURCHASEDPART("10040");

	private final String value;

	MaterialAttrEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
