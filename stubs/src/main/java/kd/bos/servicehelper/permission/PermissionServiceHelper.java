// Stand-in for the platform's permission service: answers from the grants stored in entity perm_grant (user, org, entity, permitem).
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
	public static boolean checkPermission(long userId, long orgId, String entity, String permItem) {
		return QueryServiceHelper.exists("perm_grant", new QFilter[] { new QFilter("user", "=", userId),
				new QFilter("org_id", "=", orgId), new QFilter("entity", "=", entity), new QFilter("permitem", "=", permItem) });
	}
}
