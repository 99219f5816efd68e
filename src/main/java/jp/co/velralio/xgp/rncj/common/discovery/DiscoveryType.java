package jp.co.velralio.xgp.rncj.common.discovery;

/**
 * Kinds of device discovery.
 */
public enum DiscoveryType {
    /** one request to each address of a range */
    PINGSWEEP,
    /** one request to a broadcast address */
    BROADCAST
}
