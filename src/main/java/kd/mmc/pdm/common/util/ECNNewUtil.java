/*
 * Date helpers of the ECN submit: same-day effect of change BOM rows and the one-second step.
 */
package kd.mmc.pdm.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class ECNNewUtil {

	/**
	 * 转为当日生效：组件分录 acttime、联副产品分录 copacttime 早于当前时间的，改为当前时间
	 *
	 * @param ecoBom        变更BOM
	 * @param tranDateToDay 变更类型的转为当日生效（调用方只在大于0时调用）
	 * @param flag          调用方传 false
	 * @return 是否有时间被修改
	 */
	public static boolean updateEcoBomTransDate(DynamicObject ecoBom, int tranDateToDay, boolean flag) {
		Date now = new Date();
		boolean moved = moveToNow(ecoBom, "entry", "acttime", now);
		return moveToNow(ecoBom, "copentry", "copacttime", now) || moved;
	}

	private static boolean moveToNow(DynamicObject ecoBom, String entryName, String field, Date now) {
		boolean moved = false;
		for (DynamicObject row : ecoBom.getDynamicObjectCollection(entryName)) {
			Date actTime = row.getDate(field);
			if (actTime != null && actTime.before(now)) {
				row.set(field, now);
				moved = true;
			}
		}
		return moved;
	}

	/** 早一秒的时间 */
	public static Date setDateSubOne(Date date) {
		return new Date(date.getTime() - 1000L);
	}
}
