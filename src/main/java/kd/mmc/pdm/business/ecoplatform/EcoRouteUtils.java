/*
 * Change route (pdm_ecoroute) helper: status and act time on audit.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工程变更工艺路线工具
 */
public class EcoRouteUtils {

    /**
     * 审核：变更工艺路线状态改为C，无实施时间的工序分录取当前时间
     */
    public static void updateStatusAndActTime(Set<Long> ecoRouteIds, DynamicObject ecnBill) {
        EcoUtils.setStatusAndActTime("pdm_ecoroute", "processentry", "acttime", ecoRouteIds);
    }
}
