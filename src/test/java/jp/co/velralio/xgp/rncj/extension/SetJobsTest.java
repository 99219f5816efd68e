/*
 * Runs each operation parameter controller's set or reset against a PrinterAgent and checks the
 * outcome, usually by reading the written instance back with a classic GET. The checks cover where
 * the value lands and in what Java type it returns. A new agent is started before every test and
 * closed after it, so each test talks to its own agent at TestPrinters.ADDRESS. The helpers share
 * one pattern: set requires a null error, readBack returns the first instance value, and setError
 * returns the error code of a refused set. Refusal checks use an option aimed at an address that
 * never answers, so getting WRONG_TYPE back shows the controller refused the value before sending
 * anything.
 */
package jp.co.velralio.xgp.rncj.extension;

import static jp.co.velralio.xgp.rncj.TestPrinters.role;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetAddress;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.snmp4j.PDU;

import jp.co.velralio.xgp.rncj.TestPrinters;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamControllerResult;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.RoleInfo;
import jp.co.velralio.xgp.rncj.extension.gdm.snmp.OperationTableOption;
import jp.co.velralio.xgp.rncj.extension.gdm.snmp.controller.OperationBinaryParamController;
import jp.co.velralio.xgp.rncj.extension.gdm.snmp.controller.OperationInetAddressParamController;
import jp.co.velralio.xgp.rncj.extension.gdm.snmp.controller.OperationIntegerParamController;
import jp.co.velralio.xgp.rncj.extension.im.snmp.controller.OperationIfindexBinaryParamController;
import jp.co.velralio.xgp.rncj.extension.im.snmp.controller.OperationUnsigned32ParamController;
import jp.co.velralio.xgp.rncj.extension.mdm.snmp.controller.OperationInet6AddressParamController;
import jp.co.velralio.xgp.rncj.extension.sdip.snmp.controller.SDiPOperationParamController;
import jp.co.velralio.xgp.rncj.network.snmp.UtilizedSnmpFactory;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolErrorCode;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolOption;
import stub.PrinterAgent;

/**
 * The set and reset jobs against the stand-in printer, each read back.
 */
class SetJobsTest {

    /**
     * A full instance OID: it is passed unchanged as the role for processReset and read back
     * unchanged. Set roles, by contrast, name a column or scalar, and the controller adds the .0
     * or row suffix.
     */
    private static final String RESET = "1.3.6.1.2.1.43.5.1.1.3.1";

    /**
     * Assigned in start and closed in stop, so every test method runs against a freshly started
     * agent.
     */
    private PrinterAgent agent;

    @BeforeEach
    void start() throws Exception {
        agent = TestPrinters.start(TestPrinters.ADDRESS, TestPrinters.DATA);
    }

    @AfterEach
    void stop() throws Exception {
        agent.close();
    }

    /**
     * The second argument to processSet is always null here, and a set counts as done only when
     * the result carries no error.
     */
    private static void set(ParamController controller, RoleInfo role, Object value) throws Exception {
        assertNull(controller.processSet(TestPrinters.option(), null, TestPrinters.param(role), value).getError());
    }

    /**
     * Takes the value of the first instance of the first MIB object, which is the requested
     * instance itself.
     */
    private static Object readBack(String instance) throws Exception {
        return UtilizedSnmpFactory.getUtilizedSnmp().getClassically(TestPrinters.option(), instance, true)
            .getMIBObject(0).getMIBInstance(0).getValue();
    }

    /**
     * The result must carry an error, since its code is read without a null check.
     */
    private static int setError(ParamController controller, SnmpProtocolOption option, RoleInfo role, Object value)
        throws Exception {
        ParamControllerResult result = controller.processSet(option, null, TestPrinters.param(role), value);
        // A single-parameter set must report the same error at the result level and on its only
        // entry.
        assertEquals(result.getError(), result.get(0).getError());
        return result.getError().getErrorCode();
    }

