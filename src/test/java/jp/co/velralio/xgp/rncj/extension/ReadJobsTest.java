/*
 * Runs each single-value read controller against one PrinterAgent at the default address with the
 * shipped data. Most cases pass a role the device lacks first, so they also show the controller
 * moving on to the next role when one fails; values() lists the converted values in order, and
 * error() checks that a failure sits on the result and on its first property alike. Later cases
 * cover a device that never answers, values of a type a controller refuses, parameters with no
 * roles, and roles that all fail.
 */
package jp.co.velralio.xgp.rncj.extension;

import static jp.co.velralio.xgp.rncj.TestPrinters.role;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.PDU;

import jp.co.velralio.xgp.rncj.TestPrinters;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamControllerResult;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.RoleInfo;
import jp.co.velralio.xgp.rncj.common.RNCCommonErrorCode;
import jp.co.velralio.xgp.rncj.common.snmp.OidEntryValue;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.SegmentInfo;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.controller.AsciiStringParamController;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.controller.BigDecimalParamController;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.controller.BinaryParamController;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.controller.CharsetParamController;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.controller.IPSegmentParamController;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.controller.InetAddressParamController;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.controller.SerialNumberController;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.controller.StringObjectIDParamController;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.controller.StringPhyAddressParamController;
import jp.co.velralio.xgp.rncj.extension.gdm.snmp.controller.ColorantsParamController;
import jp.co.velralio.xgp.rncj.extension.im.snmp.controller.LongIntegerParamController;
import jp.co.velralio.xgp.rncj.extension.im.snmp.controller.VJModelNameParamController;
import jp.co.velralio.xgp.rncj.extension.mdm.snmp.controller.Inet6AddressParamController;
import jp.co.velralio.xgp.rncj.extension.mdm.snmp.controller.OidEntryParamController;
import jp.co.velralio.xgp.rncj.extension.sdip.snmp.SupportFunctions;
import jp.co.velralio.xgp.rncj.extension.sdip.snmp.controller.SDiPStringParamController;
import jp.co.velralio.xgp.rncj.extension.sdip.snmp.controller.SupportFuncParamController;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolErrorCode;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolOption;
import stub.PrinterAgent;

/**
 * The read jobs against the stand-in printer, each with a role the device lacks first.
 */
class ReadJobsTest {

    /** a scalar the device lacks */
    private static final RoleInfo MISSING = role("1.3.6.1.2.1.1.99", -1, false);

    /**
     * A column of physical addresses; role index 1 reads row 1 only, while index -1 with table
     * true reads the whole column.
     */
    private static final String IF_PHYS_ADDRESS = "1.3.6.1.2.1.2.2.1.6";

    /**
     * Shared by every case; a case needing other data closes it, starts one on edited data, and in
     * finally starts it again on the shipped data for the cases after it.
     */
    private static PrinterAgent agent;

    @BeforeAll
    static void start() throws Exception {
        agent = TestPrinters.start(TestPrinters.ADDRESS, TestPrinters.DATA);
    }

    @AfterAll
    static void stop() throws Exception {
        agent.close();
    }

    static ParamControllerResult read(ParamController controller, RoleInfo... roles) throws Exception {
        // Uses the default option: version 2c at the default address.
        return controller.processDefault(TestPrinters.option(), null, TestPrinters.param(roles), null);
    }

    static List<Object> values(ParamControllerResult result) {
        // The error is the failure message, so a failed read shows its code.
        assertNull(result.getError(), String.valueOf(result.getError()));
        List<Object> ret = new ArrayList<Object>();
        for (int i = 0; i < result.size(); i++) {
            ret.add(result.get(i).getValue());
        }
        return ret;
    }

    static int error(ParamControllerResult result) {
        // SnmpWrapperException keeps Object.equals, so this holds only when both are the same
        // object.
        assertEquals(result.getError(), result.get(0).getError());
        return result.getError().getErrorCode();
    }

