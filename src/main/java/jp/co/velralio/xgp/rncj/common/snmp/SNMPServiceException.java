package jp.co.velralio.xgp.rncj.common.snmp;

/**
 * The outcome of an SNMP service operation: an error code (SUCCESS included) and a message.
 */
public class SNMPServiceException extends Exception {

    /** Error code. */
    private final int errorCode;

    /**
     * With no message, toString prints only the code, e.g. "SNMPServiceException(0)".
     */
    public SNMPServiceException(int errorCode) {
        this(errorCode, null, null);
    }

    public SNMPServiceException(int errorCode, String message) {
        this(errorCode, message, null);
    }

    public SNMPServiceException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        // Code 300 with message "x" prints "SNMPServiceException(300): x". Subclasses print the
        // same prefix.
        return "SNMPServiceException(" + errorCode + ")" + (getMessage() == null ? "" : ": " + getMessage());
    }
}
