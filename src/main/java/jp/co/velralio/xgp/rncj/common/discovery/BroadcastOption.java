package jp.co.velralio.xgp.rncj.common.discovery;

import java.net.InetAddress;

/**
 * Broadcast discovery settings: the broadcast address and the time in ms to wait for answers,
 * after which the service cancels the discovery.
 */
public class BroadcastOption extends DiscoveryTypeOption {

    private final InetAddress broadcastAddress;

    private final long timeout;

    public BroadcastOption(InetAddress broadcastAddress, long timeout) {
        // The type is fixed to BROADCAST.
        super(DiscoveryType.BROADCAST);
        this.broadcastAddress = broadcastAddress;
        // In ms. HostExample waits exactly this long before it cancels the discovery.
        this.timeout = timeout;
    }

    public InetAddress getBroadcastAddress() {
        return broadcastAddress;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return "[BroadcastOption] broadcastAddress: " + broadcastAddress + ", timeout: " + timeout + ", "
            + super.toString();
    }
}
