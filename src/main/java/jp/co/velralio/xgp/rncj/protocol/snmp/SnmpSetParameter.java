package jp.co.velralio.xgp.rncj.protocol.snmp;

import jp.co.velralio.xgp.rncj.protocol.snmp.constants.SnmpType;

/**
 * One value to write: the instance OID, the value and its syntax.
 */
public class SnmpSetParameter {

    private final String oid;

    private final Object value;

    private final SnmpType type;

    /**
     * Nothing is checked here: the value is kept as given, whatever its class against the type.
     */
    public SnmpSetParameter(String oid, Object value, SnmpType type) {
        this.oid = oid;
        this.value = value;
        this.type = type;
    }

    public String getOid() {
        return oid;
    }

    public Object getValue() {
        return value;
    }

    public SnmpType getType() {
        return type;
    }
}
