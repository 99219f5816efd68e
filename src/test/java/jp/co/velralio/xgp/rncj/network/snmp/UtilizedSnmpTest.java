/*
 * Tests UtilizedSnmp in two parts. One part converts single SNMP4J variables to MIBInstance
 * without any network. The other sends GET, walk, GETBULK and asynchronous GETNEXT requests to one
 * PrinterAgent, which is started once for the class and closed after it. All tests share the
 * single UtilizedSnmp from the factory. Any test that changes its settings therefore restores them
 * in a finally block so later tests see the original limit.
 */
package jp.co.velralio.xgp.rncj.network.snmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.PDU;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Opaque;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

import jp.co.velralio.xgp.rncj.TestPrinters;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolErrorCode;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolOption;
import jp.co.velralio.xgp.rncj.protocol.snmp.constants.SnmpType;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBInstance;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBObject;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponse;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponseEvent;
import stub.PrinterAgent;

class UtilizedSnmpTest {

    /**
     * A column with 12 instances on the agent; the walk and GETBULK tests use it to reach the end
     * of the MIB.
     */
    private static final String COUNTER_VALUE = "1.3.6.1.4.1.367.3.2.1.2.19.5.1.9";

    private static PrinterAgent agent;

    private static UtilizedSnmp snmp;

    @BeforeAll
    static void start() throws Exception {
        agent = TestPrinters.start(TestPrinters.ADDRESS, TestPrinters.DATA);
        snmp = UtilizedSnmpFactory.getUtilizedSnmp();
    }

    @AfterAll
    static void stop() throws Exception {
        agent.close();
    }

    private static MIBInstance instance(Variable variable) {
        // Every converted instance carries the fixed OID 1.3.6.1.4.1.1.7, so the identifier tests
        // at the end can check the last arc.
        return UtilizedSnmp.toInstance(new VariableBinding(new OID("1.3.6.1.4.1.1.7"), variable));
    }

    @Test
    void eachSnmp4jValueHasItsTypeAndClass() throws Exception {
        // Each row gives the SNMP4J value, the SnmpType expected and the Java value expected.
        // Gauge32 maps to UNSIGNED32. Unsigned 32-bit types come back as Long, so Counter32's
        // maximum 4294967295 fits.
        Object[][] expected = {
            {new Integer32(-5), SnmpType.INTEGER32, Integer.valueOf(-5)},
            {new Counter32(4294967295L), SnmpType.COUNTER32, Long.valueOf(4294967295L)},
            {new Gauge32(7), SnmpType.UNSIGNED32, Long.valueOf(7)},
            {new TimeTicks(100), SnmpType.TIMETICKS, Long.valueOf(100)},
            {new Counter64(-1L), SnmpType.COUNTER64, new BigInteger("18446744073709551615")},
            {new IpAddress("10.77.0.11"), SnmpType.IPADDRESS, InetAddress.getByName("10.77.0.11")},
        };
        for (Object[] row : expected) {
            MIBInstance instance = instance((Variable) row[0]);
            assertEquals(row[1], instance.getValueType());
            assertEquals(row[2], instance.getValue());
        }
        assertArrayEquals(new byte[] {1, 2}, (byte[]) instance(new OctetString(new byte[] {1, 2})).getValue());
        assertEquals(SnmpType.OPAQUE, instance(new Opaque(new byte[] {3})).getValueType());
        // An OID value is returned as an int array of its arcs.
        assertArrayEquals(new int[] {1, 3, 6}, (int[]) instance(new OID("1.3.6")).getValue());
        assertEquals(SnmpType.OID, instance(new OID("1.3.6")).getValueType());
        assertEquals("1.3.6.1.4.1.1.7", instance(new Integer32(1)).getOID());
        // The identifier is the last arc of the instance OID: 7.
        assertEquals(7, instance(new Integer32(1)).getIdentifier());
    }

    @Test
    void aStringThatIsNoOidIsRefused() {
        SnmpNetworkException sne = assertThrows(SnmpNetworkException.class,
            () -> UtilizedSnmpFactory.getUtilizedSnmp().getNonTable(TestPrinters.option(), "1.3.x"));
        assertEquals(SnmpNetworkErrorCode.INVALID_OID, sne.getErrorCode());
    }

