package jp.co.velralio.xgp.rncj.protocol.snmp.response;

import java.net.InetAddress;
import java.util.EventListener;

/**
 * Hears the SNMPv3 REPORTs (unknown engine ID, unknown user) that devices send back.
 */
public interface AuthFailureReportListener extends EventListener {

    /**
     * @param address address of the device
     * @param engineId the device's engine ID, in hex
     */
    void onReport(InetAddress address, String engineId);
}
