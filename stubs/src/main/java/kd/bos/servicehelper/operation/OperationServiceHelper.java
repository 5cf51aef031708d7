// Stand-in for the platform's operation service: runs an operation's pipeline with the plug-ins and validators bound in operations.properties.
package kd.bos.servicehelper.operation;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

	/** Records (DynamicObject[]) are used as given, pks are loaded; an exception's text lands in the result as an error. */
	public static OperationResult executeOperate(String opKey, String entity, Object[] pksOrDynamicObjects, OperateOption option) {
		OperationResult result = new OperationResult();
		try {
			run(opKey, entity, pksOrDynamicObjects, option == null ? OperateOption.create() : option, result);
		} catch (Exception e) {
			String text = e.getMessage() == null ? e.toString() : e.getMessage();
			result.addErrorInfo(new ValidationErrorInfo("", null, -1, 0, "", "", text, ErrorLevel.Error));
		}
		return result;
	}

	private static void run(String opKey, String entity, Object[] pks, OperateOption option, OperationResult result) throws Exception {
		// bindings "entity.op = class, class", binding order kept
		Properties bindings = new Properties();
		try (InputStream in = OperationServiceHelper.class.getResourceAsStream("/operations.properties")) {
			bindings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		List<Object> bound = new ArrayList<>();
		List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
		for (String name : bindings.getProperty(entity + "." + opKey, "").split(",")) {
			if (!name.trim().isEmpty()) {
				Object o = Class.forName(name.trim()).getDeclaredConstructor().newInstance();
				bound.add(o);
				if (o instanceof AbstractOperationServicePlugIn) {
					((AbstractOperationServicePlugIn) o).setOperationResult(result);
					plugIns.add((AbstractOperationServicePlugIn) o);
				}
			}
		}
		PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
		for (AbstractOperationServicePlugIn p : plugIns) {
			p.onPreparePropertys(prepareArgs);
		}
		DynamicObject[] objs = pks instanceof DynamicObject[] ? (DynamicObject[]) pks
				: BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entity));
		List<ExtendedDataEntity> in = new ArrayList<>();
		for (int i = 0; i < objs.length; i++) {
			in.add(new ExtendedDataEntity(objs[i], i));
		}
		AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(in.toArray(new ExtendedDataEntity[0]));
		for (Object o : bound) {
			if (o instanceof AbstractValidator) {
				validatorArgs.addValidator((AbstractValidator) o);
			} else {
				((AbstractOperationServicePlugIn) o).onAddValidators(validatorArgs);
			}
		}
		// each validator sees the records still in; a record with an error leaves the operation
		for (AbstractValidator v : validatorArgs.getValidators()) {
			if (in.isEmpty()) {
				return;
			}
			v.initialize(in.toArray(new ExtendedDataEntity[0]), entity, opKey, option, result.getValidateResult());
			v.validate();
			Set<Integer> failed = new HashSet<>();
			for (OperateErrorInfo info : result.getValidateResult().getAllErrorInfo()) {
				failed.add(info.getDataEntityIndex());
			}
			in.removeIf(x -> failed.contains(x.getDataEntityIndex()));
		}
		if (in.isEmpty()) {
			return;
		}
		DynamicObject[] data = in.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
		BeforeOperationArgs beforeArgs = new BeforeOperationArgs(opKey, data);
		for (AbstractOperationServicePlugIn p : plugIns) {
			p.beforeExecuteOperationTransaction(beforeArgs);
		}
		BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(opKey, beforeArgs.getDataEntities());
		EndOperationTransactionArgs endArgs;
		try (TXHandle h = TX.requiresNew()) {
			try {
				for (AbstractOperationServicePlugIn p : plugIns) {
					p.beginOperationTransaction(beginArgs);
				}
				endArgs = new EndOperationTransactionArgs(opKey, beginArgs.getDataEntities());
				effect(opKey, entity, endArgs.getDataEntities());
				for (AbstractOperationServicePlugIn p : plugIns) {
					p.endOperationTransaction(endArgs);
				}
			} catch (Exception e) {
				h.markRollback();
				throw e;
			}
		}
		AfterOperationArgs afterArgs = new AfterOperationArgs(opKey, endArgs.getDataEntities());
		for (AbstractOperationServicePlugIn p : plugIns) {
			p.afterExecuteOperationTransaction(afterArgs);
		}
	}

	/** The operation's own effect: save stores, submit/audit/unsubmit/unaudit set the status B/C/A/A and store, delete removes. */
	private static void effect(String opKey, String entity, DynamicObject[] objs) {
		// Here the effect is chosen from the operation key alone, so a key other than these six
		// runs the plug-ins and validators but changes no stored record; on the platform, an
		// operation's effect comes from the operation type configured for it.
		String status = "submit".equals(opKey) ? "B" : "audit".equals(opKey) ? "C"
				: "unsubmit".equals(opKey) || "unaudit".equals(opKey) ? "A" : null;
		if (status != null) {
			for (DynamicObject o : objs) {
				o.set(o.containsProperty("billno") ? "billstatus" : "status", status);
			}
		}
		if (status != null || "save".equals(opKey)) {
			SaveServiceHelper.save(objs);
		} else if ("delete".equals(opKey)) {
			List<Object> ids = new ArrayList<>();
			for (DynamicObject o : objs) {
				ids.add(o.getPkValue());
			}
			DeleteServiceHelper.delete(entity, new QFilter[] { new QFilter("id", "in", ids) });
		}
	}
}
