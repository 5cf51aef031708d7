/*
 * Rejects saving a change request whose product entry is empty, and flags product rows that
 * duplicate one another. Each row is turned into up to three ColDataTempClass keys (full row, BOM
 * only, route only). Each map collects the 1-based row numbers that share a key. Any key with more
 * than one row becomes part of a single error per bill. A required but missing auxiliary property
 * is reported on its own for its row.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description: 更改申请单保存校验
 */
public class ECNApplySaveValidator extends AbstractValidator {

	/**
	 * Bills are processed one at a time, and nothing carries over between them.
	 */
	@Override
    public void validate() {
		ExtendedDataEntity[] objs = this.getDataEntities();

		for (ExtendedDataEntity obj : objs) {
			DynamicObject dObject = obj.getDataEntity();

			// The change type is read once per bill and put into every key, so it never separates
			// rows of the same bill.
			String changeType = dObject.getString("changetype");
			DynamicObjectCollection pEntry = dObject.getDynamicObjectCollection("pentryentity");
			//判断是否有数据
			if (pEntry == null || pEntry.size() == 0){
				this.addErrorMessage(obj, ResManager.loadKDString("产品分录为空，不允许进行保存。",
						"ECNApplySaveValidator_1", "mmc-pdm-opplugin"));
				continue;
			}

			// Each map goes from a key to the 1-based row numbers that produced it. They are
			// presized to the row count, the most keys a bill can yield.
			Map<ColDataTempClass, List<Integer>> colMap = new HashMap<>(pEntry.size());
			Map<ColDataTempClass, List<Integer>> bomMap = new HashMap<>(pEntry.size());
			Map<ColDataTempClass, List<Integer>> routeMap = new HashMap<>(pEntry.size());
			for (int i = 0; i < pEntry.size(); i++) {
				DynamicObject pEntryObj = pEntry.get(i);
				long changeOrgId = pEntryObj.getLong("pentrychangeorg_id");
				long materialId = pEntryObj.getLong("pentrymaterialid_id");
				long auxpropertyId = pEntryObj.getLong("pentryauxproperty_id");
				long bomversionId = pEntryObj.getLong("pentrybomid.version.id");
				long routeversionId = pEntryObj.getLong("pentryroute.routeversion.id");
				String rowStatus = pEntryObj.getString("pentryrowstatus");
				long bomId = pEntryObj.getLong("pentrybomid_id");
				long routeId = pEntryObj.getLong("pentryroute_id");
				// bomId and routeId are zero here, so only organization, material, auxiliary
				// property, BOM version, route version and row status decide a clash. For example,
				// rows 2 and 5 that are equal in all of these map to [2, 5].
				ColDataTempClass colDataTempClass =
						new ColDataTempClass(changeType, changeOrgId, materialId,auxpropertyId,bomversionId,routeversionId, rowStatus,0L, 0L);
				//组织+物料+辅助属性+BOM版本+工艺路线版本+操作状态
				//处理是否重复判定
				if (colMap.containsKey(colDataTempClass)) {
					List<Integer> indexLists = colMap.get(colDataTempClass);
					// i + 1 is stored so messages show row numbers starting at 1 rather than list
					// indexes.
					indexLists.add(i + 1);
				} else {
					List<Integer> indexLists = new ArrayList<>();
					indexLists.add(i + 1);
					colMap.put(colDataTempClass, indexLists);
				}
				//BOM编码校验，有BOM编码的情况下
				if (bomId > 0){
					// Every field except changeType, rowStatus and bomId is zeroed, so two rows
					// with the same BOM and row status clash even across organizations or
					// materials. Rows without a BOM (id 0) never enter this map.
					ColDataTempClass bomTempClass =
							new ColDataTempClass(changeType, 0L, 0L, 0L, 0L, 0L, rowStatus,bomId, 0L);
					if(bomMap.containsKey(bomTempClass)){
						List<Integer> indexLists = bomMap.get(bomTempClass);
						indexLists.add(i + 1);
					}else{
						List<Integer> indexLists = new ArrayList<>();
						indexLists.add(i + 1);
						bomMap.put(bomTempClass,indexLists);
					}
				}
				//工艺路线编码校验
				if (routeId > 0){
					// Same as the BOM key, but keyed on the route id; rows with route id 0 are
					// skipped.
					ColDataTempClass routeTempClass =
							new ColDataTempClass(changeType, 0L, 0L, 0L, 0L, 0L, rowStatus,0L, routeId);
					if(routeMap.containsKey(routeTempClass)){
						List<Integer> indexLists = routeMap.get(routeTempClass);
						indexLists.add(i + 1);
					}else{
						List<Integer> indexLists = new ArrayList<>();
						indexLists.add(i + 1);
						routeMap.put(routeTempClass,indexLists);
					}
				}

				DynamicObject material = pEntryObj.getDynamicObject("pentrymaterialid");
				DynamicObject materialInfo = pEntryObj.getDynamicObject("pentrymaterial");
				// The auxiliary property is required only when both referenced objects are loaded,
				// the material enables auxiliary properties and the material info marks them as
				// required.
				if (material != null && materialInfo != null){
					//物料是否启用辅助属性
					boolean isuseauxpty = material.getBoolean("isuseauxpty");
					//基础资料上的 辅助属性是否必录
					boolean isbompauxattmust = materialInfo.getBoolean("isbompauxattmust");
					//和物料基础资料做交互，辅助属性控制
					if (isuseauxpty && isbompauxattmust){
						Object auxproperty = pEntryObj.get("pentryauxproperty");
						if (auxproperty == null){
							String msg = ResManager.loadKDString("请录入第%1$s条产品分录的辅助属性。",
									"ECNApplySaveValidator_6", "mmc-pdm-opplugin",i+1);
							msg = msg + "\r\n";
							// The error is this row's; the remaining rows, this bill's duplicate
							// check and later bills are still validated.
							this.addErrorMessage(obj, msg);
						}

					}
				}
			}

			// All three kinds of duplicate groups go into this builder and become one error for
			// the bill. Rows 2 and 5 sharing a key give "第2条产品分录,第5条产品分录," followed by the reason
			// and a line break. Group order follows HashMap iteration and is not defined.
			StringBuilder colErrorMsg = new StringBuilder();
			//列表中重复的索引记录，是不是超过1的项
			for (Map.Entry<ColDataTempClass, List<Integer>> entry : colMap.entrySet()) {
				List<Integer> indexLists = entry.getValue();
				//超过1 则代表重复
				if (indexLists.size() > 1) {
					for (Integer index : indexLists) {
						String msg = ResManager.loadKDString("第%1$s条产品分录,",
								"ECNApplySaveValidator_2", "mmc-pdm-opplugin", index);
						colErrorMsg.append(msg);
					}
					colErrorMsg.append(ResManager.loadKDString("同一个组织下不支持同时进行多次变更。","ECNApplySaveValidator_3",
							"mmc-pdm-opplugin"));
					colErrorMsg.append("\r\n");
				}
			}
			for (Map.Entry<ColDataTempClass, List<Integer>> entry : bomMap.entrySet()) {
				List<Integer> indexLists = entry.getValue();
				//超过1 则代表重复
				if (indexLists.size() > 1) {
					for (Integer index : indexLists) {
						String msg = ResManager.loadKDString("第%1$s条产品分录,",
								"ECNApplySaveValidator_2", "mmc-pdm-opplugin", index);
						colErrorMsg.append(msg);
					}

					colErrorMsg.append(ResManager.loadKDString("已存在多个相同的BOM编码，请重新修改。","ECNApplySaveValidator_4",
							"mmc-pdm-opplugin"));
					colErrorMsg.append("\r\n");
				}
			}
			for (Map.Entry<ColDataTempClass, List<Integer>> entry : routeMap.entrySet()) {
				List<Integer> indexLists = entry.getValue();
				//超过1 则代表重复
				if (indexLists.size() > 1) {
					for (Integer index : indexLists) {
						String msg = ResManager.loadKDString("第%1$s条产品分录,",
								"ECNApplySaveValidator_2", "mmc-pdm-opplugin", index);
						colErrorMsg.append(msg);
					}

					colErrorMsg.append(ResManager.loadKDString("已存在多个相同的工艺路线编码，请重新修改。",
							"ECNApplySaveValidator_5",
							"mmc-pdm-opplugin"));
					colErrorMsg.append("\r\n");
				}
			}

			if (colErrorMsg.length() > 0) {
				this.addErrorMessage(obj, colErrorMsg.toString());
			}
		}

	}
	/**
	 * 临时的数据
	 */
	private static class ColDataTempClass {
		private final String changeType;
		private final long changeOrgId;
		private final long materialId;
		private final long auxpropertyId;
		private final long bomversionId;
		private final long routeversionId;
		private final String rowStatus;
		private final long bomId;
		private final long routeId;
		/**
		 * Used as a value key. Fields a given map does not compare are passed as 0L, so they
		 * always match.
		 */
		public ColDataTempClass(String changeType,long changeOrgId,long materialId,
								long auxpropertyId,long bomversionId,long routeversionId,
								String rowStatus, long bomId, long routeId){
			this.changeType = changeType;
			this.changeOrgId = changeOrgId;
			this.materialId = materialId;
			this.auxpropertyId = auxpropertyId;
			this.bomversionId = bomversionId;
			this.routeversionId = routeversionId;
			this.rowStatus = rowStatus;
			this.bomId = bomId;
			this.routeId = routeId;
		}
        @Override
        public boolean equals(Object o) {
            // Comparing exact classes keeps equals symmetric for this key type.
            if (o == null || getClass() != o.getClass()) return false;

			ColDataTempClass that = (ColDataTempClass) o;
            return Objects.equals(changeType, that.changeType) &&
                    Objects.equals(changeOrgId, that.changeOrgId) &&
                    Objects.equals(materialId, that.materialId) &&
                    Objects.equals(auxpropertyId, that.auxpropertyId) &&
                    Objects.equals(bomversionId, that.bomversionId) &&
                    Objects.equals(routeversionId,that.routeversionId) &&
                    Objects.equals(rowStatus, that.rowStatus)&&
					Objects.equals(bomId, that.bomId)&&
					Objects.equals(routeId,that.routeId);
        }

        @Override
        public int hashCode() {
            // Hashes the same nine fields that equals compares, so keys that are equal land in the
            // same HashMap bucket.
            return Objects.hash(changeType, changeOrgId, materialId, auxpropertyId,
					bomversionId,routeversionId,rowStatus,bomId,routeId);
        }

	}
	
}
