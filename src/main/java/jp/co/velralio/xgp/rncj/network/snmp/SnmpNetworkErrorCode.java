package jp.co.velralio.xgp.rncj.network.snmp;

/**
 * Error codes of the SNMP transport. SUCCESS is 0, as in SnmpProtocolErrorCode and
 * RNCCommonErrorCode; the other codes share no value with theirs.
 */
public final class SnmpNetworkErrorCode {

    /**
     * Shares only the value 0 with the other code classes, so a 0 never tells which layer
     * reported.
     */
    public static final int SUCCESS = 0;

    /** A string that is not an OID was given. */
    public static final int INVALID_OID = 200;

    /** A request could not be sent. */
    public static final int CANNOT_SEND = 201;

    /** No socket could be opened. */
    public static final int CANNOT_INITIALIZE = 202;

    /**
     * Constants only; the private constructor keeps the class from being instantiated.
     */
    private SnmpNetworkErrorCode() {
    }
}
