package jp.co.velralio.xgp.rncj.common.snmp;

/**
 * A value together with its index below the OID that was read, e.g. "4.1" for the instance
 * 1.3.6.4.1 of 1.3.6.
 */
public class OidEntryValue {

    /**
     * Kept as text because an index can span several sub-identifiers, as in "4.1".
     */
    private final String index;

    private final Object value;

    public OidEntryValue(String index, Object value) {
        this.index = index;
        this.value = value;
    }

    public String getIndex() {
        return index;
    }

    public Object getValue() {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return index + ": " + value;
    }
}
