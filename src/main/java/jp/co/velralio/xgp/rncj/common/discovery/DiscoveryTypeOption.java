package jp.co.velralio.xgp.rncj.common.discovery;

/**
 * The settings of one kind of discovery.
 */
public class DiscoveryTypeOption {

    /**
     * Each subclass's constructor sets it. BroadcastOption passes BROADCAST.
     */
    private final DiscoveryType discoveryType;

    public DiscoveryTypeOption(DiscoveryType discoveryType) {
        this.discoveryType = discoveryType;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return "discoveryType: " + discoveryType;
    }
}
