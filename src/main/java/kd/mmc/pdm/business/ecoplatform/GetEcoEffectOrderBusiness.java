/*
 * After an ECN audit, records the change on the open production orders (pom_mftorder, not closed)
 * of the changed production BOM: one stock change record (pdm_stockchange) per order and ECN
 * product row, listing the change BOM's component rows. GetEcoEffectManuftechBusiness does the
 * same for routes.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 变更单生效：生产订单用料变更
 */
public class GetEcoEffectOrderBusiness {

    private static final GetEcoEffectOrderBusiness INSTANCE = new GetEcoEffectOrderBusiness();

    public static GetEcoEffectOrderBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * 按产品分录生成用料变更记录，返回errormsg（""为全部成功）
     */
    public Map<String, Object> createStockChangeByPentryId(Set<Long> pentryIds) {
        return createChanges(pentryIds, new String[]{"pentrybom", "ecobomid", "pdm_ecobom", "entry", "bom", "pdm_stockchange"},
                new String[]{"entrymode", "material", "qty", "acttime"}, new String[]{"entrymode", "entrymaterialid", "entryqty", "acttime"});
    }

    /**
     * k: pentry production key, pentry change id key, change entity, change rows, order key, record entity;
     * record row fields to are taken from change row fields from.
     */
    static Map<String, Object> createChanges(Set<Long> pentryIds, String[] k, String[] to, String[] from) {
        StringBuilder errors = new StringBuilder();
        List<DynamicObject> records = new ArrayList<>(16);
        for (DynamicObject p : QueryServiceHelper.query("pdm_eco", "id,billno,pentry.id pid,pentry." + k[0] + " target,pentry." + k[1] + " ecoid",
                new QFilter[]{new QFilter("pentry.id", "in", pentryIds)})) {
            DynamicObject eco = BusinessDataServiceHelper.loadSingle(p.getLong("ecoid"), k[2]);
            if (eco == null) {
                errors.append(String.format(ResManager.loadKDString("变更单%1$s：产品分录%2$s的变更对象不存在。", "GetEcoEffectOrderBusiness_0", "mmc-pdm-opplugin", new Object[0]), p.getString("billno"), p.getLong("pid")));
                continue;
            }
            for (DynamicObject order : BusinessDataServiceHelper.load("pom_mftorder", "id,closed", new QFilter[]{new QFilter(k[4], "=", p.getLong("target"))})) {
                if (order.getBoolean("closed")) {
                    continue;
                }
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject(k[5]);
                record.set("order", order);
                record.set("eco", new DynamicObject(EntityMetadataCache.getDataEntityType("pdm_eco"), p.getLong("id")));
                record.set("pentryid", p.getLong("pid"));
                for (DynamicObject ecoRow : eco.getDynamicObjectCollection(k[3])) {
                    DynamicObject row = record.getDynamicObjectCollection("entry").addNew();
                    for (int i = 0; i < to.length; i++) {
                        row.set(to[i], ecoRow.get(from[i]));
                    }
                }
                records.add(record);
            }
        }
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
        Map<String, Object> map = new HashMap<>(2);
        map.put("errormsg", errors.toString());
        return map;
    }
}
