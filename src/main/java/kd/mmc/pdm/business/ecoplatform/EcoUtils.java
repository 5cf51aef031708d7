/*
 * Change BOM (pdm_ecobom) helpers of the ECN plug-ins: the select list and loader of change BOMs,
 * the status and act time set on audit, the key flags and bill values written on submit, and the
 * look-ups of production BOM rows and of other ECN bills that change the same production rows.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工程变更BOM工具
 */
public class EcoUtils {

    /** 组件分录的生产BOM字段（变更BOM分录同样携带） */
    static final String[] ENTRY = {"entrymaterialid", "entrymaterial", "entrytype", "entrymaterialattr", "entryversion",
            "entryauxproperty", "featuretype", "entryvaliddate", "entryinvaliddate", "entryreplacegroup", "entryqtytype",
            "entryqty", "entryrefno", "entrygroupno", "seq"};

    /** 联副产品分录的生产BOM字段 */
    static final String[] COPENTRY = {"copentrymaterialid", "copentrymaterial", "copentrytype", "copentryqty",
            "copentryversion", "copentryvaliddate", "copentryinvaliddate", "copentryauxproperty"};

    /**
     * 变更BOM查询字段：表头、组件分录及联副产品分录
     */
    public static String getEcoBomSic() {
        // The select list is the change BOM header fields, then "entry," followed by every ENTRY
        // field plus the change-row fields, each prefixed "entry.", then the same for copentry
        // with COPENTRY. Loading with it gives change BOMs that carry the production fields that
        // ECNUpdateBomBusiness copies.
        return "id,number,status,bomid,ecnid,createorg,type,materialid,material,version,auxproperty,entry,"
                + sic("entry.", ENTRY, "id,entrymode,entrybomentryid,acttime,minacttime,estimatestatus,esremark,refkey,groupkey,qtyentry")
                + ",copentry," + sic("copentry.", COPENTRY, "id,copentrymode,oldcopentryid,copacttime,copestimatestatus,copesremark");
    }

    /**
     * Joins the fields and the extra names, splits on commas and prefixes each name. For example,
     * sic("copentry.", {"a","b"}, "id,x") gives "copentry.a,copentry.b,copentry.id,copentry.x". An
     * empty `more` leaves a trailing comma before the split, and String.split drops the empty
     * piece it makes.
     */
    private static String sic(String prefix, String[] fields, String more) {
        return Arrays.stream((String.join(",", fields) + "," + more).split(",")).map(f -> prefix + f).collect(Collectors.joining(","));
    }

    /**
     * 变更BOM id -> 变更BOM
     */
    public static Map<Long, DynamicObject> getEcoBomDatas(Set<Long> ecoBomIds) {
        // Ids with no stored change BOM are simply absent from the map.
        Map<Long, DynamicObject> map = new HashMap<>(16);
        // Loading with getEcoBomSic limits each loaded object to the listed header and row fields.
        for (DynamicObject ecoBom : BusinessDataServiceHelper.load("pdm_ecobom", getEcoBomSic(), new QFilter[]{new QFilter("id", "in", ecoBomIds)})) {
            map.put(ecoBom.getLong("id"), ecoBom);
        }
        return map;
    }

    /**
     * 审核：变更BOM状态改为C，无实施时间的组件分录取当前时间
     */
    public static void updateStatusAndActTime(Set<Long> ecoBomIds, DynamicObject ecnBill) {
        // The bill is not passed on; only the ids select what is changed.
        setStatusAndActTime("pdm_ecobom", "entry", "acttime", ecoBomIds);
    }

    /** entity records of ids: status C; rows without act time get now; stored */
    static void setStatusAndActTime(String entity, String rows, String actKey, Set<Long> ids) {
        // Loads only id, status, the row collection and its act field, for example
        // "id,status,entry,entry.acttime", so the update below writes back just these fields.
        DynamicObject[] objs = BusinessDataServiceHelper.load(entity, "id,status," + rows + "," + rows + "." + actKey, new QFilter[]{new QFilter("id", "in", ids)});
        // One instant is taken for the whole call, so every row filled here gets the same act
        // time.
        Date now = new Date();
        for (DynamicObject obj : objs) {
            obj.set("status", "C");
            for (DynamicObject row : obj.getDynamicObjectCollection(rows)) {
                // Rows that already have an act time keep it; only empty ones are filled.
                if (row.getDate(actKey) == null) {
                    row.set(actKey, now);
                }
            }
        }
        // Every loaded record is updated, including records whose rows all had act times, because
        // status was set on each.
        SaveServiceHelper.update(objs);
    }

