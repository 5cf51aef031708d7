// Stand-in for the platform's reference check result: whether the record is referenced.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
	private final boolean refence;

	public BaseDataCheckRefrenceResult(boolean refence) {
		this.refence = refence;
	}

	public boolean isRefence() {
		return refence;
	}
}
