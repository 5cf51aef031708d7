package kd.mmc.pdm.opplugin.ecn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

/**
 * The rules the ECN jobs rest on, on bill 71 of eco-test.json: the version rule of a new version,
 * the uniqueness of component rows along the BOM type's check dimension, group numbers with a key row.
 */
public class ECNRulesTest {

	@Before
	public void load() throws Exception {
		MemoryStore.clear();
		MemoryStore.loadJson(new String(Files.readAllBytes(Paths.get(getClass().getResource("/eco-test.json").toURI())),
				StandardCharsets.UTF_8));
	}

	private static OperationResult run(String op) {
		return OperationServiceHelper.executeOperate(op, "pdm_eco", new Object[] { 71L }, null);
	}

	/** Sets a value on a stored record, or on one of its rows (row >= 0). */
	private static void change(String entity, long id, String entry, int row, String key, Object value) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entity);
		(row < 0 ? obj : obj.getDynamicObjectCollection(entry).get(row)).set(key, value);
		SaveServiceHelper.update(new DynamicObject[] { obj });
	}

	@Test
	public void newVersionMustFollowBomTypeVersionRule() {
		MemoryStore.loadJson("{\"pdm_versionrule\": [{\"id\": 26, \"number\": \"VR02\"}], \"pdm_version\": [{\"id\": 46, \"number\": \"X1\","
				+ " \"material\": {\"bd_material\": 14}, \"type\": \"A\", \"versionrule\": {\"pdm_versionrule\": 26}}]}");
		change("pdm_eco", 71L, "pentry", 1, "pentrynewversion", BusinessDataServiceHelper.loadSingle(46L, "pdm_version"));
		assertEquals("第2条产品分录，新版本号对应的版本规则“VR02”与BOM类型的版本规则“VR01”不一致，请修改。", run("submit").getMessage());
		assertEquals("A", BusinessDataServiceHelper.loadSingle(71L, "pdm_eco").getString("billstatus"));
	}

	/** A new component repeating a valid production row: error under checkrepeat C, warning under B; an initial BOM's own rows too. */
	@Test
	public void componentRowsAreUniqueAlongCheckDimension() {
		change("pdm_ecobom", 61L, "entry", 0, "entrymaterialid", BusinessDataServiceHelper.loadSingle(12L, "bd_material"));
		assertTrue(run("submit").isSuccess());
		String repeat = "组件分录“entrymaterialid=C-001”与已有分录重复（唯一性检查维度：entrymaterialid）。";
		assertEquals(repeat, run("audit").getMessage());
		assertEquals("B", BusinessDataServiceHelper.loadSingle(71L, "pdm_eco").getString("billstatus"));

		change("mpdm_bomtype", 31L, null, -1, "checkrepeat", "B");
		OperationResult warned = run("audit");
		assertEquals("Warning", warned.getAllErrorOrValidateInfo().get(0).getLevel().name());
		assertEquals("C", BusinessDataServiceHelper.loadSingle(71L, "pdm_eco").getString("billstatus"));
	}

	@Test
	public void initialBomRowsAreUniqueAlongCheckDimension() {
		DynamicObject ecoBom = BusinessDataServiceHelper.loadSingle(62L, "pdm_ecobom");
		DynamicObject copy = ecoBom.getDynamicObjectCollection("entry").addNew();
		copy.getValues().putAll(ecoBom.getDynamicObjectCollection("entry").get(0).getValues());
		copy.getValues().remove("id");
		SaveServiceHelper.update(new DynamicObject[] { ecoBom });
		assertTrue(run("submit").isSuccess());
		assertEquals("组件分录“entrymaterialid=C-001”与已有分录重复（唯一性检查维度：entrymaterialid）。", run("audit").getMessage());
	}

	/** A group number (with "_" in it) that no row of the product row keys is reported whole; keyed on its ended row it passes. */
	@Test
	public void groupNumberNeedsKeyRow() {
		change("pdm_ecobom", 61L, "entry", 0, "entrygroupno", "G_1");
		assertTrue(run("submit").getMessage().endsWith("\n成组号“G_1”缺少主键。"));
		change("pdm_ecobom", 61L, "entry", 1, "entrygroupno", "G_1");
		change("pdm_ecobom", 61L, "entry", 1, "groupkey", true);
		assertTrue(run("submit").isSuccess());
	}
}
