// Stand-in for the platform's link tracker: answers from the link table entity botp_link (sentity, sid, tentity, tid, tbillno).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {
	/** Source id -> its target bills; only ids that have targets are keys. */
	public static Map<Long, List<BFRow>> findDirtTargetBills(String entity, Long[] ids) {
		Map<Long, List<BFRow>> targets = new HashMap<>();
		QFilter[] filters = { new QFilter("sentity", "=", entity), new QFilter("sid", "in", ids) };
		for (DynamicObject link : QueryServiceHelper.query("botp_link", "sid", filters)) {
			targets.computeIfAbsent(link.getLong("sid"), k -> new ArrayList<>()).add(new BFRow());
		}
		return targets;
	}
}