    @Test
    void aWalkStopsAtTheEndOfItsSubtreeOrOfTheMib() throws Exception {
        MIBResponse ifDescr = snmp.get(TestPrinters.option(), "1.3.6.1.2.1.2.2.1.2");
        // The walk of this column stops when it leaves the subtree: it returns 2 instances, the
        // last one ending in .2, and nothing from the next column.
        assertEquals(2, ifDescr.getMIBObject(0).getMIBInstanceSize());
        assertEquals("1.3.6.1.2.1.2.2.1.2.2", ifDescr.getMIBObject(0).getMIBInstance(1).getOID());
        // the last column of the MIB, walked with GETNEXT: SNMPv1 ends it with noSuchName
        MIBResponse last = snmp.get(TestPrinters.option(TestPrinters.ADDRESS, SnmpProtocolOption.VERSION_1), COUNTER_VALUE);
        assertEquals(SnmpProtocolErrorCode.SUCCESS, last.getError().getErrorCode());
        // The noSuchName that ends a v1 walk at the end of the MIB is not reported as an error:
        // the result is SUCCESS with all 12 instances.
        assertEquals(12, last.getMIBObject(0).getMIBInstanceSize());
        MIBResponse none = snmp.get(TestPrinters.option(), "1.3.6.1.2.1.2.2.1.4");
        // A column with no instances on the agent gives noSuchName rather than an empty success.
        assertEquals(PDU.noSuchName, none.getError().getErrorCode());
    }

    @Test
    void getBulkRepetitionsAreHeldToTheBindingsLimit() throws Exception {
        int limit = snmp.getMaxVariableBindings();
        // With a limit of 4 bindings, one OID gets 4 repetitions, and two OIDs get 4 / 2 = 2
        // repetitions each.
        snmp.setMaxVariableBindings(4);
        try {
            MIBResponse one = snmp.getBulkClassically(TestPrinters.option(), new String[] {COUNTER_VALUE});
            assertEquals(4, one.getMIBObject(0).getMIBInstanceSize());
            MIBResponse two = snmp.getBulkClassically(TestPrinters.option(),
                new String[] {"1.3.6.1.2.1.1", COUNTER_VALUE});
            assertEquals(2, two.getMIBObject(0).getMIBInstanceSize());
            // Two repetitions from the system subtree give 1.3.6.1.2.1.1.1.0 and then
            // 1.3.6.1.2.1.1.2.0.
            assertEquals("1.3.6.1.2.1.1.2.0", two.getMIBObject(0).getMIBInstance(1).getOID());
            assertEquals(2, two.getMIBObject(1).getMIBInstanceSize());
        } finally {
            // The limit belongs to the shared instance, so it is restored even when an assertion
            // fails.
            snmp.setMaxVariableBindings(limit);
        }
    }

    @Test
    void aMissingInstanceGivesNoSuchNameAndASilentAddressNoResponse() throws Exception {
        // An instance missing under SNMPv2c is reported with the same noSuchName code that SNMPv1
        // gives.
        assertEquals(PDU.noSuchName,
            snmp.getClassically(TestPrinters.option(), "1.3.6.1.2.1.1.1.1", true).getError().getErrorCode());
        assertEquals(PDU.noSuchName, snmp.getClassically(
            TestPrinters.option(TestPrinters.ADDRESS, SnmpProtocolOption.VERSION_1), "1.3.6.1.2.1.1.99.0", true)
            .getError().getErrorCode());
        // A request to an address where nothing answers ends with NO_RESPONSE rather than an
        // exception.
        assertEquals(SnmpProtocolErrorCode.NO_RESPONSE, snmp.getClassically(
            TestPrinters.option("10.77.0.13", SnmpProtocolOption.VERSION_2C), "1.3.6.1.2.1.1.1.0", true)
            .getError().getErrorCode());
    }

    @Test
    void anAsynchronousGetNextToTheBroadcastAddressHearsTheAgent() throws Exception {
        BlockingQueue<MIBResponseEvent> events = new ArrayBlockingQueue<MIBResponseEvent>(10);
        // The request goes to the broadcast address with a null third argument. Each response is
        // delivered to the callback, which queues it for the test thread.
        snmp.getNextClassically(TestPrinters.option("10.77.0.255", SnmpProtocolOption.VERSION_2C),
            new String[] {"1.3.6.1.2.1.1.5"}, null, events::add);
        // poll returns null if nothing arrives within 5 seconds, and the assertNotNull that
        // follows then fails.
        MIBResponseEvent event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull(event);
        // The event carries the address of the agent that answered, not the broadcast address the
        // request went to.
        assertEquals(InetAddress.getByName(TestPrinters.ADDRESS), event.getAddress());
        MIBObject sysName = event.getMIBResponse().getMIBObject(0);
        assertEquals("1.3.6.1.2.1.1.5.0", sysName.getMIBInstance(0).getOID());
        assertArrayEquals("printer-2f".getBytes(), (byte[]) sysName.getMIBInstance(0).getValue());
    }
}