    @Test
    void asciiStringReadsAnIndexedInstanceAColumnAndAScalar() throws Exception {
        AsciiStringParamController controller = new AsciiStringParamController();
        // Index 0 on the missing scalar fails, so only the second role, sysDescr at index 0, gives
        // a value.
        assertEquals(Arrays.asList("Stand-in color printer"),
            values(read(controller, role("1.3.6.1.2.1.1.99", 0, false), role("1.3.6.1.2.1.1.1", 0, false))));
        // A table role gives one value per row, here two interfaces.
        assertEquals(Arrays.asList("eth0", "vlan10"), values(read(controller, MISSING, role("1.3.6.1.2.1.2.2.1.2", -1, true))));
        // A scalar role with index -1 and table false reads its one instance.
        assertEquals(Arrays.asList("printer-2f"), values(read(controller, MISSING, role("1.3.6.1.2.1.1.5", -1, false))));
    }

    @Test
    void binaryKeepsTheRawValue() throws Exception {
        // No conversion: the six bytes come back as read.
        assertArrayEquals(new byte[] {2, 0, 0, (byte) 0xa1, (byte) 0xb2, (byte) 0xc3},
            (byte[]) values(read(new BinaryParamController(), MISSING, role(IF_PHYS_ADDRESS, 1, false))).get(0));
    }

    @Test
    void bigDecimalConvertsIntegersAndKeepsCounter64() throws Exception {
        // Integer statuses become BigDecimal, while a Counter64 value comes back as BigInteger.
        assertEquals(Arrays.asList(new BigDecimal(2), new BigDecimal(2)),
            values(read(new BigDecimalParamController(), MISSING, role("1.3.6.1.2.1.25.3.2.1.5", -1, true))));
        assertEquals(Arrays.asList(new BigInteger("9876543210")),
            values(read(new BigDecimalParamController(), role("1.3.6.1.2.1.31.1.1.1.6", -1, true))));
    }

    @Test
    void charsetIsThatOfTheCurrentLocalization() throws Exception {
        // Takes no roles yet still reads from the device, as the silent-device case shows.
        assertEquals(Arrays.asList(106), values(read(new CharsetParamController())));
    }

    @Test
    void inetAddressReadsIpAddresses() throws Exception {
        // One address per row of the column, in row order.
        assertEquals(Arrays.asList(InetAddress.getByName("10.77.0.11"), InetAddress.getByName("127.0.0.1")),
            values(read(new InetAddressParamController(), MISSING, role("1.3.6.1.2.1.4.20.1.1", -1, true))));
    }

    @Test
    void ipSegmentsAreAddressAndMask() throws Exception {
        List<Object> own = values(read(new IPSegmentParamController(), role("1.3.6.1.2.1.4.20.1.3", -1, true)));
        List<Object> routing = values(read(new IPSegmentParamController(), role("1.3.6.1.2.1.4.21.1.11", -1, true)));
        // The leading "/" is how InetAddress.toString prints an address with no host name; the
        // routing table also yields the default route, address and mask both 0.0.0.0.
        assertEquals(Arrays.asList("/10.77.0.0 /255.255.255.0", "/127.0.0.0 /255.0.0.0"), segments(own));
        assertEquals(Arrays.asList("/0.0.0.0 /0.0.0.0", "/10.77.0.0 /255.255.255.0"), segments(routing));
    }

    private static List<String> segments(List<Object> values) {
        List<String> ret = new ArrayList<String>();
        for (Object value : values) {
            ret.add(((SegmentInfo) value).getNetworkAddress() + " " + ((SegmentInfo) value).getSubnetMask());
        }
        return ret;
    }

    @Test
    void serialNumberOfThePrinter() throws Exception {
        // Column 99 is absent, so the serial number comes from column 17, as raw bytes.
        assertArrayEquals("SN0001234".getBytes(), (byte[]) values(read(new SerialNumberController(),
            role("1.3.6.1.2.1.43.5.1.1.99", -1, true), role("1.3.6.1.2.1.43.5.1.1.17", -1, true))).get(0));
    }

    @Test
    void stringObjectIdIsDotted() throws Exception {
        // The object identifier value is returned as dotted sub-identifiers.
        assertEquals(Arrays.asList("1.3.6.1.4.1.367.1.1"),
            values(read(new StringObjectIDParamController(), MISSING, role("1.3.6.1.2.1.1.2", -1, false))));
    }

