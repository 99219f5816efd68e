package jp.co.velralio.xgp.rncj.protocol.snmp.response;

/**
 * The security parameter of an SNMPv3 answer: the context engine ID of the device, in hex.
 */
public class SnmpSecurityParameter {

    private final String contextEngineID;

    /**
     * The engine ID is held as the hex text given; nothing here parses or checks it.
     */
    public SnmpSecurityParameter(String contextEngineID) {
        this.contextEngineID = contextEngineID;
    }

    public String getContextEngineID() {
        return contextEngineID;
    }
}
