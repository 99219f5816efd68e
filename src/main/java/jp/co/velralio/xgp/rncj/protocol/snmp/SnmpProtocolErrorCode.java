package jp.co.velralio.xgp.rncj.protocol.snmp;

/**
 * Error codes of SNMP responses. A device's error-status reaches the caller as its number, so the
 * codes below are the SNMP error-status values (RFC 3416), and a status without a name here (e.g.
 * noSuchName 2, notWritable 17) passes through as its number. NO_RESPONSE lies outside the
 * error-status range.
 */
public final class SnmpProtocolErrorCode {

    /**
     * Equals noError, so a device's status 0 reads as success.
     */
    public static final int SUCCESS = 0;

    /**
     * The value is the SNMP error-status number itself, so it must keep that number.
     */
    public static final int WRONG_TYPE = 7;

    public static final int WRONG_ENCODING = 9;

    public static final int WRONG_VALUE = 10;

    /** The device did not answer in time. */
    public static final int NO_RESPONSE = 100;

    private SnmpProtocolErrorCode() {
    }
}
