/*
 * Blocks the operation on any selected bill whose asynchronous service has not finished. One query
 * fetches the ids of bills among the selection whose asyncstatus is still UNFINISHED. Each
 * returned id is mapped back to its data entity, which gets a retry-later error.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.bizrule.asyncbizrule.enums.AsyncStatusEnum;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: 异步服务校验，批量校验单据的异步服务是否已经结束。
 */
public class ECNAsyncServiceValidator extends AbstractValidator {
	@Override
	public void validate() {
		// Entities are keyed by bill primary key so query rows can be matched back. If two
		// entities share a key, the first is kept.
		Map<Object, ExtendedDataEntity> dataEntityMap = Arrays.stream(this.getDataEntities()).collect(Collectors
				.toMap(ExtendedDataEntity::getBillPkId, Function.identity(), (v1, v2) -> v1));
		String selectFields = "id";
		QFilter[] filters = {new QFilter("id", "in", dataEntityMap.keySet()),
				new QFilter("asyncstatus", "=",AsyncStatusEnum.UNFINISHED.getValue())};
		// The try-with-resources closes the DataSet even if adding an error throws.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
				this.getEntityKey(), selectFields, filters, null)) {
			for (Row row : dataSet) {
				// Column 0 is the only selected field, id, which matches the map keys built from
				// getBillPkId.
				ExtendedDataEntity extendedDataEntity = dataEntityMap.get(row.get(0));
				this.addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("异步服务尚未完成，请稍后重试。",
								"ECNAsyncServiceValidator_01", "mmc-pdm-opplugin"));
			}
		}
	}
}