    @Test
    void stringPhyAddressIsHyphenatedHexEvenForRepeatedAddresses() throws Exception {
        // Both interfaces report the same address and both are kept, in hyphenated upper-case hex.
        assertEquals(Arrays.asList("02-00-00-A1-B2-C3", "02-00-00-A1-B2-C3"),
            values(read(new StringPhyAddressParamController(), MISSING, role(IF_PHYS_ADDRESS, -1, true))));
    }

    @Test
    void colorantsReadTheSpotColorantsWhereAProcessColorantIsZero() throws Exception {
        RoleInfo processColorants = role("1.3.6.1.2.1.43.10.2.1.6.1", -1, true);
        // With the shipped data the controller returns 0 and 1.
        assertEquals(Arrays.asList(0, 1), values(read(new ColorantsParamController(), processColorants)));
        agent.close();
        // Setting row 2 of the column to 1 changes the first value from 0 to 4, while the second
        // stays 1.
        agent = TestPrinters.start(TestPrinters.ADDRESS,
            TestPrinters.dataWith("1.3.6.1.2.1.43.10.2.1.6.1.2", "1.3.6.1.2.1.43.10.2.1.6.1.2 ro INTEGER 1"));
        try {
            assertEquals(Arrays.asList(4, 1), values(read(new ColorantsParamController(), processColorants)));
        } finally {
            agent.close();
            // Restarted on the shipped data so the cases after this one read it.
            agent = TestPrinters.start(TestPrinters.ADDRESS, TestPrinters.DATA);
        }
    }

    @Test
    void longIntegerGivesLongsUpToTheLimitOfLong() throws Exception {
        assertEquals(Arrays.asList(123456L, 2345L),
            values(read(new LongIntegerParamController(), MISSING, role("1.3.6.1.2.1.43.10.2.1.4.1", -1, true))));
        // A scalar read at index 0; its integer also comes back as a Long.
        assertEquals(Arrays.asList(72L), values(read(new LongIntegerParamController(), role("1.3.6.1.2.1.1.7", 0, false))));
        agent.close();
        agent = TestPrinters.start(TestPrinters.ADDRESS,
            TestPrinters.dataWith("1.3.6.1.2.1.31.1.1.1.6.1", "1.3.6.1.2.1.31.1.1.1.6.1 ro COUNTER64 9223372036854775807"));
        try {
            assertEquals(Arrays.asList(Long.MAX_VALUE),
                values(read(new LongIntegerParamController(), role("1.3.6.1.2.1.31.1.1.1.6", -1, true))));
        } finally {
            agent.close();
            agent = TestPrinters.start(TestPrinters.ADDRESS, TestPrinters.DATA);
        }
    }

    @Test
    void modelNameIsText() throws Exception {
        assertEquals(Arrays.asList("Model 4503"),
            values(read(new VJModelNameParamController(), MISSING, role("1.3.6.1.2.1.43.5.1.1.16", -1, true))));
    }

    @Test
    void inet6AddressFromSixteenBytes() throws Exception {
        // The value at index 0 holds sixteen bytes and comes back as an IPv6 address.
        assertEquals(Arrays.asList(InetAddress.getByName("fe80::ff:fea1:b2c3")),
            values(read(new Inet6AddressParamController(), MISSING, role("1.3.6.1.3.77.8", 0, false))));
    }

    @Test
    void oidEntryWrapsEachValueWithItsIndex() throws Exception {
        List<Object> values = values(read(new OidEntryParamController(), MISSING, role("1.3.6.1.2.1.43.7.1.1.4", -1, true)));
        // The index is the part of the instance OID after the column, here two sub-identifiers,
        // "1.2".
        assertEquals("1.2", ((OidEntryValue) values.get(1)).getIndex());
        assertEquals(106, ((OidEntryValue) values.get(1)).getValue());
    }

    @Test
    void macAddressIsColonSeparatedHex() throws Exception {
        // A separate entry point on its own controller; the same column comes out colon-separated,
        // where StringPhyAddressParamController uses hyphens.
        ParamControllerResult result = new SDiPStringParamController().processMacAddress(TestPrinters.option(), null,
            TestPrinters.param(MISSING, role(IF_PHYS_ADDRESS, -1, true)), null);
        assertEquals("02:00:00:A1:B2:C3", values(result).get(0));
    }

