package jp.co.velralio.xgp.rncj.network.snmp;

/**
 * A socket that cannot be opened or used, or an OID that is not an OID. The codes are those of
 * SnmpNetworkErrorCode.
 */
public class SnmpNetworkException extends Exception {

    /** Error code. */
    private final int errorCode;

    /**
     * The code is kept as given; nothing checks that it is one of SnmpNetworkErrorCode.
     */
    public SnmpNetworkException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
