/*
 * Runs the ECN bill operations save, submit, unsubmit and audit through the platform operation
 * service against an in-memory store, then loads records back to check bill and change BOM
 * statuses, moved dates, new versions, created production BOMs and the stock and process change
 * records. Before each test the store is cleared and reloaded from eco-test.json, so every test
 * starts from the same bills and does not depend on the order tests run in. Expected successes go
 * through ok, which fails with the operation's own message; refusals compare the whole message
 * text and then check that nothing was stored, moved or changed in status.
 */
package kd.mmc.pdm.opplugin.ecn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.MemoryStore;

/**
 * ECN bill jobs J1..J6 through the operation pipeline on eco-test.json: bill 71 (A row on BOM 51 +
 * D row), 73 (component row without act time), 74 (new component already invalid), 75 (B/C rows on
 * BOM 52 and an E row naming no production row), 77 (route change), 78 (route row without change
 * route), 79 (async service unfinished).
 */
public class ECNJobsTest {

	/**
	 * Act time the fixture rows carry; audit copies it into the valid and invalid dates of
	 * production BOM and route rows, so the checks compare with it.
	 */
	private static final Date ACT = DynamicObject.toDate("2026-12-20");

	@Before
	public void load() throws Exception {
		// Clearing first keeps records made by an earlier test, such as new bills, versions and
		// change records, out of this one.
		MemoryStore.clear();
		MemoryStore.loadJson(new String(Files.readAllBytes(Paths.get(getClass().getResource("/eco-test.json").toURI())),
				StandardCharsets.UTF_8));
	}

	private static OperationResult run(String op, Object... pksOrObjs) {
		// The last argument passes no operation options.
		return OperationServiceHelper.executeOperate(op, "pdm_eco", pksOrObjs, null);
	}

	private static OperationResult ok(String op, Object... pksOrObjs) {
		OperationResult r = run(op, pksOrObjs);
		// The operation message becomes the assertion text, so a refused operation shows its
		// reason.
		assertTrue(r.getMessage(), r.isSuccess());
		return r;
	}

	private static DynamicObject get(String entity, Object id) {
		return BusinessDataServiceHelper.loadSingle(id, entity);
	}

	private static DynamicObjectCollection rows(String entity, Object id, String entry) {
		return get(entity, id).getDynamicObjectCollection(entry);
	}

