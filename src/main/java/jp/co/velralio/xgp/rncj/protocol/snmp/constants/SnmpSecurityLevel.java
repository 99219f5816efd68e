package jp.co.velralio.xgp.rncj.protocol.snmp.constants;

/**
 * SNMPv3 security levels.
 */
public enum SnmpSecurityLevel {
    /**
     * Only the level with neither authentication nor privacy is defined.
     */
    NOAUTH_NOPRIV
}
