/*
 * Operation plugin for change orders that decides from the header changetype whether an order
 * changes BOMs or process routes, and asks the platform to load the header and pentry fields its
 * handlers read. On unsubmit it resets the status of every linked ECO BOM or ECO route record to
 * "A" in one batch per entity. Shared helpers collect ECO object ids from pentry rows, audit
 * initial-version ECO objects, write estimate status into ECO entry rows, run batch operations
 * with a fixed option set, and turn a per-bill error map into one exception. Every helper picks
 * pdm_ecobom or pdm_ecoroute, and the matching ecobomid or ecorouteid row field, from the same
 * changetype test.
 */
package kd.mmc.pdm.opplugin.ecn;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class ECNBaseOpPlugin extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(ECNBaseOpPlugin.class);
	
	/**
	 * 操作结果中的成功数
	 */
	public static final String SUCCESSFUL_COUNT = "successful_count";

	/**
	 * 操作结果中的失败数
	 */
	public static final String FAILED_COUNT = "failed_count";
	 
	/**
	 * An empty or null changetype counts as a BOM change, so an order with no type goes down the
	 * BOM path. A type such as "C" is neither a BOM change nor a route change.
	 */
	public boolean isBomChange(DynamicObject obj){
		// 获取变更单的变更类型
 		String changeType = obj.getString("changetype");
 		// 变更类型 为空，或为A
 		return StringUtils.isEmpty(changeType) || "A".equals(changeType);
	}
	
	public boolean isRouteChange(DynamicObject obj) {
		// 获取变更单的变更类型
		String changeType = obj.getString("changetype");
		return "B".equals(changeType);
	}
	
	/**
	 * The platform loads only the listed fields into the data entities, so any header or pentry
	 * field a handler reads must be registered here.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
        //添加ID域
		e.getFieldKeys().add("id");
		// 组织
		e.getFieldKeys().add("org");
		// 单据编号
        e.getFieldKeys().add("billno");
        // 变更类型
        e.getFieldKeys().add("changetype");
        // 类型
        e.getFieldKeys().add("type");
        // 错误信息
        e.getFieldKeys().add("errormsg");
        e.getFieldKeys().add("pentry.seq");
        e.getFieldKeys().add("pentry.entryversioncontrol");
        // 变更生效日期
        e.getFieldKeys().add("pentry.pentryvaliddate");
        // 变更失效日期
        e.getFieldKeys().add("pentry.pentryinvaliddate");
        // 最终变更父项物料
        e.getFieldKeys().add("pentry.proentrymaterial");
        // 最终变更父项物料 id
        e.getFieldKeys().add("pentry.proentrymaterialid");
        e.getFieldKeys().add("pentry.pentryexecmode");
        // 执行时间
        e.getFieldKeys().add("pentry.pentryexecdate");
        // 执行状态
        e.getFieldKeys().add("pentry.pentryexecstatus");
        // 替代编号
        e.getFieldKeys().add("pentry.pentryreplaceno");
        // 变更原因
        e.getFieldKeys().add("pentry.pentryecreason");
        // 辅助属性
        e.getFieldKeys().add("pentry.bomauxproperty");
        // 变更类型
        e.getFieldKeys().add("pentry.ecotype");
        // ECO对象id
        e.getFieldKeys().add("pentry.ecobomid");
        e.getFieldKeys().add("pentry.ecorouteid");
	}
	
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		
		String key = e.getOperationKey();
		// Only the unsubmit operation does work here; any other operation key leaves the ECO
		// records untouched.
		if("unsubmit".equals(key)) {
			List<Long> listBom = new ArrayList<Long>(16);
			List<Long> listRoute = new ArrayList<Long>(16);
			for (DynamicObject data : e.getDataEntities()) {
				// The two flags cannot both be true, because "B" is not empty and not "A". Each
				// pentry row therefore feeds at most one list, and a row whose order has another
				// changetype feeds neither.
				boolean isBomChange = this.isBomChange(data);
				boolean isRouteChange = this.isRouteChange(data);
				DynamicObjectCollection pentrys = data.getDynamicObjectCollection("pentry");
				for (DynamicObject pentry : pentrys) {
					if (isBomChange) {
						String ecobomid = pentry.getString("ecobomid");
						// The row id is parsed from its string form, so each row reached here must
						// hold a numeric id or parseLong throws NumberFormatException.
						listBom.add(Long.parseLong(ecobomid));
					}
					if (isRouteChange) {
						String ecorouteid = pentry.getString("ecorouteid");
						listRoute.add(Long.parseLong(ecorouteid));
					}
				}
			}
			// Both updates run after all orders are scanned, giving one batch per entity type; an
			// empty list is skipped inside setStatus.
			this.setStatus(listBom, "pdm_ecobom", "A");
			this.setStatus(listRoute, "pdm_ecoroute", "A");
		}
	}
	
	/**
	 * Does nothing after the operation transaction; all unsubmit work happens in
	 * endOperationTransaction.
	 */
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	}
	
	/**
	 * Writes the status without loading the records. It builds objects that hold only the id and
	 * the new status, then sends them in one partial update. For example, ids [5, 9] with
	 * "pdm_ecobom" and "A" produce two objects. A null or empty list does nothing.
	 */
	public void setStatus(List<Long> idList, String entityNumber, String status) {
		if (!PlatformUtils.isNullList(idList)) {
			MainEntityType dt = MetadataServiceHelper.getDataEntityType(entityNumber);
			List<DynamicObject> updateDatas = Lists.newArrayListWithExpectedSize(idList.size());
			for (Long id : idList) {
				DynamicObject dynamicObject = new DynamicObject(dt, id);
				DataEntityState dataEntityState = dynamicObject.getDataEntityState();
				dynamicObject.set("status", status);
				// Marks status as changed so the partial update writes that column for an object
				// built only from its id.
				dataEntityState.setDirty( (ISimpleProperty) dt.getProperty("status"), true);
				updateDatas.add(dynamicObject);
			}
			if (updateDatas.size() > 0) {
				SaveServiceHelper.update(updateDatas.toArray(new DynamicObject[0]));
			}
		}
	}
	
	/**
	 *  取变更单中设置了变更类型的分录对应的ECO对象id
	 * @param  DynamicObject dObject 变更单DynamicObject
	 * @return ECO对象id的集合
	 */
	
	public Set<Long> getAllEcoObjIds(DynamicObject dObject) {
		// Rows with no ecotype are skipped. The id comes from ecobomid for a BOM change and
		// otherwise from ecorouteid. Ids repeated across rows are kept once.
		Set<Long> idSet = new HashSet<>(16);
		final DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
		final boolean isBomChange = this.isBomChange(dObject);
		for (DynamicObject obj : pentrys) {
			DynamicObject ecoType = obj.getDynamicObject("ecotype");
			if( ecoType != null ) {
				Long ecoBomId = isBomChange ? obj.getLong("ecobomid") : obj.getLong("ecorouteid");
				idSet.add(ecoBomId);
			} 
		}
		return idSet;
	}
	
	/**
	 *  取变更单对应全初始化版本的ECO对象的id
	 * @param  DynamicObject dObject 变更单DynamicObject
	 * @return 所有全初始化版本的ECO对象的id
	 */
	
	public Set<Long> getAllInitVersionEcoObjIds(DynamicObject dObject) {
		Set<Long> idSet = new HashSet<>(16);
		final DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
		final boolean isRouteChange = this.isRouteChange(dObject);
		for (DynamicObject obj : pentrys) {
			String controlVersion = obj.getString("entryversioncontrol");
			// Only rows whose entryversioncontrol is "D" count. Other values, and null, are
			// skipped.
			if ("D".equals(controlVersion)) {
				// The same test as getEcoEntityNumber, so the ids match the entity they are loaded as.
				Long ecoBomId = isRouteChange ? obj.getLong("ecorouteid") : obj.getLong("ecobomid");
				idSet.add(ecoBomId);
			}
		}
		return idSet;
	}
	
	/**
	 * 获取ECO对象的标识
	 * @param DynamicObject dObject 变更单DynamicObject
	 * @return ECOBOM或ECO工艺路线的标识
	 */
	
	public String getEcoEntityNumber(DynamicObject dObject) {
		// Any changetype other than "B", including empty, maps to the ECO BOM entity.
		if(this.isRouteChange(dObject)) {
			return "pdm_ecoroute";
		}
		return "pdm_ecobom";
	}
	
	/**
	 * 获取新的ECO对象的DynamicObject
	 * @param DynamicObject dObject 变更单DynamicObject
	 * @return 新的ECO对象的DynamicObject
	 */
	public DynamicObject getEcoEntityDynamicObject(DynamicObject dObject) {
		// Returns a new, unsaved object. Callers use it only for its dynamic object type.
		return BusinessDataServiceHelper.newDynamicObject(this.getEcoEntityNumber(dObject));
	}
	
	
	
	/**
	 * 审核全初始化版本的ECO对象
	 * 
	 * @param DynamicObject dObject 变更单DynamicObject
	 */
	
	public void auditInitVersionEcoObj(DynamicObject dObject)  {
		
		Set<Long> ecoBomIdSet = getAllInitVersionEcoObjIds(dObject);
		
		if(!PlatformUtils.isNullSet(ecoBomIdSet)) {
			// The object is used only to supply the entity type for the load below.
			DynamicObject ecoDynamicObject = getEcoEntityDynamicObject(dObject);
			String ecoEntityNumber = getEcoEntityNumber(dObject);
			DynamicObject[] col = BusinessDataServiceHelper.load(ecoBomIdSet.toArray(new Object[ecoBomIdSet.size()]), ecoDynamicObject.getDynamicObjectType());
			// Runs the audit with a null option rather than the options from getOperateOption.
			OperationResult result =  OperationServiceHelper.executeOperate("audit", ecoEntityNumber, col, null);
			final List<IOperateInfo> subInfoList = result.getAllErrorOrValidateInfo();
			// Only the first error or validation message goes into the exception, and any error
			// stops the caller.
			if (!subInfoList.isEmpty()) {
				String msg = String.format(ResManager.loadKDString("审核ECOBOM发生错误：%1$s。","ECNBaseOpPlugin_0","mmc-pdm-opplugin",new Object[0]),subInfoList.get(0).toString());
				throw new KDBizException(new ErrorCode("pdm-bom-eco",msg), new Object[0]);
			}
		}
	}
	
	/**
	 * 联动更新变更单关联的ECO对象的评估状态,并保存。
	 * 如果 "变更类型" 的状态类型为："A"，将评估状态修改为："C"，否则修改为："A"
	 * @param dObject 变更单DynamicObject
	 */
	
	public void updateEstimateStatus(DynamicObject dObject) {
		// Rows with no ecotype or with a blank statustype are skipped. Statustype "A" sends the
		// ECO object to the "C" estimate list with an automatic remark, and any other value sends
		// it to the "A" list with an empty remark. For example, rows with statustype "A", "B" and
		// "" give list [id1] and list2 [id2], and the third row is ignored.
		final DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
		final List<Long> list = new ArrayList<>(16);
		final List<Long> list2 = new ArrayList<>(16);
		final boolean isRouteChange = this.isRouteChange(dObject);
		for (DynamicObject obj : pentrys) {
			DynamicObject ecoType = obj.getDynamicObject("ecotype");
			if (ecoType == null) {
				continue;
			}
			String ecoTypeStatusType = ecoType.getString("statustype");
			if(ecoTypeStatusType == null || "".equals(ecoTypeStatusType)) {
				continue;
			}
			// Unlike getAllEcoObjIds, the choice here tests for a route change. A changetype other
			// than "A", "B" or empty therefore reads ecobomid here but ecorouteid there.
			Long ecoBomId = isRouteChange ? obj.getLong("ecorouteid") : obj.getLong("ecobomid");
			if ("A".equals(ecoTypeStatusType)) {
				list.add(ecoBomId);
			}else {
				list2.add(ecoBomId);
			}
			
		}
		if (!list.isEmpty()) {
			String esremark=ResManager.loadKDString("变更单审核时依据变更类型自动完成评估。",
					"ECNBaseOpPlugin_1","mmc-pdm-opplugin",new Object[0]);
			updateEcoBomEntry(list,esremark,"C", this.getEcoEntityNumber(dObject));
		}
		if (!list2.isEmpty()) {
			updateEcoBomEntry(list2,"","A", this.getEcoEntityNumber(dObject));
		}
	}
	 
	/**
	 * Route records keep their rows in processentry. Every other entity number uses entry.
	 */
	public String getEntryEntity(String ecoEntity) {
		return "pdm_ecoroute".equals(ecoEntity) ?"processentry" : "entry";
	}
	
	/**
	 * Loads only the fields from getEcoSelectProperties, sets the estimate status and remark on
	 * every entry row, and saves all loaded records in one update. Ids with no matching record are
	 * ignored.
	 */
	private void updateEcoBomEntry(List<Long> ecoBomIds,String esremark,String esstatus,String entityNumber) {
		QFilter qFilter = new QFilter("id", "in", ecoBomIds.toArray());
		String selectProperties = getEcoSelectProperties(entityNumber);
		DynamicObject[] col = BusinessDataServiceHelper.load(entityNumber, selectProperties, new QFilter[] { qFilter });
		for (DynamicObject ecoBom : col) {
			DynamicObjectCollection coll = ecoBom.getDynamicObjectCollection(this.getEntryEntity(entityNumber));
			int collSize = coll.size();
			for (int i = 0; i < collSize; i++) {
				DynamicObject ecoBomEntry = coll.get(i);
				ecoBomEntry.set("estimatestatus", esstatus);
				ecoBomEntry.set("esremark", esremark);
				Date acttime = ecoBomEntry.getDate("acttime");
				Date minacttime = ecoBomEntry.getDate("minacttime");
				// After this step minacttime always equals acttime. It is copied when empty or
				// when it differs.
				if(minacttime == null || acttime == null || minacttime.compareTo(acttime) != 0) {
					ecoBomEntry.set("minacttime", acttime); 
				}
			}
			// Only ECO BOM records have the copentry rows, so route records skip this block.
			if(this.isEcoBom(entityNumber)) {
				
				final DynamicObjectCollection copColl = ecoBom.getDynamicObjectCollection("copentry");
				collSize = copColl.size();
				for (int i = 0; i < collSize; i++) {
					final DynamicObject ecoBomCopEntry =  copColl.get(i);
					// Rows whose copentrytype is "10740" keep their existing estimate status and
					// remark.
					if(!"10740".equals(ecoBomCopEntry.getString("copentrytype"))) {
						ecoBomCopEntry.set("copestimatestatus", esstatus);
						ecoBomCopEntry.set("copesremark", esremark);
					}
				}
		 
			}
		}
		SaveServiceHelper.update(col);
	}
	
	/**
	 * Builds the comma-separated field list for the load. For "pdm_ecoroute" it yields
	 * "id,processentry,processentry.estimatestatus,processentry.esremark,processentry.acttime,processentry.minacttime".
	 * For the ECO BOM it adds the five copentry fields.
	 */
	private String getEcoSelectProperties(String entityNumber) {
		final String entry = this.getEntryEntity(entityNumber);
		StringBuilder sb = new StringBuilder();
		sb.append("id");
		sb.append(",").append(entry);
		sb.append(",").append(entry).append(".").append("estimatestatus");
		sb.append(",").append(entry).append(".").append("esremark");
		sb.append(",").append(entry).append(".").append("acttime");
		sb.append(",").append(entry).append(".").append("minacttime");
		// 单据体
		if(isEcoBom(entityNumber)) {
		sb.append(",").append("copentry");
		sb.append(",").append("copentry.copestimatestatus");
		sb.append(",").append("copentry.copesremark");
		sb.append(",").append("copentry.copentrytype");
		sb.append(",").append("copentry.copacttime");
		}
		return sb.toString();
	}
	
	/**
	 * The comparison ignores case, unlike the exact match in getEntryEntity.
	 */
	private boolean isEcoBom(String entityNumber) {
		return "pdm_ecobom".equalsIgnoreCase(entityNumber);
	}
	
	/**
	 * 
	 * 获取全单据的ECOBOM ID集合
	 * 
	 * @param  DynamicObject[] datas 变更单DynamicObject[]
	 * @param  boolean isRouteChange 是否是工艺路线变更
	 * @return ECOBOMID 的合并集合
	 */
	
	public Set<Long> getAllEcoObjIds(DynamicObject[] datas,boolean isRouteChange) {
		// The caller chooses route or BOM ids for all the orders at once. Ids from every order are
		// merged, and repeats collapse.
		Set<Long> idSet = new HashSet<>(16);
		for (DynamicObject dObject : datas) {
			final DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
			for (DynamicObject obj : pentrys) {
				Long ecoBomId = isRouteChange ? obj.getLong("ecorouteid") : obj.getLong("ecobomid");
				// Null or zero ids are skipped, so rows with no linked ECO object add nothing.
				if(ecoBomId != null && !ecoBomId.equals(0L)) {
					idSet.add(ecoBomId);
				}
				
			}
		}
		return idSet;
	}
	/**
	 * 获取默认选项
	 * 
	 * @return the operate option 
	 */
	
	public OperateOption getOperateOption() {
		// All four flags are passed as the string "true", and execOperate applies them to every
		// batch operation it runs.
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("ignorewarn", String.valueOf(true));
		operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
		operateOption.setVariableValue("strictvalidation", String.valueOf(true));
		operateOption.setVariableValue("needlog", String.valueOf(true));
		return operateOption;
	}
	
	/**
	 * 
	 * 操作单据
	 * 
	 * @param  idSet ECOBOM ID集合
	 * @param  String entityName ECOBOM 标识
	 * @param  String operKey 操作标识
	 * @return 所有校验信息
	 */
	
	public String execOperate(Set<Long> idSet,String entityName,String operKey) {
		// The set's Long values are passed as primary keys. The returned text is whatever
		// PlatformUtils extracts from the result, so success and failure are both reported through
		// that string.
		OperationResult operationResult =  OperationServiceHelper.executeOperate(operKey, entityName, idSet.toArray(),getOperateOption());
		return PlatformUtils.getErrorMsg(operationResult);
	}
	
	/**
	 * Maps each loaded ECO BOM id to its record, loaded with the field list from EcoUtils. A null
	 * or empty id set, or no matches, gives an empty map. Ids with no record are simply absent.
	 */
	public Map<Long,DynamicObject> getEcoBomDatas(Set<Long> ecoBomIdSet) {
		if(PlatformUtils.isNullSet(ecoBomIdSet)) {
			return new HashMap<>(16);
		}
		String selectProperties  = EcoUtils.getEcoBomSic();
		DynamicObject[] datas = BusinessDataServiceHelper.load("pdm_ecobom", selectProperties,new QFilter[] {new QFilter("id", "in", ecoBomIdSet)});
		if (datas == null || datas.length < 1) {
			return new HashMap<>(16);
		}
		final Map<Long,DynamicObject> map = new HashMap<>(16);
		for (DynamicObject dy : datas) {
			map.put(dy.getLong("id"),dy);
		}
		return map;
	}
	
	/**
	 * The map mixes two count entries with bill-number-to-message entries. For example,
	 * {successful_count: "3", failed_count: "1", "ECN001": "bad date"} joins to "ECN001:bad date"
	 * and throws with the counts 3 and 1. Messages are concatenated with no separator.
	 */
	public void throwAduitErrorMsg(Map<String,String> errorMap) {
				if (errorMap == null || errorMap.isEmpty()) {
					return;
				}
				final String successCount = errorMap.get(SUCCESSFUL_COUNT);
				final String failedCount = errorMap.get(FAILED_COUNT);
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String,String> entrys : errorMap.entrySet()) {
					String billno = entrys.getKey();
					if(!SUCCESSFUL_COUNT.equals(billno) && !FAILED_COUNT.equals(billno)) {
						sb.append(billno).append(":").append(entrys.getValue());
					}
				}
				// A map holding only the two count entries leaves the builder empty, so the method
				// returns without throwing.
				if(sb.length() > 1){
					throw new KDBizException(String.format(ResManager.loadKDString("变更已完成，成功%1$s条，失败%2$s条：%3$s。", "ECNNewAuditOp_1", "mmc-pdm-opplugin", new Object[0]), successCount,failedCount,sb)); 
				}
	}
}
