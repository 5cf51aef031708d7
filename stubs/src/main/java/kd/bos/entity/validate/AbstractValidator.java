// Stand-in for the platform's validator base: the operation hands it the records still in, and its errors take records out.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
	protected ExtendedDataEntity[] dataEntities;
	protected String entityKey;
	private String operateKey;
	private OperateOption option;
	private ValidateResult validateResult;

	public abstract void validate();

	/** Called by the operation before validate(). */
	public void initialize(ExtendedDataEntity[] dataEntities, String entityKey, String operateKey, OperateOption option,
			ValidateResult validateResult) {
		this.dataEntities = dataEntities;
		this.entityKey = entityKey;
		this.operateKey = operateKey;
		this.option = option;
		this.validateResult = validateResult;
	}

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public OperateOption getOption() {
		return option;
	}

	public ValidateResult getValidateResult() {
		return validateResult;
	}

	/** The stand-in never puts the bill number into the text (it is the message's title), so the flag changes nothing. */
	public void setAddBillNoForContent(boolean addBillNoForContent) {
	}

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Error);
	}

	public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Warning);
	}

	private void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
		DynamicObject data = dataEntity.getDataEntity();
		String billNo = data.getString("billno") != null ? data.getString("billno") : data.getString("number");
		validateResult.addErrorInfo(new ValidationErrorInfo(billNo, dataEntity.getBillPkId(),
				dataEntity.getDataEntityIndex(), 0, "", "", message, level));
	}
}
