// Stand-in for the platform's reference key: the entity that references the record.
package kd.bos.basedataref;

public class BaseDataRefenceKey {
	private final String refEntityKey;

	public BaseDataRefenceKey(String refEntityKey) {
		this.refEntityKey = refEntityKey;
	}

	public String getRefEntityKey() {
		return refEntityKey;
	}
}
