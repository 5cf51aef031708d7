/*
 * After a route-change ECN audit, records the change on the open production orders of the changed
 * production route: one process change record (pdm_manuftechchange) per order and ECN product row,
 * listing the change route's process rows.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.Map;
import java.util.Set;

/**
 * 变更单生效：生产订单工艺变更
 */
public class GetEcoEffectManuftechBusiness {

    private static final GetEcoEffectManuftechBusiness INSTANCE = new GetEcoEffectManuftechBusiness();

    public static GetEcoEffectManuftechBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * 按产品分录生成制造工艺变更记录，返回errormsg（""为全部成功）
     */
    public Map<String, Object> createManuftechChangeByPentryId(Set<Long> pentryIds) {
        String[] fields = {"entrymode", "oprno", "acttime"};
        return GetEcoEffectOrderBusiness.createChanges(pentryIds, new String[]{"pentryroute", "ecorouteid", "pdm_ecoroute", "processentry", "route", "pdm_manuftechchange"}, fields, fields);
    }
}