    /**
     * 提交时更新标识类属性：变更类型不编辑关联主键（成组主键）时，清除组件分录的refkey（groupkey）。
     * 提交传入(true, null, "")，后三个参数不使用。
     */
    public static void updateEcoBomKey(DynamicObject ecoType, DynamicObject ecoBom, boolean isSubmit, Object entry, String key) {
        // Both flags are read from the change type once; with a null type both are false and every
        // row's refkey and groupkey are cleared.
        boolean editRef = isEditMode(ecoType, "refkeytype");
        boolean editGroup = isEditMode(ecoType, "groupkeytype");
        for (DynamicObject row : ecoBom.getDynamicObjectCollection("entry")) {
            if (!editRef) {
                row.set("refkey", false);
            }
            if (!editGroup) {
                row.set("groupkey", false);
            }
        }
    }

    /**
     * 变更单的值写入变更BOM：ecnid = 变更单id。有变化时返回true；第三个参数不使用。
     */
    public static boolean updateEcoBomValues(DynamicObject ecoBom, DynamicObject ecnBill, boolean flag) {
        // Already linked to this bill: nothing is set and false is returned.
        if (ecoBom.getLong("ecnid") == ecnBill.getLong("id")) {
            return false;
        }
        ecoBom.set("ecnid", ecnBill.getLong("id"));
        return true;
    }

    /**
     * 变更类型的refkeytype / groupkeytype为"A"（编辑）
     */
    public static boolean isEditMode(DynamicObject ecoType, String key) {
        // Any value other than "A", including null or a missing type, counts as not editable.
        return ecoType != null && "A".equals(ecoType.getString(key));
    }

    /**
     * 生产BOM组件分录id -> 分录（id、entryvaliddate、entryinvaliddate）
     */
    public static Map<Long, DynamicObject> getMftBomEntryData(Set<Long> mftBomEntryIds) {
        return queryRows("entry", "entryvaliddate,entryinvaliddate", mftBomEntryIds);
    }

    /** production BOM rows of the collection by row id, flat, with the fields under their own names */
    static Map<Long, DynamicObject> queryRows(String rows, String fields, Set<Long> ids) {
        // Builds a flat select list with each row field aliased to its own name. With rows "entry"
        // and fields "entryvaliddate,entryinvaliddate" it reads "entry.id id,entry.entryvaliddate
        // entryvaliddate,entry.entryinvaliddate entryinvaliddate", so callers read the results
        // with plain names.
        StringBuilder sic = new StringBuilder(rows + ".id id");
        for (String f : fields.split(",")) {
            sic.append(',').append(rows).append('.').append(f).append(' ').append(f);
        }
        Map<Long, DynamicObject> map = new HashMap<>(16);
        // Filtering on the row id returns one flat result per matching production row, which is
        // keyed by that row id.
        for (DynamicObject row : QueryServiceHelper.query("pdm_mftbom", sic.toString(), new QFilter[]{new QFilter(rows + ".id", "in", ids)})) {
            map.put(row.getLong("id"), row);
        }
        return map;
    }

    /**
     * 其他已审核变更单的单号：其变更BOM在这些生产BOM分录上有该行标识的分录；无则""
     */
    public static String getAduitEcnBill(Set<Long> mftBomEntryIds, long ecnId, String entryMode) {
        return aduitEcnBill("entry.entrybomentryid", "entry.entrymode", mftBomEntryIds, ecnId, entryMode);
    }

    static String aduitEcnBill(String idKey, String modeKey, Set<Long> rowIds, long ecnId, String mode) {
        // Both conditions are on the change rows: a row must name one of the given production rows
        // and carry the given mode.
        QFilter filter = new QFilter(idKey, "in", rowIds).and(new QFilter(modeKey, "=", mode));
        // The change BOM ids found are then narrowed to those named by product rows of other,
        // audited ECN bills.
        Map<Long, String> billNos = ecnBillNos(ids(QueryServiceHelper.query("pdm_ecobom", "id", new QFilter[]{filter})), ecnId, true);
        // When several bills match, which billno is returned follows the HashMap's iteration
        // order.
        return billNos.isEmpty() ? "" : billNos.values().iterator().next();
    }

    /** change BOM id -> billno of another ECN bill (only audited ones when audited) whose product row names it */
    static Map<Long, String> ecnBillNos(Set<Long> ecoBomIds, long ecnId, boolean audited) {
        // The current bill is excluded by id; without the audited flag, bills in any status count.
        QFilter filter = new QFilter("pentry.ecobomid", "in", ecoBomIds).and(new QFilter("id", "!=", ecnId));
        if (audited) {
            filter = filter.and(new QFilter("billstatus", "=", "C"));
        }
        Map<Long, String> map = new HashMap<>(16);
        // One result comes per product row, so a change BOM named by several bills keeps the
        // billno read last.
        for (DynamicObject row : QueryServiceHelper.query("pdm_eco", "billno,pentry.ecobomid ecobomid", new QFilter[]{filter})) {
            map.put(row.getLong("ecobomid"), row.getString("billno"));
        }
        return map;
    }