    @Test
    void binaryBytesGoToTheIndexTheFirstRowOrTheScalar() throws Exception {
        // The flag true marks a table role, whose instances take a row index; false roles are
        // scalars ending in .0.
        RoleInfo ifAlias = role("1.3.6.1.2.1.31.1.1.1.18", -1, true);
        set(new OperationBinaryParamController(), ifAlias, new OperationTableOption(2, "uplink".getBytes()));
        set(new OperationBinaryParamController(), ifAlias, "lan".getBytes());
        set(new OperationBinaryParamController(), role("1.3.6.1.2.1.1.6", -1, false), new OperationTableOption(1, "3F".getBytes()));
        // OperationTableOption(2, ...) writes row 2, a bare byte array on a table defaults to row
        // 1, and index 1 on a scalar is accepted and lands at .0.
        assertArrayEquals("uplink".getBytes(), (byte[]) readBack("1.3.6.1.2.1.31.1.1.1.18.2"));
        assertArrayEquals("lan".getBytes(), (byte[]) readBack("1.3.6.1.2.1.31.1.1.1.18.1"));
        assertArrayEquals("3F".getBytes(), (byte[]) readBack("1.3.6.1.2.1.1.6.0"));
    }

    @Test
    void inetAddressAsIpAddress() throws Exception {
        // A plain IPv4 InetAddress is written as an IpAddress and read back as an equal
        // InetAddress, both as a scalar at .0 and in table row 2.
        InetAddress gateway = InetAddress.getByName("10.77.0.254");
        set(new OperationInetAddressParamController(), role("1.3.6.1.3.77.2", -1, false), gateway);
        set(new OperationInetAddressParamController(), role("1.3.6.1.3.77.3", -1, true), new OperationTableOption(2, gateway));
        assertEquals(gateway, readBack("1.3.6.1.3.77.2.0"));
        assertEquals(gateway, readBack("1.3.6.1.3.77.3.2"));
    }

    @Test
    void integerSetAndReset() throws Exception {
        set(new OperationIntegerParamController(), role("1.3.6.1.2.1.11.30", -1, false), 1);
        set(new OperationIntegerParamController(), role("1.3.6.1.2.1.43.5.1.1.2", -1, true), new OperationTableOption(1, 1));
        // A reset takes a null value and must also finish with no error.
        assertNull(new OperationIntegerParamController().processReset(TestPrinters.option(), null,
            TestPrinters.param(role(RESET, -1, false)), null).getError());
        assertEquals(1, readBack("1.3.6.1.2.1.11.30.0"));
        assertEquals(1, readBack("1.3.6.1.2.1.43.5.1.1.2.1"));
        // After processReset, the RESET instance reads 5, which is the same value the SDiP reset
        // test expects.
        assertEquals(5, readBack(RESET));
    }

    @Test
    void ifindexBinaryUnderTheIfIndex() throws Exception {
        // Unlike the plain binary controller, this one accepts an index on a scalar as well as on
        // a table.
        RoleInfo table = role("1.3.6.1.3.77.4", -1, true);
        RoleInfo scalar = role("1.3.6.1.3.77.5", -1, false);
        set(new OperationIfindexBinaryParamController(), table, new OperationTableOption(2, new byte[] {5}));
        set(new OperationIfindexBinaryParamController(), table, new byte[] {6});
        set(new OperationIfindexBinaryParamController(), scalar, new byte[] {7});
        set(new OperationIfindexBinaryParamController(), scalar, new OperationTableOption(2, new byte[] {8}));
        // The index sits right after the column OID, followed by .1 for a table or .0 for a
        // scalar: index 2 on the table gives 4.2.1, and the bare value gives 4.1.1.
        assertArrayEquals(new byte[] {5}, (byte[]) readBack("1.3.6.1.3.77.4.2.1"));
        assertArrayEquals(new byte[] {6}, (byte[]) readBack("1.3.6.1.3.77.4.1.1"));
        // Without an option, a scalar also defaults to index 1, giving 5.1.0; index 2 gives 5.2.0.
        assertArrayEquals(new byte[] {7}, (byte[]) readBack("1.3.6.1.3.77.5.1.0"));
        assertArrayEquals(new byte[] {8}, (byte[]) readBack("1.3.6.1.3.77.5.2.0"));
    }

    @Test
    void unsigned32FromALong() throws Exception {
        set(new OperationUnsigned32ParamController(), role("1.3.6.1.3.77.6", -1, false), 30L);
        set(new OperationUnsigned32ParamController(), role("1.3.6.1.3.77.7", -1, true), new OperationTableOption(2, 15L));
        // A Long is written and read back as a Long (30L, 15L); an Integer on the same scalar is
        // refused in the refusal test below.
        assertEquals(30L, readBack("1.3.6.1.3.77.6.0"));
        assertEquals(15L, readBack("1.3.6.1.3.77.7.2"));
    }

