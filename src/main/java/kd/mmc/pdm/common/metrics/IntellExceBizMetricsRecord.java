/*
 * One timed step of a business operation: entity, step number, id count and start time.
 */
package kd.mmc.pdm.common.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start time and labels match the arguments taken by IntellExceBizMetricsHelper.bizMetrics.
 */
public class IntellExceBizMetricsRecord {

	private String entity;
	private String number;
	private String idcount;
	private long startTime;

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setIdcount(String idcount) {
		this.idcount = idcount;
	}

	/** 记录开始时间（毫秒） */
	public void recordStartTime() {
		// Until this is called the start time stays 0, so the elapsed time would be measured from
		// the epoch.
		this.startTime = System.currentTimeMillis();
	}

	public long getStartTime() {
		return startTime;
	}

	/** 指标标签：entity、number、idcount */
	public Map<String, String> getLabels() {
		// LinkedHashMap keeps the order entity, number, idcount in the label text; any unset value
		// appears as null.
		Map<String, String> labels = new LinkedHashMap<>(4);
		labels.put("entity", entity);
		labels.put("number", number);
		labels.put("idcount", idcount);
		return labels;
	}
}
