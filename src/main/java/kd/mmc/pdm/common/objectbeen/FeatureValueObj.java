/*
 * One feature value of a feature row sent with a product configuration save (featureRows).
 */
package kd.mmc.pdm.common.objectbeen;

public class FeatureValueObj {

	/** 是否选中 */
	private boolean featureValueChoose;

	public boolean getFeatureValueChoose() {
		return featureValueChoose;
	}

	public void setFeatureValueChoose(boolean featureValueChoose) {
		this.featureValueChoose = featureValueChoose;
	}
}
