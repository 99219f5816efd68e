package jp.co.velralio.xgp.rncj.extension.dm.snmp;

import java.net.Inet4Address;

/**
 * Have segment information required for subnet scanning.
 */
public class SegmentInfo {

    /** network address */
    private Inet4Address networkAddress = null;
    /** subnet mask */
    private Inet4Address subnetMask = null;

    /**
     * Constructor.
     *
     * @param networkAddress
     *            network address
     * @param subnetMask
     *            subnet mask
     */
    public SegmentInfo(Inet4Address networkAddress, Inet4Address subnetMask) {
        // Neither value is checked or validated, so null or a non-mask address is stored as given.
        this.networkAddress = networkAddress;
        this.subnetMask = subnetMask;
    }

    /**
     * Return network address.
     *
     * @return Network address
     */
    public Inet4Address getNetworkAddress() {
        return this.networkAddress;
    }

    /**
     * Return subnet mask.
     *
     * @return subnet mask
     */
    public Inet4Address getSubnetMask() {
        return this.subnetMask;
    }

    /**
     * Render a String representation of segment information.
     *
     * @return Segment information in text form
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("networkAddress: ").append(this.networkAddress);
        sb.append(", ");
        sb.append("subnetMask: ").append(this.subnetMask);
        sb.append(", ");
        // Appends Object.toString, which includes the class name and identity hash, so two
        // instances with equal addresses still print differently.
        sb.append(super.toString());

        return sb.toString();
    }
}
