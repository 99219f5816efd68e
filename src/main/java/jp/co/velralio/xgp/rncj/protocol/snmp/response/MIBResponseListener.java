package jp.co.velralio.xgp.rncj.protocol.snmp.response;

import java.util.EventListener;

/**
 * Hears the answers to asynchronous requests, one event per device.
 */
public interface MIBResponseListener extends EventListener {

    /**
     * Called once per answering device, so one request can give several calls.
     */
    void onResponse(MIBResponseEvent responseEvent);
}
