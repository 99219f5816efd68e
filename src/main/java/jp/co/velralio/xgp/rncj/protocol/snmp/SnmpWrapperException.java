package jp.co.velralio.xgp.rncj.protocol.snmp;

/**
 * An error of an SNMP response: thrown for an index out of range, and returned as the error of a
 * MIBResponse or MIBObject (SUCCESS included).
 */
public class SnmpWrapperException extends Exception {

    /** Error code. */
    private final int errorCode;

    public SnmpWrapperException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        // The message part is left out when null, e.g. code 2 with no message gives
        // "SnmpWrapperException(2)".
        return "SnmpWrapperException(" + errorCode + ")" + (getMessage() == null ? "" : ": " + getMessage());
    }
}
