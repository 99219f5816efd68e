package jp.co.velralio.xgp.rncj.common.snmp;

import java.net.InetAddress;

import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolOption;

/**
 * The SNMP settings the service chooses for its devices: version (1 or 2c), community, timeout and
 * retries. toSnmpProtocolOption gives the settings for one device.
 */
public class SNMPOption {

    /** default GETBULK repetitions */
    private static final int DEFAULT_MAX_REPETITIONS = 10;

    private final int version;

    private final String community;

    /** timeout of one request in ms */
    protected long timeout = 3000;

    /**
     * Both defaults (a 3000 ms timeout, one retry) are protected so SNMPv3Option builds its
     * settings with the same values.
     */
    protected int retryCount = 1;

    /**
     * Constructor for SNMPv2c and the community "public".
     */
    public SNMPOption() {
        this(SnmpProtocolOption.VERSION_2C, "public");
    }

    /**
     * @param version SnmpProtocolOption.VERSION_1 or VERSION_2C
     * @param community community
     */
    public SNMPOption(int version, String community) {
        this.version = version;
        this.community = community;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Return the settings for one device.
     *
     * @param target address of the device
     * @return the settings for that address
     */
    public SnmpProtocolOption toSnmpProtocolOption(InetAddress target) {
        // Every call builds new settings, so a later setTimeout does not change settings already
        // made. The two nulls are the v3 security name and level.
        return new SnmpProtocolOption(target, version, community, timeout, retryCount, DEFAULT_MAX_REPETITIONS,
            null, null);
    }
}