    @Test
    void inet6AddressAsSixteenBytes() throws Exception {
        InetAddress address = InetAddress.getByName("2001:db8::99");
        set(new OperationInet6AddressParamController(), role("1.3.6.1.3.77.8", -1, false), address);
        set(new OperationInet6AddressParamController(), role("1.3.6.1.3.77.9", -1, true), new OperationTableOption(1, address));
        // The address is read back as a raw byte array equal to its getAddress(). An IPv4 address
        // or a null value is refused.
        assertArrayEquals(address.getAddress(), (byte[]) readBack("1.3.6.1.3.77.8.0"));
        assertArrayEquals(address.getAddress(), (byte[]) readBack("1.3.6.1.3.77.9.1"));
    }

    @Test
    void sdipReset() throws Exception {
        // The SDiP controller resets the same RESET instance as the integer controller and leaves
        // the same value, 5.
        assertNull(new SDiPOperationParamController().processReset(TestPrinters.option(), null,
            TestPrinters.param(role(RESET, -1, false)), null).getError());
        assertEquals(5, readBack(RESET));
    }

    @Test
    void aWrongValueOrScalarIndexIsRefusedWithoutARequest() throws Exception {
        // a request to this address would give NO_RESPONSE
        SnmpProtocolOption silent = TestPrinters.option("10.77.0.13", SnmpProtocolOption.VERSION_2C);
        RoleInfo scalar = role("1.3.6.1.3.77.6", -1, false);
        RoleInfo table = role("1.3.6.1.3.77.7", -1, true);
        // Each row holds a controller, a role and a value of the wrong kind: an Integer where
        // bytes are expected, a String inside an option, a Long for an integer, an index other
        // than 1 on a scalar, an IPv4 address or null for IPv6.
        Object[][] refused = {
            {new OperationBinaryParamController(), table, 5},
            {new OperationBinaryParamController(), scalar, new OperationTableOption(2, new byte[1])},
            {new OperationInetAddressParamController(), scalar, new OperationTableOption(1, "10.77.0.1")},
            {new OperationIntegerParamController(), table, 5L},
            {new OperationIntegerParamController(), scalar, new OperationTableOption(-1, 5)},
            {new OperationIfindexBinaryParamController(), table, new OperationTableOption(1, "x")},
            {new OperationUnsigned32ParamController(), scalar, 5},
            {new OperationUnsigned32ParamController(), scalar, new OperationTableOption(2, 5L)},
            {new OperationInet6AddressParamController(), scalar, InetAddress.getByName("10.77.0.1")},
            {new OperationInet6AddressParamController(), table, null},
        };
        for (Object[] row : refused) {
            // The message joins the controller and the value, so a failure names its row.
            assertEquals(SnmpProtocolErrorCode.WRONG_TYPE,
                setError((ParamController) row[0], silent, (RoleInfo) row[1], row[2]), row[0] + " " + row[2]);
        }
    }

    @Test
    void aReadOnlyInstanceIsRefusedByTheDevice() throws Exception {
        // These refusals come back from the agent, so the default option with the reachable
        // address is used.
        RoleInfo sysDescr = role("1.3.6.1.2.1.1.1", -1, false);
        // The same read-only instance is reported as notWritable under the default option but as
        // readOnly under SNMPv1.
        assertEquals(PDU.notWritable, setError(new OperationBinaryParamController(), TestPrinters.option(), sysDescr, new byte[1]));
        assertEquals(PDU.readOnly, setError(new OperationBinaryParamController(),
            TestPrinters.option(TestPrinters.ADDRESS, SnmpProtocolOption.VERSION_1), sysDescr, new byte[1]));
        // The binary test wrote bytes to this scalar successfully, so an Integer here is refused
        // by the agent with PDU.wrongType.
        assertEquals(PDU.wrongType, setError(new OperationIntegerParamController(), TestPrinters.option(),
            role("1.3.6.1.2.1.1.6", -1, false), 1));
    }
}
