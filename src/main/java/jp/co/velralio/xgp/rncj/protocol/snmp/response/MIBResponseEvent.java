package jp.co.velralio.xgp.rncj.protocol.snmp.response;

import java.net.InetAddress;
import java.util.EventObject;

/**
 * The answer of one device to an asynchronous request.
 */
public class MIBResponseEvent extends EventObject {

    private final MIBResponse mibResponse;

    /** address of the device that answered, null when none did */
    private final InetAddress address;

    /**
     * EventObject rejects a null source. The address may be null when no device answered.
     */
    public MIBResponseEvent(Object source, MIBResponse mibResponse, InetAddress address) {
        super(source);
        this.mibResponse = mibResponse;
        this.address = address;
    }

    public MIBResponse getMIBResponse() {
        return mibResponse;
    }

    public InetAddress getAddress() {
        return address;
    }
}
