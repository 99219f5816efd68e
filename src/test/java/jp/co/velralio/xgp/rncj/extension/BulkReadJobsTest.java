/*
 * Runs the counter and status bulk controllers against a PrinterAgent at the default address, each
 * case on its own data file. Every controller returns one property with identifier "0" whose value
 * is a map, and the cases edit the data with dataWith to show which source an entry comes from,
 * which rows are left out, and where the variable-binding limit cuts a read short.
 */
package jp.co.velralio.xgp.rncj.extension;

import static jp.co.velralio.xgp.rncj.TestPrinters.role;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.snmp4j.PDU;

import jp.co.velralio.xgp.rncj.TestPrinters;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamControllerResult;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.RoleInfo;
import jp.co.velralio.xgp.rncj.common.RNCCommonErrorCode;
import jp.co.velralio.xgp.rncj.extension.im.snmp.controller.AllCountersParamController;
import jp.co.velralio.xgp.rncj.extension.im.snmp.controller.AllStatusesParamController;
import jp.co.velralio.xgp.rncj.extension.im.snmp.controller.BulkRequestOnlyParamController;
import jp.co.velralio.xgp.rncj.network.snmp.UtilizedSnmpFactory;
import stub.PrinterAgent;

/**
 * The bulk read jobs against the stand-in printer, each on the data it is given.
 */
class BulkReadJobsTest {

    /**
     * Prefixes of two columns of the same counter table: appending a row index gives the instance
     * OID whose data line a case replaces, e.g. TYPE + "12" for the type of row 12.
     */
    private static final String TYPE = "1.3.6.1.4.1.367.3.2.1.2.19.5.1.2.";

    private static final String VALUE = "1.3.6.1.4.1.367.3.2.1.2.19.5.1.9.";

    /** The single property's map, read from a printer with the given data. */
    private static Map<?, ?> map(Path data, ParamController controller, RoleInfo... roles) throws Exception {
        // Each call starts and closes its own agent, the close in finally, so the next call can
        // bind the same address even after a failed assertion.
        PrinterAgent agent = TestPrinters.start(TestPrinters.ADDRESS, data);
        try {
            ParamControllerResult result =
                controller.processDefault(TestPrinters.option(), null, TestPrinters.param(roles), null);
            assertNull(result.getError());
            assertEquals(1, result.size());
            assertEquals("0", result.get(0).getIdentifier());
            // Copied into a TreeMap so a failing assertion prints the entries in key order.
            return new TreeMap<Object, Object>((Map<?, ?>) result.get(0).getValue());
        } finally {
            agent.close();
        }
    }

    @Test
    void allCountersFromTheFixedOidsAndTheCounterTable() throws Exception {
        // The limit is read before and checked after, so a controller that changes the max
        // variable bindings for its read must put it back.
        int limit = UtilizedSnmpFactory.getUtilizedSnmp().getMaxVariableBindings();
        Map<?, ?> counters = map(TestPrinters.DATA, new AllCountersParamController());
        assertEquals(limit, UtilizedSnmpFactory.getUtilizedSnmp().getMaxVariableBindings());
        // from the fixed OIDs
        assertEquals(123456L, counters.get("TotalCount"));
        assertEquals(2490, counters.get("EngTotalCount"));
        assertEquals(1500, counters.get("PrinterCountertotal"));
        assertEquals(40, counters.get("FaxCountertotal"));
        // from the table
        assertEquals(2490, counters.get("CTotalCount"));
        assertEquals(2040, counters.get("BlackTotal"));
        assertEquals(1200, counters.get("PrinterCounterblack"));
        assertEquals(840, counters.get("CopyCountertotal"));
        assertEquals(700, counters.get("CopyCounterblack"));
        // No entry has the value 5, which the next case shows row 12 holds once its type is
        // changed to 400.
        assertFalse(counters.containsValue(5), "the unknown counter type 999 is left out");
    }

    @Test
    void aTableCounterIsPreferredAndColumnsOfDifferentLengthAreLeftOut() throws Exception {
        // Giving row 12 type 400 puts a printer total in the table, and it wins over the fixed
        // OID: 5 instead of the 1500 seen above.
        Map<?, ?> withPrinterCounter2 = map(TestPrinters.dataWith(TYPE + "12", TYPE + "12 ro INTEGER 400"),
            new AllCountersParamController());
        assertEquals(5, withPrinterCounter2.get("PrinterCountertotal"));
        // Dropping row 12 of the value column makes it one row shorter than the type column; then
        // no table counter is kept, while the fixed-OID PrinterCountertotal still reads 1500.
        Map<?, ?> shortValues = map(TestPrinters.dataWith(VALUE + "12", ""), new AllCountersParamController());
        assertNull(shortValues.get("BlackTotal"));
        assertNull(shortValues.get("CTotalCount"));
        assertEquals(1500, shortValues.get("PrinterCountertotal"));
    }

