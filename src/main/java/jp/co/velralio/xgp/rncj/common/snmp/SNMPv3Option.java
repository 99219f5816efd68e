/*
 * Builds SNMPv3 per-device settings from a security name and level. It keeps the timeout and retry
 * count of SNMPOption but ignores that class's version and community.
 */
package jp.co.velralio.xgp.rncj.common.snmp;

import java.net.InetAddress;

import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolOption;
import jp.co.velralio.xgp.rncj.protocol.snmp.constants.SnmpSecurityLevel;

/**
 * SNMPv3 settings: a security name and level instead of a community.
 */
public class SNMPv3Option extends SNMPOption {

    /**
     * Stays null until setSecurityName is called. The level defaults to NOAUTH_NOPRIV.
     */
    private String securityName = null;

    private SnmpSecurityLevel securityLevel = SnmpSecurityLevel.NOAUTH_NOPRIV;

    public void setSecurityName(String securityName) {
        this.securityName = securityName;
    }

    public void setSecurityLevel(SnmpSecurityLevel securityLevel) {
        this.securityLevel = securityLevel;
    }

    /**
     * {@inheritDoc}
     */
    public SnmpProtocolOption toSnmpProtocolOption(InetAddress target) {
        // Passes no community and 0 for the GETBULK repetitions, where the base class passes 10.
        return new SnmpProtocolOption(target, SnmpProtocolOption.VERSION_3, null, timeout, retryCount, 0,
            securityName, securityLevel);
    }
}
