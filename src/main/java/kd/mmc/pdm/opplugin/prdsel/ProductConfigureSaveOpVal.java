/*
 * Validates a product configuration on save, looking only at the first entity of the batch, and
 * stops at the first error it adds. It first requires a non-empty feature entry. When the option
 * isvarmat is "1", it loads the configurations already stored for the same production org and
 * material to reject duplicate feature sets, and it records in the "ids" option which stored
 * record should be updated. It then parses the featureRows option into feature definition objects
 * keyed by definition id. Every feature marked value-mandatory must have at least one chosen
 * value, judged from the front-end row when there is one and from the stored definition otherwise.
 */
package kd.mmc.pdm.opplugin.prdsel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.objectbeen.FeatureValueObj;
import kd.mmc.pdm.common.objectbeen.ProdConfigureFeatureDefAndValObj;

import net.sf.json.JSONArray;

/**
 * 保存前特征校验
 */
public class ProductConfigureSaveOpVal extends AbstractValidator {

    @Override
    public void validate() {
        // Only index 0 is read, so any further entities in the same batch are not checked by this
        // validator.
        ExtendedDataEntity extendedDataEntity = this.dataEntities[0];
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // 校验特征是否为空
        DynamicObjectCollection featureEntityColls = dataEntity.getDynamicObjectCollection("entryentity");
        if (featureEntityColls.isEmpty()) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("\u7279\u5f81\u5217\u8868\u4e2d\u6570\u636e\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u914d\u7f6e\u65b9\u6848\u4e2d\u662f\u5426\u914d\u7f6e\u4e86\u7279\u5f81\u4fe1\u606f\u3002",
                    "ProductConfigureSaveOpVal_0", "mmc-pdm-opplugin", new Object[0]));
            return;
        }

        // 获取特征列表中的数据
        OperateOption option = this.getOption();
        // featureRows is expected to be a JSON array string of feature rows, each with its
        // definition id, number, mandatory flag and featureValues list.
        String featureRows = option.getVariableValue("featureRows");
        // 校验特征值
        if (option.containsVariable("isvarmat") && "1".equals(option.getVariableValue("isvarmat"))) {
            // A duplicate error ends validation, and a passing check may already have set "ids" in
            // the option for later steps.
            if (!checkFeatureValue(extendedDataEntity)) {
                return;
            }
        }
        JSONArray array = new JSONArray();
        // The code expects the string to be parsed as a nested array, so toList yields a list of
        // lists whose element 0 holds the parsed rows.
        array.add(featureRows);
        // 设置特征的特征值转换类
        Map<String, Class<?>> classMap = new HashMap<>();
        // This map makes json-lib build FeatureValueObj elements for the featureValues property
        // instead of generic objects.
        classMap.put("featureValues", FeatureValueObj.class);
        //将前台数据转换为对象
        List<List<ProdConfigureFeatureDefAndValObj>> defAndValObjs = JSONArray.toList(array, ProdConfigureFeatureDefAndValObj.class,classMap);
        List<ProdConfigureFeatureDefAndValObj> list = defAndValObjs.get(0);
        Map<String, ProdConfigureFeatureDefAndValObj> map = new HashMap<>(list.size());
        for (ProdConfigureFeatureDefAndValObj prodConfigureFeatureDefAndValObj : list) {
            // Rows are keyed by definition id as a string, which is why the lookup below uses
            // pkValue.toString(); if an id appears twice, the last row wins.
            map.put(prodConfigureFeatureDefAndValObj.getFeatureDefId(),prodConfigureFeatureDefAndValObj);
        }
        // 遍历特征信息，校验选择的特征是否符合要求
        for (DynamicObject featureEntityColl : featureEntityColls) {
            // This is reset for each feature row and becomes false as soon as one value is chosen.
            boolean isEmpty = true;
            DynamicObject featureDef = featureEntityColl.getDynamicObject("featureid");
            if (featureDef == null) {
                // Entry rows with no feature definition are not checked.
                continue;
            }
            Object pkValue = featureDef.getPkValue();
            // 获取字典中的特征信息
            boolean isvaluemust = featureDef.getBoolean("isvaluemust");
            ProdConfigureFeatureDefAndValObj prodConfigureFeatureDefAndValObj = map.get(pkValue.toString());
            // If the front end sent this feature, its own mandatory flag and choices decide.
            // Otherwise the stored isvaluemust flag decides, and a mandatory feature with no row
            // counts as having no value.
            if(null != prodConfigureFeatureDefAndValObj){
                boolean featureIsValueMust = prodConfigureFeatureDefAndValObj.getFeatureIsValueMust();
                List<FeatureValueObj> featureValues = prodConfigureFeatureDefAndValObj.getFeatureValues();
                String featureDefNumber = prodConfigureFeatureDefAndValObj.getFeatureDefNumber();
                for (FeatureValueObj featureValueObj : featureValues) {
                    // One chosen value is enough; e.g. choices [false, true, false] set isEmpty to
                    // false at the second value.
                    if (featureValueObj.getFeatureValueChoose()) {
                        isEmpty = false;
                        break;
                    }
                }
                // This message uses the definition number from the front-end row, while the branch
                // below uses the stored number.
                if (featureIsValueMust && isEmpty) {
                    addErrorMessage(extendedDataEntity,
                            String.format(
                                    ResManager.loadKDString(
                                            "\u7279\u5f81\u5b9a\u4e49\u201c%1$s\u201d\u9700\u8981\u9009\u62e9\u7279\u5f81\u503c\u624d\u80fd\u63d0\u4ea4\uff0c\u5982\u63d0\u4ea4\u65e0\u9700\u9009\u62e9\u7279\u5f81\u503c\uff0c\u8bf7\u4fee\u6539\u8be5\u7279\u5f81\u5b9a\u4e49\u3002",
                                            "ProductConfigureSaveOpVal_1", "mmc-pdm-opplugin",
                                            new Object[0]),
                                    featureDefNumber));
                    return;
                }
            }else{
                if (isvaluemust) {
                    String featureDefNumber = featureDef.getString("number");
                    addErrorMessage(extendedDataEntity,
                            String.format(
                                    ResManager.loadKDString(
                                            "\u7279\u5f81\u5b9a\u4e49\u201c%1$s\u201d\u9700\u8981\u9009\u62e9\u7279\u5f81\u503c\u624d\u80fd\u63d0\u4ea4\uff0c\u5982\u63d0\u4ea4\u65e0\u9700\u9009\u62e9\u7279\u5f81\u503c\uff0c\u8bf7\u4fee\u6539\u8be5\u7279\u5f81\u5b9a\u4e49\u3002",
                                            "ProductConfigureSaveOpVal_1", "mmc-pdm-opplugin",
                                            new Object[0]),
                                    featureDefNumber));
                    return;
                }
            }
        }
    }

    /**
     *
     * 将组织+配置物料下已有的配置依次与当前数据比较：变式物料相同则记录需要更新的id；
     * 变式物料不同但特征+特征值一致则报错；无变式物料且特征+特征值一致的只允许存在一条，并记录其id
     *
     * @param extendedDataEntity 当前校验的数据
     * @return 校验是否成功
     */
    private boolean checkFeatureValue(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection featureEntityColls = dataEntity.getDynamicObjectCollection("entryentity");
        // 获取校验选项
        OperateOption operateOption = getOption();
        // When the caller has already supplied "ids", the duplicate check is skipped entirely and
        // true is returned.
        boolean containsIds = operateOption.containsVariable("ids");
        // 对方案中的物料及特征信息进行校验
        if (!containsIds) {
            // 获取数据库中的配置
            DynamicObject[] loadInfo = getLoadProductConfigureInfo(dataEntity);
            DynamicObject nowVarMat = dataEntity.getDynamicObject("varmaterial");
            // The current variant material id is compared against each stored configuration's.
            long nowVarMatId = nowVarMat.getLong("id");
            // 该参数用于记录是否存在无变式物料且特征和特征值相同
            long hasUpdateId = 0L;
            String s;
            for (DynamicObject loadObj : loadInfo) {
                DynamicObject loadVarmat = loadObj.getDynamicObject("varmaterial");
                DynamicObjectCollection loadEntityEntry = loadObj.getDynamicObjectCollection("entryentity");
                // 非物料为空时的校验
                if (loadVarmat != null) {
                    long loadVarMatId = loadVarmat.getLong("id");
                    // 判断变式物料是否相同
                    if (nowVarMatId == loadVarMatId) {
                        // 将需要更新的id放入操作选项中
                        operateOption.setVariableValue("ids", loadObj.getPkValue().toString());
                        // A stored record with the same variant material wins at once, even after
                        // an earlier match without variant material, and the remaining records are
                        // not examined.
                        return true;
                    }
                    // 物料不同，判断特征及特征值是否相同
                    if (checkFeatureIsSame(featureEntityColls, loadEntityEntry)) {
                        s = ResManager.loadKDString("\u7ec4\u7ec7\u52a0\u914d\u7f6e\u7269\u6599\u4e0b\u5b58\u5728\u53d8\u5f0f\u7269\u6599\u4e0d\u540c\u4f46\u7279\u5f81\u52a0\u7279\u5f81\u503c\u4e00\u81f4\u7684\u60c5\u51b5\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\u3002",
                                "ProductConfigureSaveOpVal_02", "mmc-pdm-opplugin", new Object[0]);
                        addErrorMessage(extendedDataEntity, s);
                        return false;
                    }
                    // 判断无变式物料是否特征和特征值相同
                } else {
                    if (checkFeatureIsSame(featureEntityColls, loadEntityEntry)) {
                        // 若已满足一组则报错
                        if (hasUpdateId != 0L) {
                            s = ResManager.loadKDString("\u7ec4\u7ec7\u52a0\u914d\u7f6e\u7269\u6599\u4e0b\u5b58\u5728\u591a\u6761\u65e0\u53d8\u5f0f\u7269\u6599\uff0c\u4f46\u7279\u5f81\u52a0\u7279\u5f81\u503c\u4e00\u81f4\u7684\u60c5\u51b5\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\u3002",
                                    "ProductConfigureSaveOpVal_03", "mmc-pdm-opplugin", new Object[0]);
                            addErrorMessage(extendedDataEntity, s);
                            return false;
                        }
                        hasUpdateId = loadObj.getLong("id");
                    }
                }
            }
            // 若存在无变式物料且特征及特征值相同，则设置需要更新的ID
            if (hasUpdateId != 0L) {
                // E.g. one matching record with id 1001 and no variant material leads to "ids"
                // being set to "1001".
                operateOption.setVariableValue("ids", String.valueOf(hasUpdateId));
            }
        }
        return true;
    }

    /**
     * 查询数据库中该组织、配置下存在的方案
     *
     * @param dataEntity 产品配置实体
     * @return DynamicObject[] 符合条件的方案
     */
    private DynamicObject[] getLoadProductConfigureInfo(DynamicObject dataEntity) {
        // 获取组织、配置物料
        DynamicObject material = dataEntity.getDynamicObject("materielno");
        DynamicObject org = dataEntity.getDynamicObject("prodorgid");
        long materielId = material.getLong("id");
        long orgId = org.getLong("id");
        // 设置过滤条件
        QFilter orgFilter = new QFilter("prodorgid", "=", orgId);
        QFilter materielFilter = new QFilter("materielno", "=", materielId);
        // 查询该组织、配置下存在的方案
        return BusinessDataServiceHelper.load("pdm_productconfigure",
                "varmaterial,entryentity,entryentity.featureid,entryentity.featurevalue",
                new QFilter[]{orgFilter, materielFilter});
    }

    /**
     *
     * 比较两个特征特征值列表,若两者一致则返回true，否则返回false
     * @param featureEntityColls 当前的特征列表
     * @param loadEntityEntry 数据库中的特征列表
     * @return 是否一致
     */
    private boolean checkFeatureIsSame(DynamicObjectCollection featureEntityColls,
                                       DynamicObjectCollection loadEntityEntry) {
        // Entry lists of different lengths are rejected without building the key sets.
        if (featureEntityColls.size() != loadEntityEntry.size()) {
            return false;
        }
        // 已存的特征+特征值
        Set<String> nowFeatureIds = new HashSet<String>(featureEntityColls.size());
        Set<String> loadFeatureIds = new HashSet<String>(featureEntityColls.size());
        // 遍历特征列表
        for (DynamicObject featureEntity : featureEntityColls) {
            DynamicObject feature = featureEntity.getDynamicObject("featureid");
            if (feature == null) {
                continue;
            }
            long id = feature.getLong("id");
            String featurevalue = featureEntity.getString("featurevalue");
            // Each key joins the feature id and its value string; e.g. feature 12 with value A
            // gives "12-A".
            nowFeatureIds.add(id + "-" + featurevalue);
        }
        // 遍历加载的配置信息
        for (DynamicObject featureEntity : loadEntityEntry) {
            DynamicObject feature = featureEntity.getDynamicObject("featureid");
            if (feature == null) {
                continue;
            }
            long id = feature.getLong("id");
            String featurevalue = featureEntity.getString("featurevalue");
            loadFeatureIds.add(id + "-" + featurevalue);
        }
        // 判断是否相同，若存在一条不相同，则返回false
        return nowFeatureIds.equals(loadFeatureIds);
    }
}
