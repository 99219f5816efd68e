package jp.co.velralio.xgp.rncj.protocol.snmp.response;

import jp.co.velralio.xgp.rncj.protocol.snmp.constants.SnmpType;

/**
 * One instance a device returned: its whole OID, the syntax and the value (see SnmpType for the
 * classes). Controllers may replace the value by a converted one.
 */
public class MIBInstance {

    /** the instance OID, dotted */
    private final String oid;

    private final SnmpType valueType;

    /**
     * Not final, so controllers can put a converted value here. After that its class may no longer
     * be the one valueType implies.
     */
    private Object value;

    public MIBInstance(String oid, SnmpType valueType, Object value) {
        this.oid = oid;
        this.valueType = valueType;
        this.value = value;
    }

    public String getOID() {
        return oid;
    }

    public SnmpType getValueType() {
        return valueType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Return the last sub-identifier of the OID, e.g. the row index of a table column.
     *
     * @return the last sub-identifier
     */
    public int getIdentifier() {
        // Parsed as long, then cast. A sub-identifier above Integer.MAX_VALUE wraps, e.g.
        // 4294967295 gives -1. An OID with no dot is parsed whole.
        return (int) Long.parseLong(oid.substring(oid.lastIndexOf('.') + 1));
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return oid + " = " + valueType + ": " + value;
    }
}
