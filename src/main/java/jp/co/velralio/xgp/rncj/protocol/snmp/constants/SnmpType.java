package jp.co.velralio.xgp.rncj.protocol.snmp.constants;

/**
 * SMIv2 syntaxes of an instance value, with the Java class the value has: INTEGER32 Integer,
 * OCTETSTRING and OPAQUE byte[], OID int[], IPADDRESS Inet4Address, COUNTER32, UNSIGNED32 (Gauge32)
 * and TIMETICKS Long, COUNTER64 BigInteger.
 */
public enum SnmpType {
    INTEGER32,
    OCTETSTRING,
    OID,
    IPADDRESS,
    /**
     * Unsigned 32-bit values go in a Long because they can exceed Integer.MAX_VALUE.
     */
    COUNTER32,
    UNSIGNED32,
    TIMETICKS,
    OPAQUE,
    COUNTER64
}