    @Test
    void withoutThePanelCountersTheCopyCountersFallBack() throws Exception {
        // Rows 9, 10 and 11 set to the unknown type 999 take their counters out of the table;
        // CopyCountertotal then comes from elsewhere as 950, CopyCountertotal2 matches it, and no
        // twin counter is reported.
        Map<?, ?> counters = map(TestPrinters.dataWith(TYPE + "9", TYPE + "9 ro INTEGER 999", TYPE + "10",
            TYPE + "10 ro INTEGER 999", TYPE + "11", TYPE + "11 ro INTEGER 999"), new AllCountersParamController());
        assertEquals(950, counters.get("CopyCountertotal"));
        assertEquals(950, counters.get("CopyCountertotal2"));
        assertEquals(800, counters.get("CopyCounterblack"));
        assertNull(counters.get("CopyCountertwin"));
    }

    @Test
    void allStatusesMapsEachStatusByItsOidWithinTheBindingsLimit() throws Exception {
        String deviceStatus = "1.3.6.1.2.1.25.3.2.1.5.";
        // Row 2's line is replaced by six lines, rows 2 to 7 of the device status column, all
        // holding 2 except row 3, which holds 5.
        Map<?, ?> statuses = map(TestPrinters.dataWith(deviceStatus + "2", deviceStatus + "2 ro INTEGER 2\n"
            + deviceStatus + "3 ro INTEGER 5\n" + deviceStatus + "4 ro INTEGER 2\n" + deviceStatus + "5 ro INTEGER 2\n"
            + deviceStatus + "6 ro INTEGER 2\n" + deviceStatus + "7 ro INTEGER 2"), new AllStatusesParamController());
        assertEquals(4, statuses.get("1.3.6.1.2.1.43.18.1.1.3.1.1"));
        assertEquals(3, statuses.get("1.3.6.1.2.1.25.3.5.1.1.1"));
        assertEquals(4, statuses.get("1.3.6.1.4.1.367.3.2.1.2.17.2.1.2.1"));
        // 40 bindings for 8 OIDs: five rows of the device status column
        assertEquals(5, statuses.get(deviceStatus + "3"));
        assertEquals(2, statuses.get(deviceStatus + "5"));
        // Row 6 is in the data but lies past the cut, so it is absent; 14 is the count of entries
        // read within the limit.
        assertFalse(statuses.containsKey(deviceStatus + "6"));
        assertEquals(14, statuses.size());
    }

    @Test
    void bulkRequestOnlyMapsTheFirstRoleThatSucceeds() throws Exception {
        // The scalar role comes first and fails; the controller goes on to the table role, and the
        // map holds that column's two rows keyed by instance OID.
        RoleInfo missing = role("1.3.6.1.2.1.1.99", -1, false);
        Map<?, ?> statuses = map(TestPrinters.DATA, new BulkRequestOnlyParamController(), missing,
            role("1.3.6.1.2.1.25.3.2.1.5", -1, true));
        assertEquals(2, statuses.size());
        assertEquals(2, statuses.get("1.3.6.1.2.1.25.3.2.1.5.2"));
        PrinterAgent agent = TestPrinters.start(TestPrinters.ADDRESS, TestPrinters.DATA);
        try {
            // With only the failing role, the noSuchName code lands on the result and on its
            // single property; with no roles at all the error is UNEXPECTED.
            ParamControllerResult failed = new BulkRequestOnlyParamController().processDefault(TestPrinters.option(),
                null, TestPrinters.param(missing), null);
            assertEquals(PDU.noSuchName, failed.getError().getErrorCode());
            assertEquals(PDU.noSuchName, failed.get(0).getError().getErrorCode());
            assertEquals(RNCCommonErrorCode.UNEXPECTED, new BulkRequestOnlyParamController().processDefault(
                TestPrinters.option(), null, TestPrinters.param(), null).getError().getErrorCode());
        } finally {
            agent.close();
        }
    }
}
