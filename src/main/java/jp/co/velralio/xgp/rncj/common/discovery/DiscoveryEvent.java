package jp.co.velralio.xgp.rncj.common.discovery;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.EventObject;

import jp.co.velralio.xgp.rncj.common.ManagedProperty;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPServiceException;

/**
 * A device found by a discovery, or, with no address, the end of the discovery.
 */
public class DiscoveryEvent extends EventObject {

    private final Object handle;

    private final int usageProtocol;

    private final Object service;

    private final String operation;

    private final InetAddress address;

    private final ManagedProperty[] properties;

    private final SNMPServiceException error;

    /**
     * One class serves both events: a found device has an address and perhaps properties, and the
     * end has a null address and the error. The properties array is stored as passed, not copied.
     */
    public DiscoveryEvent(Object source, Object handle, int usageProtocol, Object service, String operation,
        InetAddress address, ManagedProperty[] properties, SNMPServiceException error) {
        super(source);
        this.handle = handle;
        this.usageProtocol = usageProtocol;
        this.service = service;
        this.operation = operation;
        this.address = address;
        this.properties = properties;
        this.error = error;
    }

    /**
     * @return address of the device found, null for the end of the discovery
     */
    public InetAddress getAddress() {
        return address;
    }

    /**
     * @return properties read from the device, or null
     */
    public ManagedProperty[] getProperties() {
        // Returns the stored array itself, so a change through it is seen by everyone holding the
        // event.
        return properties;
    }

    public SNMPServiceException getError() {
        return error;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return "[DiscoveryEvent] operation: " + operation + ", service: " + service + ", usageProtocol: "
            + usageProtocol + ", handle: " + handle + ", address: " + address + ", properties: "
            + Arrays.toString(properties) + ", error: " + error;
    }
}
