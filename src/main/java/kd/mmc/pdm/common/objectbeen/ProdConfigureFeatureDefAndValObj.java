/*
 * One feature row sent with a product configuration save (featureRows): the feature definition
 * and its values.
 */
package kd.mmc.pdm.common.objectbeen;

import java.util.List;

/**
 * Plain holder with getters and setters only; nothing here checks the values, so a row may carry a
 * null or empty value list, and featureIsValueMust is only a flag for whoever reads the row.
 */
public class ProdConfigureFeatureDefAndValObj {

	private String featureDefId;
	private String featureDefNumber;
	private boolean featureIsValueMust;
	/**
	 * The feature's values, each saying whether it was chosen; the setter stores the given list
	 * reference as it is.
	 */
	private List<FeatureValueObj> featureValues;

	public String getFeatureDefId() {
		return featureDefId;
	}

	public void setFeatureDefId(String featureDefId) {
		this.featureDefId = featureDefId;
	}

	public String getFeatureDefNumber() {
		return featureDefNumber;
	}

	public void setFeatureDefNumber(String featureDefNumber) {
		this.featureDefNumber = featureDefNumber;
	}

	public boolean getFeatureIsValueMust() {
		return featureIsValueMust;
	}

	public void setFeatureIsValueMust(boolean featureIsValueMust) {
		this.featureIsValueMust = featureIsValueMust;
	}

	public List<FeatureValueObj> getFeatureValues() {
		return featureValues;
	}

	public void setFeatureValues(List<FeatureValueObj> featureValues) {
		this.featureValues = featureValues;
	}
}
