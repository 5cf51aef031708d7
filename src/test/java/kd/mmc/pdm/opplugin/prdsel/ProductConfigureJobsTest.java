package kd.mmc.pdm.opplugin.prdsel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.MemoryStore;

/** Product configuration jobs (save checks, backups, delete guard) through the operation pipeline. */
public class ProductConfigureJobsTest {
	private static final String PC = "pdm_productconfigure";
	/** Feature 301 (stored mandatory, number F-COLOR) sent by the front end. */
	private static final String ROW301 = "[{'featureDefId':'301','featureDefNumber':'%s','featureIsValueMust':%s,'featureValues':[%s]}]";
	private static final String CHOSEN = String.format(ROW301, "F-COLOR", true,
			"{'featureValueChoose':false},{'featureValueChoose':true}");
	private OperateOption option;

	@Before
	public void setUp() throws Exception {
		MemoryStore.clear();
		MemoryStore.loadJson(new String(Files.readAllBytes(Paths.get(
				getClass().getResource("/productconfigure.json").toURI())), StandardCharsets.UTF_8));
	}

	private OperationResult run(String op, Object[] data, String rows, boolean varmat) {
		option = OperateOption.create();
		if (rows != null) {
			option.setVariableValue("featureRows", rows.replace('\'', '"'));
		}
		if (varmat) {
			option.setVariableValue("isvarmat", "1");
		}
		return OperationServiceHelper.executeOperate(op, PC, data, option);
	}

	private OperationResult save(Object data, String rows, boolean varmat) {
		return run("save", data instanceof DynamicObject ? new DynamicObject[] { (DynamicObject) data } : new Object[] { data }, rows, varmat);
	}

	/** Configuration 602 with the first feature value changed; a new one (copy of it) when fresh. */
	private static DynamicObject pc602(String value, boolean fresh) {
		DynamicObject pc = BusinessDataServiceHelper.loadSingle(602L, PC);
		pc.getDynamicObjectCollection("entryentity").get(0).set("featurevalue", value);
		if (fresh) {
			pc.set("id", null);
		}
		return pc;
	}

	private static DynamicObject[] backups(Object configId) {
		return BusinessDataServiceHelper.load("pdm_productconfigurebk", "id", new QFilter[] { new QFilter("configid", "=", configId) });
	}

	private static void assertError(OperationResult r, String title, String part) {
		assertFalse(r.isSuccess());
		assertEquals(1, r.getAllErrorOrValidateInfo().size());
		assertEquals(title, r.getAllErrorOrValidateInfo().get(0).getTitle());
		assertTrue(r.getMessage(), r.getMessage().contains(part));
	}

	@Test
	public void j9EmptyFeaturesFailAndGoodConfigurationIsStored() {
		assertError(save(604L, CHOSEN, false), "PC4", "");
		// one chosen value of several is enough; 302 is absent from the rows but not mandatory
		OperationResult r = save(pc602("GREEN", false), CHOSEN, false);
		assertTrue(r.getMessage(), r.isSuccess());
		DynamicObject stored = BusinessDataServiceHelper.loadSingle(602L, PC);
		assertEquals("GREEN", stored.getDynamicObjectCollection("entryentity").get(0).getString("featurevalue"));
	}

	@Test
	public void mandatoryFeatureIsJudgedByTheRowWhenSentElseByTheDefinition() {
		// the row's flag and number decide
		assertError(save(601L, String.format(ROW301, "F-ROW", true, "{'featureValueChoose':false}"), false), "PC1", "F-ROW");
		assertTrue(save(601L, String.format(ROW301, "F-ROW", false, ""), false).isSuccess());
		// no row: the stored isvaluemust and number decide
		assertError(save(601L, "[]", false), "PC1", "F-COLOR");
	}

	@Test
	public void variantMaterialRuleRejectsSameFeaturesAndPicksSameVariant() {
		// 603 (variant 14) has the feature values of 601 (variant 12)
		assertError(save(603L, CHOSEN, true), "PC3", "");
		assertFalse(option.containsVariable("ids"));
		// a new configuration of variant 13 updates 602, whatever its features
		assertTrue(save(pc602("GREEN", true), CHOSEN, true).isSuccess());
		assertEquals("602", option.getVariableValue("ids"));
		// RED twice (two rows, as 601) is another feature set than 601's RED and L
		DynamicObject pc = BusinessDataServiceHelper.loadSingle(603L, PC);
		DynamicObject row = pc.getDynamicObjectCollection("entryentity").get(1);
		row.set("featureid", pc.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("featureid"));
		row.set("featurevalue", "RED");
		OperationResult r = save(pc, CHOSEN, true);
		assertTrue(r.getMessage(), r.isSuccess());
	}

	@Test
	public void j10SaveBacksUpStoredAndSavedState() {
		assertTrue(save(pc602("GREEN", false), CHOSEN, false).isSuccess());
		DynamicObject[] bk = backups(602L);
		assertEquals(3, bk.length);
		for (int i = 1; i < 3; i++) {
			assertEquals("PC2", bk[i].getString("number"));
			assertEquals(i == 2, bk[i].getBoolean("isaftersave"));
			assertEquals(i == 2 ? "GREEN" : "BLUE", bk[i].getDynamicObjectCollection("entryentity").get(0).getString("featurevalue"));
		}
		// a new configuration has no stored state: only the saved one
		DynamicObject fresh = pc602("NEW", true);
		assertTrue(save(fresh, CHOSEN, false).isSuccess());
		bk = backups(fresh.getPkValue());
		assertEquals(1, bk.length);
		assertTrue(bk[0].getBoolean("isaftersave"));
	}

	@Test
	public void j11DeleteKeepsConfigurationWhoseCodeIsReferencedElsewhere() {
		// 501 is referenced by the configuration, its backup and a feature compare only
		OperationResult r = run("delete", new Object[] { 601L, 602L, 603L }, null, false);
		assertError(r, "", "PC2");
		assertTrue(r.getMessage().contains("CC2"));
		assertNull(BusinessDataServiceHelper.loadSingle(601L, PC));
		assertNotNull(BusinessDataServiceHelper.loadSingle(602L, PC));
		assertNull(BusinessDataServiceHelper.loadSingle(603L, PC));
	}

	@Test
	public void j12BackupsGoWithTheirConfiguration() {
		run("delete", new Object[] { 601L, 602L, 603L }, null, false);
		assertEquals(0, backups(601L).length);
		assertEquals(1, backups(602L).length);
		assertEquals(0, backups(603L).length);
	}
}
