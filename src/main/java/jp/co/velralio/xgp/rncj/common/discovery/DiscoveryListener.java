package jp.co.velralio.xgp.rncj.common.discovery;

import java.util.EventListener;

/**
 * The service's listener of a discovery: every device found, then the end.
 */
public interface DiscoveryListener extends EventListener {

    void onDiscovery(DiscoveryEvent event);

    /**
     * HostExample counts its latch down here. Without this call it waits the full 10 s.
     */
    void discoveryFinished(DiscoveryEvent event);
}