    @Test
    void supportFunctionsFromTheBits() throws Exception {
        SupportFunctions functions = (SupportFunctions) values(read(new SupportFuncParamController(),
            MISSING, role("1.3.6.1.3.77.1", -1, false))).get(0);
        // Each flag is one bit of the value at 1.3.6.1.3.77.1; with this data only the scanner bit
        // is clear.
        assertTrue(functions.isPrinterSupported());
        assertFalse(functions.isScannerSupported());
        assertTrue(functions.isFaxSupported());
        assertTrue(functions.isCopierSupported());
    }

    @Test
    void aSilentDeviceGivesNoResponse() throws Exception {
        SnmpProtocolOption silent = TestPrinters.option("10.77.0.13", SnmpProtocolOption.VERSION_2C);
        assertEquals(SnmpProtocolErrorCode.NO_RESPONSE, error(new AsciiStringParamController().processDefault(
            silent, null, TestPrinters.param(role("1.3.6.1.2.1.1.1", 0, false)), null)));
        assertEquals(SnmpProtocolErrorCode.NO_RESPONSE,
            error(new CharsetParamController().processDefault(silent, null, TestPrinters.param(), null)));
    }

    @Test
    void aTypeTheControllerCannotTakeIsRefused() throws Exception {
        // Index -1 and table false read the sysDescr scalar, a text value.
        RoleInfo sysDescr = role("1.3.6.1.2.1.1.1", -1, false);
        // Each of these controllers refuses a syntax it cannot convert with WRONG_TYPE rather than
        // a value.
        assertEquals(SnmpProtocolErrorCode.WRONG_TYPE, error(read(new BigDecimalParamController(), sysDescr)));
        assertEquals(SnmpProtocolErrorCode.WRONG_TYPE, error(read(new InetAddressParamController(), sysDescr)));
        assertEquals(SnmpProtocolErrorCode.WRONG_TYPE, error(read(new StringObjectIDParamController(), sysDescr)));
        assertEquals(SnmpProtocolErrorCode.WRONG_TYPE,
            error(read(new StringPhyAddressParamController(), role("1.3.6.1.2.1.2.2.1.3", -1, true))));
        assertEquals(SnmpProtocolErrorCode.WRONG_TYPE,
            error(read(new LongIntegerParamController(), role("1.3.6.1.2.1.31.1.1.1.10", -1, true))));
        assertEquals(SnmpProtocolErrorCode.WRONG_TYPE,
            error(read(new Inet6AddressParamController(), role("1.3.6.1.2.1.1.7", 0, false))));
        // A value of a syntax the controller takes but cannot convert gives WRONG_VALUE instead.
        assertEquals(SnmpProtocolErrorCode.WRONG_VALUE,
            error(read(new Inet6AddressParamController(), role("1.3.6.1.3.77.10", 0, false))));
    }

    @Test
    void aParameterWithoutRolesGivesUnexpected() throws Exception {
        for (ParamController controller : new ParamController[] {new AsciiStringParamController(),
            new BigDecimalParamController(), new InetAddressParamController(), new StringObjectIDParamController(),
            new StringPhyAddressParamController(), new VJModelNameParamController(), new Inet6AddressParamController(),
            new OidEntryParamController()}) {
            // The class name in the failure message tells which controller broke the rule.
            assertEquals(RNCCommonErrorCode.UNEXPECTED, error(read(controller)), controller.getClass().getName());
        }
        // processMacAddress follows the same rule when given no roles.
        assertEquals(RNCCommonErrorCode.UNEXPECTED, error(new SDiPStringParamController().processMacAddress(
            TestPrinters.option(), null, TestPrinters.param(), null)));
    }

    @Test
    void whenEveryRoleFailsTheLastErrorIsKept() throws Exception {
        // Both roles fail, row 7 of sysDescr and then the missing scalar, and the code kept is
        // that of the last one, noSuchName.
        assertEquals(PDU.noSuchName, error(read(new AsciiStringParamController(), role("1.3.6.1.2.1.1.1", 7, false), MISSING)));
        assertEquals(PDU.noSuchName, error(read(new SupportFuncParamController(), MISSING, role("1.3.6.1.3.77.99", -1, true))));
        // The missing scalar alone also gives noSuchName for the entry controller.
        assertEquals(PDU.noSuchName, error(read(new OidEntryParamController(), MISSING)));
    }
}
