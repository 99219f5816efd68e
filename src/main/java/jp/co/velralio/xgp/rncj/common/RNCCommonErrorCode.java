package jp.co.velralio.xgp.rncj.common;

/**
 * Error codes of the plug-ins' own checks. SUCCESS is 0, as in SnmpProtocolErrorCode and
 * SnmpNetworkErrorCode; the other codes share no value with theirs.
 */
public final class RNCCommonErrorCode {

    public static final int SUCCESS = 0;

    /**
     * The other codes run 300 to 304. A new code must avoid every value of SnmpProtocolErrorCode
     * and SnmpNetworkErrorCode.
     */
    public static final int UNEXPECTED = 300;

    public static final int UNSUPPORTED_OPTION = 301;

    public static final int WRONG_XML_DESCRIPTION = 302;

    public static final int INVALID_OBJECT_ID_FORMAT = 303;

    public static final int INVALID_PARAMETER = 304;

    private RNCCommonErrorCode() {
    }
}
