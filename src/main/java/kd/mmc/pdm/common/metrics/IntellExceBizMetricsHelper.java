/*
 * Writes the elapsed time of a timed step to the log.
 */
package kd.mmc.pdm.common.metrics;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class IntellExceBizMetricsHelper {

	private static final Log logger = LogFactory.getLog(IntellExceBizMetricsHelper.class);

	/** 记录从 startTime 起的耗时（毫秒）及标签 */
	public static void bizMetrics(long startTime, String entityName, Map<String, String> labels) {
		logger.info(entityName + " " + labels + " " + (System.currentTimeMillis() - startTime) + "ms");
	}
}
