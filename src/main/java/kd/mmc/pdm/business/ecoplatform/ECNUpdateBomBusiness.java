/*
 * Applies the change BOMs of an audited ECN bill to the production BOMs. Per product row (pentry):
 * entryversioncontrol A changes the production BOM in place; B and C store the changed BOM as a new
 * production BOM with the row's new version (the old one keeps its rows); D creates the production
 * BOM from the change BOM and links it to the change BOM (bomid) and the row (pentrybom).
 * Change rows: A adds a row valid from the act time, E ends the named production row at the act
 * time, C ends the named row and adds the changed row valid from the act time, B writes nothing.
 * ECNUpdateRouteBusiness runs the same steps on routes.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 变更单审核更新BOM
 */
public class ECNUpdateBomBusiness {

    private static final ECNUpdateBomBusiness INSTANCE = new ECNUpdateBomBusiness(
            new String[]{"pdm_ecobom", "pdm_mftbom", "ecobomid", "pentrybom", "bomid", "pentrynewversion", "version"},
            new String[]{"number", "createorg", "type", "materialid", "material", "auxproperty"},
            new String[][]{{"entry", "entrymode", "entrybomentryid", "acttime", "entryvaliddate", "entryinvaliddate"},
                    {"copentry", "copentrymode", "oldcopentryid", "copacttime", "copentryvaliddate", "copentryinvaliddate"}},
            new String[][]{EcoUtils.ENTRY, EcoUtils.COPENTRY});

    /** change entity, production entity; pentry keys: change id, production object; change key of the production id; pentry new version key, production version key */
    private final String[] keys;
    /** header fields copied to a new production record */
    private final String[] head;
    /** per row collection: name, mode, named production row id, act time, valid date, invalid date */
    private final String[][] rows;
    /** per row collection: the production fields copied */
    private final String[][] fields;

    protected ECNUpdateBomBusiness(String[] keys, String[] head, String[][] rows, String[][] fields) {
        this.keys = keys;
        this.head = head;
        this.rows = rows;
        this.fields = fields;
    }

    public static ECNUpdateBomBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * 按产品分录更新生产对象，返回""或未能更新的分录信息
     */
    public String execUpdate(DynamicObject ecnBill) {
        StringBuilder errors = new StringBuilder();
        DynamicObjectCollection pentrys = ecnBill.getDynamicObjectCollection("pentry");
        for (int i = 0; i < pentrys.size(); i++) {
            DynamicObject pentry = pentrys.get(i);
            String control = pentry.getString("entryversioncontrol");
            DynamicObject eco = BusinessDataServiceHelper.loadSingle(pentry.getLong(keys[2]), keys[0]);
            DynamicObject old = "D".equals(control) ? eco : BusinessDataServiceHelper.loadSingle(pentry.getLong(keys[3]), keys[1]);
            if (eco == null || old == null) {
                errors.append(String.format(ResManager.loadKDString("第%1$s行产品分录，变更对象或生产对象不存在。", "ECNUpdateBomBusiness_0", "mmc-pdm-opplugin", new Object[0]), i + 1));
                continue;
            }
            DynamicObject target = old;
            // 顺延版本、新版本、初始版本：新的生产对象
            if (!"A".equals(control)) {
                target = BusinessDataServiceHelper.newDynamicObject(keys[1]);
                for (String key : head) {
                    target.set(key, old.get(key));
                }
                target.set(keys[6], pentry.get(keys[5]));
                target.set("status", "C");
            }
            for (int r = 0; r < rows.length; r++) {
                String[] s = rows[r];
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(s[0]);
                // 生产分录id -> 目标对象中的分录
                Map<Long, DynamicObject> named = new HashMap<>(16);
                for (DynamicObject row : old == eco ? targetRows : old.getDynamicObjectCollection(s[0])) {
                    DynamicObject to = row;
                    if (target != old) {
                        to = copy(row, targetRows.addNew(), fields[r]);
                    }
                    named.put(row.getLong("id"), to);
                }
                DynamicObjectCollection ecoRows = eco.getDynamicObjectCollection(s[0]);
                for (int j = 0; j < ecoRows.size(); j++) {
                    DynamicObject ecoRow = ecoRows.get(j);
                    String mode = ecoRow.getString(s[1]);
                    Date actTime = ecoRow.getDate(s[3]);
                    if ("E".equals(mode) || "C".equals(mode)) {
                        DynamicObject row = named.get(ecoRow.getLong(s[2]));
                        if (row == null) {
                            errors.append(String.format(ResManager.loadKDString("第%1$s行产品分录，第%2$s行变更分录，要变更的分录%3$s不存在。", "ECNUpdateBomBusiness_1", "mmc-pdm-opplugin", new Object[0]), i + 1, j + 1, ecoRow.getLong(s[2])));
                            continue;
                        }
                        row.set(s[5], actTime);
                    }
                    if ("A".equals(mode) || "C".equals(mode)) {
                        copy(ecoRow, targetRows.addNew(), fields[r]).set(s[4], actTime);
                    }
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{target});
            if ("D".equals(control)) {
                eco.set(keys[4], String.valueOf(target.getPkValue()));
                SaveServiceHelper.update(new DynamicObject[]{eco});
                pentry.set(keys[3], target);
            }
        }
        return errors.toString();
    }

    private static DynamicObject copy(DynamicObject from, DynamicObject to, String[] keys) {
        for (String key : keys) {
            to.set(key, from.get(key));
        }
        return to;
    }
}
