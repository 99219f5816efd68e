/*
 * Checks the argument rules of PingsweepOption's constructor and of its static mask test. The
 * start address must not exceed the end address when both are compared as unsigned values, and the
 * mask must be contiguous ones followed by zeros, neither all ones nor all zeros. A null address
 * throws NullPointerException.
 */
package jp.co.velralio.xgp.rncj.extension.dm.snmp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class PingsweepOptionTest {

    private static InetAddress ip(String address) throws Exception {
        return InetAddress.getByName(address);
    }

    @Test
    void rangeAndMaskAreChecked() throws Exception {
        // The range may cross an octet boundary (0.200 up to 1.3) under a mask of 23 bits.
        new PingsweepOption(ip("10.77.0.200"), ip("10.77.1.3"), ip("255.255.254.0"), 1000);
        // compared unsigned: 200.x lies above 10.x
        new PingsweepOption(ip("10.0.0.1"), ip("200.0.0.1"), ip("255.0.0.0"), 1000);
        assertThrows(IllegalArgumentException.class,
            () -> new PingsweepOption(ip("200.0.0.1"), ip("10.0.0.1"), ip("255.0.0.0"), 1000));
        assertThrows(IllegalArgumentException.class,
            () -> new PingsweepOption(ip("10.0.0.1"), ip("10.0.0.9"), ip("255.0.255.0"), 1000));
        // A null end address fails with NullPointerException rather than IllegalArgumentException.
        assertThrows(NullPointerException.class,
            () -> new PingsweepOption(ip("10.0.0.1"), null, ip("255.0.0.0"), 1000));
    }

    @Test
    void aMaskIsOnesThenZeros() throws Exception {
        assertTrue(PingsweepOption.isValidSubnetMaskAddress(ip("255.255.255.252")));
        // The mask test refuses both extremes: all ones and all zeros.
        assertFalse(PingsweepOption.isValidSubnetMaskAddress(ip("255.255.255.255")));
        assertFalse(PingsweepOption.isValidSubnetMaskAddress(ip("0.0.0.0")));
    }
}
