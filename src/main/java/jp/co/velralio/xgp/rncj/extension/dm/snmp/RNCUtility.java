package jp.co.velralio.xgp.rncj.extension.dm.snmp;

import java.util.StringTokenizer;

import jp.co.velralio.xgp.rncj.common.log.RNCLogger;
import jp.co.velralio.xgp.rncj.common.log.RNCLoggerFactory;

/**
 *  Common utility functions. <br>
 */
public final class RNCUtility {
    /** Logger. */
    private static RNCLogger logger = RNCLoggerFactory.getLogger(RNCUtility.class, "rncj_main");

    /**
     * Default Constructor.
     */
    private RNCUtility() {
        logger.warn("Do not call this.");
    }

    /**
     * Determine whether the string format given objectID is correct.
     * @param objectID service especific object name
     * @return True if string format given objectID is correct.
     *         False if string format given objectID is not correct or objectID is null.
     */
    public static final boolean validateFormat(String objectID) {
        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("[start] validateFormat(String): <objectID>=").append(objectID).toString());
        }

        if (objectID == null) {
            logger.debug("The given objectID is null.");
            if (logger.isTraceEnabled()) {
                logger.trace("[end] validateFormat(String)" + ": ret=false");
            }
            return false;
        }

        boolean ret = false;

        // Returning the dots as tokens lets an empty part be seen: "svc.obj" gives three tokens,
        // while ".obj" or "a.b.c" does not.
        StringTokenizer st = new StringTokenizer(objectID, ".", true);

        // Exactly three tokens means name, dot, name; a string with no dot gives one token and
        // fails.
        if (st.countTokens() == 3) {
            String serviceName = st.nextToken();
            st.nextToken();
            String objectName = st.nextToken();

            // Guards against a string made only of dots, e.g. "..", where a name position holds a
            // dot.
            if (!serviceName.equals(".") && !objectName.equals(".")) {
                ret = true;
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("[end] validateFormat(String): ret=").append(ret).toString());
        }
        return ret;
    }

    /**
     * Split the objectID into two strings: serviceName and objName.
     * @param objectID service especific object name
     * @return the two strings array(serviceName, objName),
     *         null if the objectID is not in correct format
     *         or the objectID is null.
     */
    public static final String[] splitServiceAndObject(String objectID) {
        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("[start] splitServiceAndObject(String): <objectID>=").append(objectID).toString());
        }

        if (objectID == null) {
            logger.debug("The given objectID is null.");
            if (logger.isTraceEnabled()) {
                logger.trace(new StringBuilder("[end] splitServiceAndObject(String)" + ": ret=").append((Object) null).toString());
            }
            return null;
        }
        String ret[] = null;

        StringTokenizer st = new StringTokenizer(objectID, ".", true);

        // Uses the same three-token rule as validateFormat, so the two methods accept the same
        // strings.
        if (st.countTokens() == 3) {
            String serviceName = st.nextToken();
            st.nextToken();
            String objectName = st.nextToken();

            if (!serviceName.equals(".") && !objectName.equals(".")) {
                ret = new String[] {serviceName, objectName};
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("[end] splitServiceAndObject(String): ret=").append(ret).toString());
        }
        return ret;
    }

    /**
     * Determine whether the childOid is a child of parentOid.
     * @param parentOid parent oid
     * @param childOid child oid
     * @return true if the childOid is a child of parentOid
     *         false but not
     */
    public static final boolean isChildOid(String parentOid, String childOid) {
        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("[start] isChildOid(String, String)").
                    append(": <parentOid>=").append(parentOid).
                    append(", <childOid>=").append(childOid).toString());
        }

        // The trailing dot stops a sibling such as "1.3.10" from counting as a child of "1.3.1";
        // an equal OID is not its own child. A null childOid throws, while a null parentOid is
        // matched as the text "null.".
        boolean ret = childOid.startsWith(parentOid + '.');

        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("[end] isChildOid(String, String)").
                    append(": ret=").append(ret).toString());
        }
        return ret;
    }

    /**
     * Convert a byte array into a string that represents a hexadecimal value. Each bytes is separated by the specified character.
     * <pre>
     *
     *
     * For example:
     *   toHexString(array, ':');
     *      where array = {(byte)255, (byte)0}
     *
     *   The hexadecimal representation will be: FF:00 . The separator could be any character.
     *
     * </pre>
     * @param value Byte array to convert to hexadecimal representation
     * @param separator Separator character to insert between each byte
     * @return String representation of the byte array
     */
    public static final String toHexString(byte[] value, char separator) {
        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("[start] toHexString(byte[], char)").
                    append(": <value>=").append(value).
                    append(", <separator>=").append(separator).toString());
        }

        StringBuffer buf;
        int radix = 16;
        // log(256)/log(16) is 2, so each byte takes two hex digits.
        int digits = (int) Math.round((float) Math.log(256) / Math.log(radix)); // how many digits required to represent a byte

        // allocate the storage for the string, will be the number os digits needed to represent the byte plus the separator character
        buf = new StringBuffer(value.length * (digits + 1));

        for (int i = 0; i < value.length; i++) {
            // if it's not the first byte, then add a separator
            if (i > 0) {
                buf.append(separator);
            }
            // Without the 0xFF mask, a byte such as (byte)255 would print as a negative value
            // instead of FF.
            int intValue = (int) value[i] & 0xFF; // convert the signed byte to an unsigned int
            String strValue = Integer.toString(intValue, radix).toUpperCase();

            // fill in with zeros to the left
            for (int k = 0; k < digits - strValue.length(); k++) {
                buf.append('0');
            }

            buf.append(strValue);
        }
        String ret = buf.toString();
        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("[end] toHexString(byte[], char)").
                    append(": ret=").append(ret).toString());
        }
        return ret;
    }

    /**
     * Indicates whether the specified bit is asserted in the given value.
     * For example:
     * <pre>
     * isBitAsserted(10, 0) = false  ( 10 = 00001010 , means bit 0 is off)
     * isBitAsserted(10, 1) = true  (means bit 1 is on)
     * isBitAsserted(10, 2) = false (means bit 2 is off)
     * isBitAsserted(10, 3) = true (means bit 3 is on)
     * </pre>
     * @param subject value to read from
     * @param bitNum bit number to check, starting from 0
     * @return true of the bit number of the source is asserted
     * @throws IllegalArgumentException If the bit number is out of range [0-31]
     */
    public static final boolean isBitAsserted(int subject, int bitNum) {
        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("[start] isBitAsserted(int, int)").
                    append(": <subject>=").append(subject).
                    append(", <bitNum>=").append(bitNum).toString());
        }

        // Shifting an int by 32 or more wraps the shift distance in Java, so larger bit numbers
        // are rejected instead of testing the wrong bit.
        if (0 <= bitNum && bitNum <= 31) {
            // Bit 31 is the sign bit; testing for non-zero instead of greater than zero keeps it
            // correct for negative subjects.
            boolean ret = (subject & (1 << bitNum)) != 0;

            if (logger.isTraceEnabled()) {
                logger.trace(new StringBuilder("[end] isBitAsserted(int, int)").
                        append(": ret=").append(ret).toString());
            }
            return ret;
        } else {
            String message = new StringBuilder("Invalid bitNum: ").append(bitNum).toString();
            logger.warn(message);

            if (logger.isTraceEnabled()) {
                logger.trace("[end] isBitAsserted(int, int)");
            }
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Convert the integer array into ObjectID String.
     *
     * @param value Integer array to convert to a decimal representation
     * @param separator Separator character to insert between each element
     * @return String representation of received array.
     */
    public static final String toObjectIDString(int[] value, char separator) {
        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("[start] toObjectIDString(int[], char)").
                    append(": <value>=").append(value).
                    append(", <separator>=").append(separator).toString());
        }
        StringBuffer buf;
        String strValue;
        // initial capacity estimate for the string
        buf = new StringBuffer(value.length * 2);

        for (int i = 0; i < value.length; i++) {
            // if it's not the first element, then add a separator
            if (i > 0) {
                buf.append(separator);
            }
            // Values are printed signed, so a negative element appears with a minus sign in the
            // result.
            int intValue = value[i];

            strValue = Integer.toString(intValue);
            buf.append(strValue);
        }

        String ret = buf.toString();
        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("[end] toObjectIDString(int[], char)").
                    append(": ret=").append(ret).toString());

        }

        return ret;
    }
}
