package jp.co.velralio.xgp.rncj.protocol.snmp;

import java.net.InetAddress;

import jp.co.velralio.xgp.rncj.protocol.snmp.constants.SnmpSecurityLevel;

/**
 * The SNMP settings for one device: its address (port 161), the version, the community or, for
 * SNMPv3, the security name and level, the timeout, the retries and the GETBULK repetitions.
 */
public class SnmpProtocolOption implements Cloneable {

    /**
     * The same numbers SNMP4J uses for versions; VERSION_3 is 3, not 2.
     */
    public static final int VERSION_1 = 0;

    public static final int VERSION_2C = 1;

    public static final int VERSION_3 = 3;

    /** The port the devices listen on. */
    public static final int PORT = 161;

    private final InetAddress address;

    private final int version;

    private final String community;

    /** timeout of one request in ms */
    private final long timeout;

    private final int retryCount;

    /**
     * The only mutable field; a clone shares the others with its original.
     */
    private int maxRepetitions;

    private final String securityName;

    private final SnmpSecurityLevel securityLevel;

    public SnmpProtocolOption(InetAddress address, int version, String community, long timeout, int retryCount,
        int maxRepetitions, String securityName, SnmpSecurityLevel securityLevel) {
        this.address = address;
        this.version = version;
        this.community = community;
        this.timeout = timeout;
        this.retryCount = retryCount;
        // Not checked here; walk uses at least one repetition whatever the value.
        this.maxRepetitions = maxRepetitions;
        this.securityName = securityName;
        this.securityLevel = securityLevel;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getVersion() {
        return version;
    }

    public String getCommunity() {
        return community;
    }

    public long getTimeout() {
        return timeout;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    /**
     * On an option shared by several callers, this changes their GETBULK size as well; a clone
     * keeps the change local.
     */
    public void setMaxRepetitions(int maxRepetitions) {
        this.maxRepetitions = maxRepetitions;
    }

    public String getSecurityName() {
        return securityName;
    }

    /**
     * Return an independent copy; every field but the repetitions is fixed, so a shallow copy is
     * enough.
     *
     * @return the copy
     */
    public Object clone() {
        try {
            // Cloneable is implemented, so the catch below cannot run.
            return super.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new IllegalStateException(cnse);
        }
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        // The community is left out of this string, so it does not reach logs through it.
        return "[SnmpProtocolOption] address: " + address + ", version: " + version + ", timeout: " + timeout
            + ", retryCount: " + retryCount + ", maxRepetitions: " + maxRepetitions + ", securityName: " + securityName + ", securityLevel: " + securityLevel;
    }
}
