/*
 * Co-product row (copentry) helpers of the change BOM: act time on audit, the bill values written
 * on submit, the production BOM co-product rows and other audited ECN bills on the same rows.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工程变更BOM联副产品工具
 */
public class EcoCopUtils {

    /**
     * 审核：变更BOM状态改为C，无实施时间的联副产品分录取当前时间
     */
    public static void updateStatusAndActTime(Set<Long> ecoBomIds, DynamicObject ecnBill) {
        EcoUtils.setStatusAndActTime("pdm_ecobom", "copentry", "copacttime", ecoBomIds);
    }

    /**
     * 变更单的值写入联副产品分录：无实施时间的分录（overwrite时全部分录）取引用该变更BOM的产品分录的
     * 变更生效日期pentryvaliddate。有变化时返回true。
     */
    public static boolean updateEcoBomValues(DynamicObject ecoBom, DynamicObject ecnBill, boolean overwrite) {
        Date validDate = null;
        for (DynamicObject pentry : ecnBill.getDynamicObjectCollection("pentry")) {
            if (pentry.getLong("ecobomid") == ecoBom.getLong("id")) {
                validDate = pentry.getDate("pentryvaliddate");
            }
        }
        boolean changed = false;
        for (DynamicObject row : ecoBom.getDynamicObjectCollection("copentry")) {
            Date actTime = row.getDate("copacttime");
            if (validDate != null && (overwrite || actTime == null) && !validDate.equals(actTime)) {
                row.set("copacttime", validDate);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * 生产BOM联副产品分录id -> 分录（id、copentryvaliddate、copentryinvaliddate）
     */
    public static Map<Long, DynamicObject> getMftBomCopEntryData(Set<Long> mftBomCopEntryIds) {
        return EcoUtils.queryRows("copentry", "copentryvaliddate,copentryinvaliddate", mftBomCopEntryIds);
    }

    /**
     * 其他已审核变更单的单号：其变更BOM在这些生产BOM联副产品分录上有该行标识的分录；无则""
     */
    public static String getAduitEcnBill(Set<Long> mftBomCopEntryIds, long ecnId, String entryMode) {
        return EcoUtils.aduitEcnBill("copentry.oldcopentryid", "copentry.copentrymode", mftBomCopEntryIds, ecnId, entryMode);
    }
}
