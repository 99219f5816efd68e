package jp.co.velralio.xgp.rncj.network.snmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;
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

import jp.co.velralio.xgp.rncj.protocol.snmp.constants.SnmpType;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBInstance;

class UtilizedSnmpTest {

    private static MIBInstance instance(Variable variable) {
        return UtilizedSnmp.toInstance(new VariableBinding(new OID("1.3.6.1.4.1.1.7"), variable));
    }

    @Test
    void eachSnmp4jValueHasItsTypeAndClass() throws Exception {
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
        assertArrayEquals(new int[] {1, 3, 6}, (int[]) instance(new OID("1.3.6")).getValue());
        assertEquals(SnmpType.OID, instance(new OID("1.3.6")).getValueType());
        assertEquals("1.3.6.1.4.1.1.7", instance(new Integer32(1)).getOID());
        assertEquals(7, instance(new Integer32(1)).getIdentifier());
    }

    @Test
    void aStringThatIsNoOidIsRefused() {
        SnmpNetworkException sne = assertThrows(SnmpNetworkException.class,
            () -> UtilizedSnmpFactory.getUtilizedSnmp().getNonTable(jp.co.velralio.xgp.rncj.TestPrinters.option(), "1.3.x"));
        assertEquals(SnmpNetworkErrorCode.INVALID_OID, sne.getErrorCode());
    }
}