    /**
     * Collecting into a set drops the repeated change BOM ids that come from one result per
     * matching row.
     */
    private static Set<Long> ids(DynamicObjectCollection rows) {
        return rows.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 生产BOM分录id -> 其他变更单的单号：其变更BOM在该分录上的组件分录有相同的关联实施号
     */
    public static Map<Long, String> getRefNoContinuPointEcnData(String refNo, Set<Long> mftBomEntryIds, long ecnId) {
        // Each result pairs a change BOM id with the production row its entry names; one change
        // BOM can appear several times.
        DynamicObjectCollection rows = QueryServiceHelper.query("pdm_ecobom", "id,entry.entrybomentryid rowid",
                new QFilter[]{new QFilter("entry.entrybomentryid", "in", mftBomEntryIds).and(new QFilter("entry.entryrefno", "=", refNo))});
        // Bills in any status count here, not only audited ones.
        Map<Long, String> billNos = ecnBillNos(ids(rows), ecnId, false);
        Map<Long, String> map = new HashMap<>(16);
        // Rows whose change BOM is named by no other bill are dropped; if two change BOMs name the
        // same production row, the later one wins.
        for (DynamicObject row : rows) {
            String billNo = billNos.get(row.getLong("id"));
            if (billNo != null) {
                map.put(row.getLong("rowid"), billNo);
            }
        }
        return map;
    }

    /**
     * 其他变更单在这些生产BOM分录上存在未评估完成（estimatestatus不为C）的组件分录时：
     * ecobillno = 其单号，entrydesc = 该分录的组件编码；无则为空
     */
    public static Map<String, Object> getEcnBomEntryNoEnd(Set<Long> bomEntryIds, Long ecnId) {
        // The component number is read through entrymaterialid.number under the alias num, with
        // the estimate status under es.
        DynamicObjectCollection rows = QueryServiceHelper.query("pdm_ecobom", "id,entry.estimatestatus es,entry.entrymaterialid.number num",
                new QFilter[]{new QFilter("entry.entrybomentryid", "in", bomEntryIds)});
        Map<Long, String> billNos = ecnBillNos(ids(rows), ecnId, false);
        Map<String, Object> map = new HashMap<>(4);
        for (DynamicObject row : rows) {
            String billNo = billNos.get(row.getLong("id"));
            // The first matching row found is used and the loop stops, so the map has either both
            // keys or none.
            if (billNo != null && !"C".equals(row.getString("es"))) {
                map.put("ecobillno", billNo);
                map.put("entrydesc", row.getString("num"));
                break;
            }
        }
        return map;
    }

    /**
     * 已存在评估完成（estimatestatus为C）的变更BOM组件分录的关联实施号；第二个参数不使用
     */
    public static Set<String> checkRefnoIsEnd(Set<String> refNos, boolean flag) {
        // Only refNos that occur on an evaluated row are returned, each once.
        Set<String> set = new HashSet<>(16);
        // Both conditions must hold for the same row: the reference number is in the given set and
        // its estimate status is C.
        for (DynamicObject row : QueryServiceHelper.query("pdm_ecobom", "entry.entryrefno refno",
                new QFilter[]{new QFilter("entry.entryrefno", "in", refNos).and(new QFilter("entry.estimatestatus", "=", "C"))})) {
            set.add(row.getString("refno"));
        }
        return set;
    }

    /**
     * 关联实施号 -> (变更BOM id -> 引用该变更BOM的产品分录的变更类型id)，
     * 取已保存的、不在ecoBomIds（本批变更BOM）中的变更BOM
     */
    public static Map<String, Map<Long, Long>> getRefnoEcoTypeMap(Set<String> refNos, Set<Long> ecoBomIds) {
        // Change BOMs of the current batch are left out, so only other saved change BOMs are
        // counted.
        DynamicObjectCollection rows = QueryServiceHelper.query("pdm_ecobom", "id,entry.entryrefno refno",
                new QFilter[]{new QFilter("entry.entryrefno", "in", refNos).and(new QFilter("id", "not in", ecoBomIds))});
        Map<Long, Long> ecoTypes = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("pdm_eco", "pentry.ecobomid ecobomid,pentry.ecotype ecotype",
                new QFilter[]{new QFilter("pentry.ecobomid", "in", ids(rows))})) {
            // Product rows with no change type (id 0) are skipped.
            if (row.getLong("ecotype") != 0) {
                ecoTypes.put(row.getLong("ecobomid"), row.getLong("ecotype"));
            }
        }
        Map<String, Map<Long, Long>> map = new HashMap<>(16);
        for (DynamicObject row : rows) {
            // The inner value is null when no product row gives the change BOM a change type.
            map.computeIfAbsent(row.getString("refno"), k -> new HashMap<>(16)).put(row.getLong("id"), ecoTypes.get(row.getLong("id")));
        }
        return map;
    }
}
