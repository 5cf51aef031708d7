/*
 * Calls ProductConfigureBackHelper.backProductConfigure on the saved records twice, once before
 * the save transaction and once after it, and the two calls differ only in the third argument
 * (false, then true).
 */
package kd.mmc.pdm.opplugin.productconfigurebk;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.mmc.pdm.common.helper.ProductConfigureBackHelper;

/*
 * 备份表保存插件
 */
public class ProductConfigurebkSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Makes sure the id field is loaded on the entities handed to the helper.
        e.getFieldKeys().add("id");
    }
    // 单据保存前将配置存入配置备份
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        ProductConfigureBackHelper.backProductConfigure(e.getDataEntities(), true, false);
    }
    // 单据保存后将配置存入配置备份
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        ProductConfigureBackHelper.backProductConfigure(e.getDataEntities(), true, true);
    }
}
