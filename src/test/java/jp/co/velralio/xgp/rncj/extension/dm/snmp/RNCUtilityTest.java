/*
 * Exercises RNCUtility's static helpers: splitting a service.object name, testing OID parentage,
 * testing a bit of an int, and formatting bytes as hex. Each test pins the boundary cases: null or
 * dotless names, a sibling OID that shares a text prefix, bit numbers outside 0 to 31, and an
 * empty byte array.
 */
package jp.co.velralio.xgp.rncj.extension.dm.snmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RNCUtilityTest {

    @Test
    void serviceAndObjectNamesNeedExactlyOneDotBetweenTwoNames() {
        assertTrue(RNCUtility.validateFormat("printer.serial"));
        assertArrayEquals(new String[] {"printer", "serial"}, RNCUtility.splitServiceAndObject("printer.serial"));
        // For a null or a dotless name, validateFormat gives false and splitServiceAndObject gives
        // null rather than throwing.
        for (String bad : new String[] {null, "printer"}) {
            assertFalse(RNCUtility.validateFormat(bad), bad);
            assertNull(RNCUtility.splitServiceAndObject(bad), bad);
        }
    }

    @Test
    void aSiblingIsNoChild() {
        assertTrue(RNCUtility.isChildOid("1.3.1", "1.3.1.5"));
        // "1.3.10" starts with the text "1.3.1" but is not a child; parentage is decided by whole
        // arcs.
        assertFalse(RNCUtility.isChildOid("1.3.1", "1.3.10"));
    }

    @Test
    void bitsOutsideAnIntAreRefused() {
        // Bits are counted from 0 at the least significant end: 10 is binary 1010, so bit 3 is set
        // and bit 2 is clear.
        assertTrue(RNCUtility.isBitAsserted(10, 3));
        assertFalse(RNCUtility.isBitAsserted(10, 2));
        // Bit 31 is the sign bit, which is set only in negative values such as MIN_VALUE.
        assertTrue(RNCUtility.isBitAsserted(Integer.MIN_VALUE, 31));
        assertThrows(IllegalArgumentException.class, () -> RNCUtility.isBitAsserted(-1, 32));
        assertThrows(IllegalArgumentException.class, () -> RNCUtility.isBitAsserted(-1, -1));
    }

    @Test
    void hexStringHasTwoUpperCaseDigitsAByte() {
        // Each byte becomes two upper-case hex digits, zero-padded (10 gives 0A), and the
        // separator goes only between bytes.
        assertEquals("FF:00:0A", RNCUtility.toHexString(new byte[] {(byte) 255, 0, 10}, ':'));
        assertEquals("", RNCUtility.toHexString(new byte[0], '-'));
    }
}
