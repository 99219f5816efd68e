package jp.co.velralio.xgp.rncj.extension.dm.snmp;

import java.net.InetAddress;

import jp.co.velralio.xgp.rncj.common.discovery.DiscoveryType;
import jp.co.velralio.xgp.rncj.common.discovery.DiscoveryTypeOption;
import jp.co.velralio.xgp.rncj.common.log.RNCLogger;
import jp.co.velralio.xgp.rncj.common.log.RNCLoggerFactory;

/**
 * Represents discovery options which cannot be modified.
 */
public class PingsweepOption extends DiscoveryTypeOption implements Cloneable {
    /** Logger. */
    private static RNCLogger logger = RNCLoggerFactory.getLogger(PingsweepOption.class, "rncj_main");

    /** network address to begin the discovery process */
    private final InetAddress rangeStart;
    /** network address to end the discovery process */
    private final InetAddress rangeEnd;
    /** network subnet mask */
    private final InetAddress subnetMask;
    /** discovery process time out time */
    private final long timeout;

    /**
     * Constructor.
     *
     * @param rangeStart
     *            the start address in discovery range
     * @param rangeEnd
     *            the end address in discovery range
     * @param subnetMask
     *            the subnet mask in the discovery range
     * @param timeout
     *            the timeout time of the discovery process
     * @throws NullPointerException
     *             One of the input parameter is null.
     * @throws IllegalArgumentException
     *             The parameters is invalid.
     */
    public PingsweepOption(InetAddress rangeStart, InetAddress rangeEnd, InetAddress subnetMask, long timeout)
        throws NullPointerException, IllegalArgumentException {

        // The timeout is stored before any validation because a final field must be assigned on
        // every path that completes; the address fields are assigned only after all three checks
        // pass.
        super(DiscoveryType.PINGSWEEP);
        this.timeout = timeout;

        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("[start] PingsweepOption(InetAddress, InetAddress, InetAddress)").
            append(": <rangeStart>=").append(rangeStart).
            append(", <rangeEnd>=").append(rangeEnd).
            append(", <subnetMask>=").append(subnetMask).toString());
        }

        // All three addresses must be non-null before the range and mask checks, which read their
        // bytes.
        if (rangeStart == null || rangeEnd == null || subnetMask == null) {
            String message = "The input value 'rangeStart' or 'rangeEnd' or 'subnetMask'is null.";
            logger.warn(message);
            if (logger.isTraceEnabled()) {
                logger.trace("[end] PingsweepOption(InetAddress, InetAddress, InetAddress)");
            }
            throw new NullPointerException(message);
        }

        // Addresses are compared as unsigned 32-bit numbers, so equal start and end is accepted as
        // a one-address range.
        if ( !isValidStartEndAddress(rangeStart, rangeEnd) ) {
            String message = "The start address is greater than end address.";
            logger.warn(message);
            if (logger.isTraceEnabled()) {
                logger.trace("[end] PingsweepOption(InetAddress, InetAddress, InetAddress)");
            }
            throw new IllegalArgumentException(message);
        }

        // The mask is checked after the range, so a null or reversed range is reported before a
        // bad mask.
        if ( !isValidSubnetMaskAddress(subnetMask) ) {
            String message = "The given address is not a subnet address.";
            logger.warn(message);
            if (logger.isTraceEnabled()) {
                logger.trace("[end] PingsweepOption(InetAddress, InetAddress, InetAddress)");
            }
            throw new IllegalArgumentException(message);
        }

        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.subnetMask = subnetMask;

        if (logger.isTraceEnabled()) {
            logger.trace("[end] PingsweepOption(InetAddress, InetAddress, InetAddress)");
        }
    }

    /**
     * Return the start address of the discovery range.
     *
     * @return the network address to begin the discovery process
     */
    public InetAddress getRangeStart() {
        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("[start]-[end] getRangeStart()").
            append(": ret=").append(rangeStart).toString());
        }
        return rangeStart;
    }

    /**
     * Return the end address of the discovery range.
     *
     * @return the network address to end the discovery process
     */
    public InetAddress getRangeEnd() {
        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("[start]-[end] getRangeEnd()").
            append(": ret=").append(rangeEnd).toString());
        }
        return rangeEnd;
    }

    /**
     * Return the subnet mask.
     *
     * @return the subnet mask of the discovery range.
     */
    public InetAddress getSubnetMask() {
        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("[start]-[end] getSubnetMask()").
            append(": ret=").append(subnetMask).toString());
        }
        return subnetMask;
    }

    /**
     * Return the timeout value of discovery.
     *
     * @return the timeout value of discovery.
     */
    public long getTimeout() {
        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("[start]-[end] getTimeout()").
            append(": ret=").append(timeout).toString());
        }
        return timeout;
    }

    /**
     * {@inheritDoc}
     */
    public Object clone() {
        if (logger.isTraceEnabled()) {
            logger.trace("[start] clone()");
        }

        // Cloning goes through the constructor so the copy is validated again; the addresses
        // themselves are shared, not copied.
        PingsweepOption ret = new PingsweepOption(rangeStart, rangeEnd, subnetMask, timeout);

        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("[end] clone()").
            append(": ret=").append(ret).toString());
        }
        return ret;
    }

    /**{@inheritDoc}
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(100);
        sb.append("[PingsweepOption] ");
        sb.append("rangeStart: ").append(rangeStart);
        sb.append(", ");
        sb.append("rangeEnd: ").append(rangeEnd);
        sb.append(", ");
        sb.append("subnetMask: ").append(subnetMask);
        sb.append(", ");
        sb.append("timeout: ").append(timeout);
        sb.append(", ");
        sb.append(super.toString());
        return sb.toString();
    }

    /**
     * Get the time to cancel the discovery.
     *
     * @return the time for the service to wait prior to the cancellation of the discovery
     */
    public long getCancelTime() {
        // Returns the same value as getTimeout; there is no separate cancel setting.
        return timeout;
    }

    /**
     * Determine whether the subnet mask in the discovery range is valid.
     *
     * @param subnetMask subnet mask in the discovery range
     * @return true if the subnet mask is valid,
     *         false but not
     */
    public static final boolean isValidSubnetMaskAddress(InetAddress subnetMask) {
        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("[start] isValidSubnetMaskAddress(InetAddress)").
            append(": <subnetMask>=").append(subnetMask).toString());
        }

        int subnetBits = convertInetAddressToInt(subnetMask);

        int pos = -1;
        for( int i=1; i<=32; i++ ){
            int maskBit = 0x1 << (32 - i);
            if( i==1 ){ // for check the 1st bit of subnetmask
                if( (subnetBits & maskBit)==0 ){
                    if (logger.isTraceEnabled()) {
                        logger.trace("[end] isValidSubnetMaskAddress(InetAddress)"
                                + ": ret=false");
                    }
                    return false;
                }
            } else if( pos==-1 ){ // still in the leading one bits; remember the first zero bit
                if( (subnetBits & maskBit)==0 ){
                    pos = i;
                }
            } else if( (subnetBits & maskBit)>0 ){
                if (logger.isTraceEnabled()) {
                    logger.trace("[end] isValidSubnetMaskAddress(InetAddress)"
                            + ": ret=false");
                }
                return false;
            }
        }

        if( pos==-1 ){
            if (logger.isTraceEnabled()) {
                logger.trace("[end] isValidSubnetMaskAddress(InetAddress)"
                        + ": ret=false");
            }
            return false;
        }

        if (logger.isTraceEnabled()) {
            logger.trace("[end] isValidSubnetMaskAddress(InetAddress)"
                    + ": ret=true");
        }
        return true;
    }

    /**
     * Determine whether the start and end discovery range addresses are valid.
     *
     * @return true if the start and end discovery range addresses are valid
     *         false but not
     */
    private static final boolean isValidStartEndAddress(InetAddress rangeStart, InetAddress rangeEnd) {
        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("[start] isValidStartEndAddress(InetAddress, InetAddress)").
            append(": <rangeStart>=").append(rangeStart).
            append(", <rangeEnd>=").append(rangeEnd).toString());
        }
        
        boolean ret = true;
        long startAddrNum = convertInetAddressToInt(rangeStart) & 0xFFFFFFFFl;
        long endAddrNum = convertInetAddressToInt(rangeEnd) & 0xFFFFFFFFl;
        if (startAddrNum > endAddrNum) {
            ret = false;
        }

        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("[end] isValidStartEndAddress(InetAddress, InetAddress)").
            append(": ret=").append(ret).toString());
        }
        return ret;
    }

    /**
     * Change the IP address to an integer.
     *
     * @param ipAddress IP address of InetAddress instance
     * @return converted integer
     */
    static public int convertInetAddressToInt(InetAddress ipAddress) {
        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("[start] convertInetAddressToInt(ipAddress)").
            append(": <ipAddress>=").append(ipAddress).toString());
        }

        int ipAddrInt;
        // Only the first four bytes are read, so an IPv6 address yields a number built from its
        // first four bytes, and an array shorter than four bytes throws.
        byte[] ipAddrBytes = ipAddress.getAddress();
        ipAddrInt = ( ((int)ipAddrBytes[0])<<24 & 0xFF000000 ) | ( ((int)ipAddrBytes[1])<<16 & 0x00FF0000 )
                   | ( ((int)ipAddrBytes[2])<<8  & 0x0000FF00 ) | ( ((int)ipAddrBytes[3])     & 0x000000FF );

        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("[end] convertInetAddressToInt(ipAddress)").
            append(": ret=").append(ipAddrInt).toString());
        }
        return ipAddrInt;
    }
}
