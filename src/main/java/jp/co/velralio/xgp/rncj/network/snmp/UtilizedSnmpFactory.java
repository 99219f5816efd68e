package jp.co.velralio.xgp.rncj.network.snmp;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the UtilizedSnmp of a local address. There is one a local address, shared by every
 * controller that asks for it, so its socket stays open for the life of the plug-ins.
 */
public final class UtilizedSnmpFactory {

    /** the instances by local address; the key null stands for any local address */
    private static final Map<InetAddress, UtilizedSnmp> instances = new HashMap<InetAddress, UtilizedSnmp>();

    private UtilizedSnmpFactory() {
    }

    /**
     * Return the UtilizedSnmp bound to any local address.
     *
     * @return the shared instance
     * @throws SnmpNetworkException CANNOT_INITIALIZE if no socket opens
     */
    public static UtilizedSnmp getUtilizedSnmp() throws SnmpNetworkException {
        // Goes through the synchronized overload, so it needs no lock of its own.
        return getUtilizedSnmp(null);
    }

    /**
     * Return the UtilizedSnmp bound to one interface address, which sends from that interface.
     *
     * @param local the interface address, null for any
     * @return the shared instance
     * @throws SnmpNetworkException CANNOT_INITIALIZE if no socket opens
     */
    public static synchronized UtilizedSnmp getUtilizedSnmp(InetAddress local) throws SnmpNetworkException {
        // HashMap takes the null key, which stands for any address; equal InetAddress objects
        // share one instance.
        UtilizedSnmp ret = instances.get(local);
        if (ret == null) {
            // Created under the class lock, so two threads asking for one address cannot open two
            // sockets. A failed open stores nothing, so the next call tries again.
            ret = new UtilizedSnmp(local);
            instances.put(local, ret);
        }
        return ret;
    }
}
