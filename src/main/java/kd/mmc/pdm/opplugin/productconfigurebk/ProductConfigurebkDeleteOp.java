/*
 * Passes the ids of the records being deleted to
 * ProductConfigureBackHelper.deleteProductConfigureBack in one batch, before the delete
 * transaction starts.
 */
package kd.mmc.pdm.opplugin.productconfigurebk;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.mmc.pdm.common.helper.ProductConfigureBackHelper;

/*
 * 配置备份表删除插件
 */
public class ProductConfigurebkDeleteOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Requests the id field so that it is loaded on each data entity read below.
		e.getFieldKeys().add("id");
	}
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] dataArray = e.getDataEntities();
		// A set drops duplicate ids, and its initial size is the entity count.
		Set<Long> ids = new HashSet<>(dataArray.length);
		for (DynamicObject obj : dataArray) {
			ids.add(obj.getLong("id"));
		}
		ProductConfigureBackHelper.deleteProductConfigureBack(ids);
	}
}