	private static DynamicObject newBill(String billNo) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pdm_eco");
		bill.set("billno", billNo);
		bill.set("billstatus", "A");
		bill.set("changetype", "A");
		bill.set("org", get("bos_org", 1L));
		return bill;
	}

	private static DynamicObject[] records(String entity, String key, Object value) {
		// Loads only ids matching one field, which is enough to count records such as the stock
		// change records of an order.
		return BusinessDataServiceHelper.load(entity, "id", new QFilter[] { new QFilter(key, "=", value) });
	}

	@Test
	public void j1SaveStoresGoodBillWithDefaultChangeType() {
		// The row sets no change type, so save has to fill in the default type, 41 in the fixture.
		DynamicObject bill = newBill("ECN-N1");
		DynamicObject row = bill.getDynamicObjectCollection("pentry").addNew();
		row.set("entryversioncontrol", "D");
		row.set("proentrymaterialid", get("bd_material", 14L));
		row.set("bomtype", get("mpdm_bomtype", 31L));
		ok("save", new DynamicObject[] { bill });
		DynamicObject stored = get("pdm_eco", bill.getPkValue());
		assertEquals("ECN-N1", stored.getString("billno"));
		assertEquals(41L, stored.getDynamicObjectCollection("pentry").get(0).getLong("ecotype_id"));
	}

	@Test
	public void j2SubmitPassesARowAndDRow() {
		long before = System.currentTimeMillis();
		ok("submit", 71L);
		DynamicObject bill = get("pdm_eco", 71L);
		assertEquals("B", bill.getString("billstatus"));
		for (DynamicObject row : bill.getDynamicObjectCollection("pentry")) {
			// Submit copies each row's change BOM id into ecobomdata.
			assertEquals(row.getLong("ecobomid"), row.getLong("ecobomdata"));
		}
		DynamicObject newVersion = bill.getDynamicObjectCollection("pentry").get(1).getDynamicObject("pentrynewversion");
		// The D row gets a version numbered by its rule; V001 means its material had no version
		// before.
		assertEquals("V001", newVersion.getString("number"));
		DynamicObject dBom = get("pdm_ecobom", 62L);
		assertEquals("B", dBom.getString("status"));
		// The D row's change BOM gets a temporary number built from its id and the new version,
		// and both change BOMs are tied to bill 71.
		assertEquals("temp_62", dBom.getString("number"));
		assertEquals(newVersion.getPkValue(), dBom.getLong("version_id"));
		assertEquals(71L, dBom.getLong("ecnid"));
		assertEquals(71L, get("pdm_ecobom", 61L).getLong("ecnid"));
		assertEquals("A", get("pdm_ecobom", 61L).getString("status"));
		// change type 42 moves to today: 2025-01-10 becomes now; 41 does not
		assertTrue(dBom.getDynamicObjectCollection("entry").get(0).getDate("acttime").getTime() >= before);
		assertEquals(ACT, rows("pdm_ecobom", 61L, "entry").get(0).getDate("acttime"));
	}

	@Test
	public void j3UnsubmitResetsChangeBomsAndChangeRoutes() {
		ok("submit", 71L);
		// One unsubmit call carries a BOM bill and a route bill, so change BOM 62 and change route
		// 93 must both go back to status A.
		ok("unsubmit", 71L, 77L);
		assertEquals("A", get("pdm_ecobom", 62L).getString("status"));
		assertEquals("A", get("pdm_ecoroute", 93L).getString("status"));
		assertEquals("A", get("pdm_eco", 71L).getString("billstatus"));
	}

	@Test
	public void j4AuditAppliesChangeBomsAndRecordsStockChange() {
		ok("submit", 71L);
		ok("audit", 71L);
		assertEquals("C", get("pdm_eco", 71L).getString("billstatus"));
		assertEquals("C", get("pdm_ecobom", 61L).getString("status"));
		// A adds a row valid from its act time, E ends row 511 then
		DynamicObjectCollection bomRows = rows("pdm_mftbom", 51L, "entry");
		// Row 511 stays, ended at the act time, and the added row with material 13 follows it, so
		// the BOM has two rows.
		assertEquals(2, bomRows.size());
		assertEquals(ACT, bomRows.get(0).getDate("entryinvaliddate"));
		assertEquals(13L, bomRows.get(1).getLong("entrymaterialid_id"));
		assertEquals(ACT, bomRows.get(1).getDate("entryvaliddate"));
		// statustype A -> evaluated (C); ET02's statustype B -> A
		assertEquals("C", rows("pdm_ecobom", 61L, "entry").get(1).getString("estimatestatus"));
		assertEquals("A", rows("pdm_ecobom", 62L, "entry").get(0).getString("estimatestatus"));
		// D creates the production BOM from change BOM 62 with the row's new version
		DynamicObject created = get("pdm_eco", 71L).getDynamicObjectCollection("pentry").get(1).getDynamicObject("pentrybom");
		// The change BOM records the id of the production BOM created from it, as a string.
		assertEquals(String.valueOf(created.getPkValue()), get("pdm_ecobom", 62L).getString("bomid"));
		assertEquals("C", created.getString("status"));
		assertEquals(14L, created.getLong("materialid_id"));
		assertEquals("V001", created.getString("version.number"));
		assertEquals(4, created.getDynamicObjectCollection("entry").get(0).getInt("entryqty"));
		// autoupdateorder: the open order 81 on BOM 51 gets a stock change record for row 711
		DynamicObject[] changes = records("pdm_stockchange", "order", 81L);
		// Only one record is made for open order 81, tied to product row 711 and bill 71, with the
		// E row second in its entries.
		assertEquals(1, changes.length);
		assertEquals(711L, changes[0].getLong("pentryid"));
		assertEquals(71L, changes[0].getLong("eco_id"));
		assertEquals("E", changes[0].getDynamicObjectCollection("entry").get(1).getString("entrymode"));
	}

	@Test
	public void j5RouteAuditAppliesChangeRouteAndRecordsProcessChange() {
		ok("audit", 77L);
		assertEquals("C", get("pdm_ecoroute", 93L).getString("status"));
		DynamicObjectCollection ops = rows("pdm_route", 91L, "processentry");
		// The old process row is ended at the act time and the new operation 20 is valid from it,
		// giving two rows.
		assertEquals(2, ops.size());
		assertEquals(ACT, ops.get(0).getDate("invaliddate"));
		assertEquals("20", ops.get(1).getString("oprno"));
		assertEquals(ACT, ops.get(1).getDate("validdate"));
		assertEquals("C", rows("pdm_ecoroute", 93L, "processentry").get(0).getString("estimatestatus"));
		DynamicObject[] changes = records("pdm_manuftechchange", "order", 83L);
		assertEquals(1, changes.length);
		assertEquals(77L, changes[0].getLong("eco_id"));
		// Open order 83 gets one process change record with two rows.
		assertEquals(2, changes[0].getDynamicObjectCollection("entry").size());
	}

	@Test
	public void j6AuditWaitsForUnfinishedAsyncService() {
		// The bill is refused before anything changes, with exactly one message titled by the bill
		// number, and it stays in status B.
		OperationResult r = run("audit", 79L);
		List<IOperateInfo> infos = r.getAllErrorOrValidateInfo();
		assertEquals(1, infos.size());
		assertEquals("ECN-79", infos.get(0).getTitle());
		assertEquals("异步服务尚未完成，请稍后重试。", infos.get(0).getMessage());
		assertEquals("B", get("pdm_eco", 79L).getString("billstatus"));
	}

	/** No product rows: refused and not stored; a row without material: its own message. */
	@Test
	public void saveRefusesBillWithoutRowsOrMaterial() {
		int stored = MemoryStore.loadAll("pdm_eco").size();
		DynamicObject empty = newBill("ECN-N2");
		// With no product rows the message names the bill number; the bill gets no key and the
		// store count is unchanged.
		assertEquals("变更单号ECN-N2的产品分录为空，不允许进行保存。", run("save", new DynamicObject[] { empty }).getMessage());
		assertNull(empty.getPkValue());
		assertEquals(stored, MemoryStore.loadAll("pdm_eco").size());
		DynamicObject noMaterial = newBill("ECN-N3");
		DynamicObject row = noMaterial.getDynamicObjectCollection("pentry").addNew();
		row.set("entryversioncontrol", "D");
		row.set("bomtype", get("mpdm_bomtype", 31L));
		// A row with a BOM type but no material gets a message naming the row, and the bill is not
		// stored.
		assertEquals("第1条产品分录，数据校验出错，产品编码不存在。", run("save", new DynamicObject[] { noMaterial }).getMessage());
		assertNull(noMaterial.getPkValue());
	}

	@Test
	public void submitRefusesComponentRowWithoutActTime() {
		// Refused before its change BOM is numbered or its status moves, so both stay as loaded.
		assertEquals("第1条产品分录，第1条组件分录，实施时间为空。", run("submit", 73L).getMessage());
		assertEquals("A", get("pdm_eco", 73L).getString("billstatus"));
		assertEquals("A", get("pdm_ecobom", 63L).getString("status"));
		assertEquals("", get("pdm_ecobom", 63L).getString("number"));
	}

	@Test
	public void auditRefusesNewComponentAlreadyInvalid() {
		// A new component whose invalid date has passed stops the audit; production BOM 52 keeps
		// its single row.
		assertEquals("第1条产品分录，第1条组件分录，“失效日期”＜“当前日期”，不允许审核。", run("audit", 74L).getMessage());
		assertEquals("B", get("pdm_eco", 74L).getString("billstatus"));
		assertEquals("B", get("pdm_ecobom", 64L).getString("status"));
		assertEquals(1, rows("pdm_mftbom", 52L, "entry").size());
	}

	/** C ends row 521 and adds the changed row, B writes nothing, the E row names no production row. */
	@Test
	public void auditAppliesChangedRowAndReportsMissingRow() {
		// The missing production row 599 of the E row is reported inside the summary while bill 75
		// still counts as one success and no failure.
		assertEquals("变更已完成，成功1条，失败0条：ECN-75:第1行产品分录，第3行变更分录，要变更的分录599不存在。。",
				run("audit", 75L).getMessage());
		DynamicObjectCollection bomRows = rows("pdm_mftbom", 52L, "entry");
		assertEquals(2, bomRows.size());
		assertEquals(ACT, bomRows.get(0).getDate("entryinvaliddate"));
		assertEquals(3, bomRows.get(1).getInt("entryqty"));
		assertEquals(ACT, bomRows.get(1).getDate("entryvaliddate"));
		// The second row of change BOM 65 keeps estimate status A.
		assertEquals("A", rows("pdm_ecobom", 65L, "entry").get(1).getString("estimatestatus"));
		// change type ET02 has no autoupdateorder: open order 82 on BOM 52 gets no record
		assertEquals(0, records("pdm_stockchange", "order", 82L).length);
	}

	/** Without the BOM add permission every bill of the batch with a D row is refused, not only the first. */
	@Test
	public void auditWithoutBomAddPermissionRefusesEachBill() {
		// Removing grant 5 takes away the BOM add permission; the message appears once per refused
		// bill, joined by a newline.
		MemoryStore.delete("perm_grant", 5L);
		String refused = "您没有组织:“Plant 1”的bom新增权限。";
		assertEquals(refused + "\n" + refused, run("audit", 71L, 73L).getMessage());
		// Bill 73 stays in status A.
		assertEquals("A", get("pdm_eco", 73L).getString("billstatus"));
	}

	/** A route bill in the batch is no failure of the BOM audit. */
	@Test
	public void auditCountsOnlyFailedBomBillsAsFailed() {
		// Route bill 77 in the same batch adds no failure to the BOM audit's count.
		assertTrue(run("audit", 75L, 77L).getMessage().startsWith("变更已完成，成功1条，失败0条："));
	}

	@Test
	public void routeAuditRefusesRowWithoutChangeRoute() {
		// The message comes from the route audit validator and names product row 1; the bill stays
		// in status B.
		assertEquals("第1行产品分录，工程变更工艺路线为空，不允许变更。", run("audit", 78L).getMessage());
		assertEquals("B", get("pdm_eco", 78L).getString("billstatus"));
	}
}
