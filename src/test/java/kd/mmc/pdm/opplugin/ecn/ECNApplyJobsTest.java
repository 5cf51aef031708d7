package kd.mmc.pdm.opplugin.ecn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import kd.bos.stub.MemoryStore;

/** Change request save (J7) and unaudit (J8) through the operation pipeline, on ecnapply.json. */
public class ECNApplyJobsTest {

	@Before
	public void load() throws Exception {
		MemoryStore.clear();
		MemoryStore.loadJson(new String(Files.readAllBytes(Paths.get(getClass().getResource("/ecnapply.json").toURI())),
				StandardCharsets.UTF_8));
	}

	private static OperationResult run(String op, Object... pksOrObjs) {
		return OperationServiceHelper.executeOperate(op, "pdm_ecnapply", pksOrObjs, null);
	}

	private static DynamicObject newRequest(String billNo) {
		DynamicObject req = BusinessDataServiceHelper.newDynamicObject("pdm_ecnapply");
		req.set("billno", billNo);
		req.set("billstatus", "A");
		req.set("changetype", "A");
		return req;
	}

	private static DynamicObject load(long id) {
		return BusinessDataServiceHelper.loadSingle(id, "pdm_ecnapply");
	}

	@Test
	public void j7GoodSaveIsStored() {
		DynamicObject req = newRequest("REQ-NEW");
		DynamicObject row = req.getDynamicObjectCollection("pentryentity").addNew();
		row.set("pentrychangeorg", BusinessDataServiceHelper.loadSingle(1L, "bos_org"));
		row.set("pentrymaterialid", BusinessDataServiceHelper.loadSingle(12L, "bd_material"));
		row.set("pentrybomid", BusinessDataServiceHelper.loadSingle(41L, "pdm_mftbom"));
		row.set("pentryrowstatus", "A");
		OperationResult r = run("save", new DynamicObject[] { req });
		assertTrue(r.getMessage(), r.isSuccess());
		DynamicObject stored = load((Long) req.getPkValue());
		assertEquals("REQ-NEW", stored.getString("billno"));
		assertEquals(41L, stored.getDynamicObjectCollection("pentryentity").get(0).getLong("pentrybomid_id"));
	}

	@Test
	public void j8UnauditWithoutDownstreamGoesBackToA() {
		OperationResult r = run("unaudit", 67L);
		assertTrue(r.getMessage(), r.isSuccess());
		assertEquals("A", load(67L).getString("billstatus"));
	}

	@Test
	public void emptyProductRowsAreRejectedAndNotStored() {
		DynamicObject req = newRequest("REQ-NOROWS");
		OperationResult r = run("save", new DynamicObject[] { req });
		assertEquals("产品分录为空，不允许进行保存。", r.getMessage());
		assertNull(req.getPkValue());
		assertEquals(7, MemoryStore.loadAll("pdm_ecnapply").size());
	}

	/** Rows 1 and 2 share org, material, BOM version and status but not the BOM: only the row rule fires. */
	@Test
	public void sameOrgMaterialAndVersionsGiveOneDuplicateError() {
		assertEquals("第1条产品分录,第2条产品分录,同一个组织下不支持同时进行多次变更。\r\n", run("save", 63L).getMessage());
	}

	/** Rows 1 and 2 share the BOM but not the change org: only the BOM-code rule fires. */
	@Test
	public void sameBomAcrossOrgsGivesBomCodeError() {
		assertEquals("第1条产品分录,第2条产品分录,已存在多个相同的BOM编码，请重新修改。\r\n", run("save", 64L).getMessage());
	}

	/** Material with aux properties whose production info requires them: missing is an error that leaves the batch's other checks running, given saves. */
	@Test
	public void requiredAuxPropertyMustBeGiven() {
		assertEquals("请录入第1条产品分录的辅助属性。\r\n\n第1条产品分录,第2条产品分录,同一个组织下不支持同时进行多次变更。\r\n",
				run("save", 65L, 63L).getMessage());
		DynamicObject req = load(65L);
		DynamicObject aux = new DynamicObject(BusinessDataServiceHelper.newDynamicObject("bd_auxproperty").getDataEntityType(), 71L);
		req.getDynamicObjectCollection("pentryentity").get(0).set("pentryauxproperty", aux);
		OperationResult r = run("save", new DynamicObject[] { req });
		assertTrue(r.getMessage(), r.isSuccess());
		assertEquals(71L, load(65L).getDynamicObjectCollection("pentryentity").get(0).getLong("pentryauxproperty_id"));
	}

	/** Only the bill a downstream bill was made from is held back; the other in the batch is un-audited. */
	@Test
	public void downstreamLinkBlocksOnlyThatBill() {
		OperationResult r = run("unaudit", 66L, 67L);
		assertEquals("单据编号：REQ-LINKED，存在下游单据，无法反审核。", r.getMessage());
		assertEquals("C", load(66L).getString("billstatus"));
		assertEquals("A", load(67L).getString("billstatus"));
	}
}
