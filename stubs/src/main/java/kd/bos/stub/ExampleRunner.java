// Stand-in host's example runner: loads a data file, runs one operation, prints its messages and then the store.
// args: dataFile entity opKey ids(comma separated) [name=value ...]
package kd.bos.stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ExampleRunner {
	public static void main(String[] args) throws Exception {
		MemoryStore.clear();
		MemoryStore.loadJson(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
		String[] idTexts = args[3].split(",");
		Long[] ids = new Long[idTexts.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = Long.valueOf(idTexts[i].trim());
		}
		OperateOption option = OperateOption.create();
		for (int i = 4; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			option.setVariableValue(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		OperationResult result = OperationServiceHelper.executeOperate(args[2], args[1], ids, option);
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			System.out.println(info.getLevel() + "\t" + info.getTitle() + "\t" + info.getMessage());
		}
		System.out.println(MemoryStore.toJson());
	}
}
