package jp.co.velralio.xgp.rncj.extension;

import static jp.co.velralio.xgp.rncj.TestPrinters.role;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import jp.co.velralio.xgp.rncj.TestPrinters;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.Cancellable;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.ParamInfo;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.RoleInfo;
import jp.co.velralio.xgp.rncj.common.RNCCommonErrorCode;
import jp.co.velralio.xgp.rncj.common.discovery.BroadcastOption;
import jp.co.velralio.xgp.rncj.common.discovery.DiscoveryEvent;
import jp.co.velralio.xgp.rncj.common.discovery.DiscoveryListener;
import jp.co.velralio.xgp.rncj.common.discovery.DiscoveryTypeOption;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPOption;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.PingsweepOption;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.controller.BCDiscoveryV3DeviceParamController;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.controller.BroadcastDiscoveryParamController;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.controller.DiscoveryResponseManager;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.controller.IntegerBroadcastDiscoveryParamController;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.controller.PingsweepDiscoveryParamController;
import stub.PrinterAgent;

/**
 * The discovery jobs against stand-in printers in the test network: 10.77.0.11 and 10.77.0.12
 * on rnc0 (10.77.0.1/24), the only interface the controllers send from.
 */
class DiscoveryJobsTest {

    /**
     * A status role with 1 as its fourth argument; the shipped device status is 2, binary 10, so
     * bit 1 is set and bit 0 is not, which the first case uses to find both devices and then none.
     */
    private static final RoleInfo DEVICE_STATUS_BIT_1 = new RoleInfo("1.3.6.1.2.1.25.3.2.1.5", -1, true, 1);

    /**
     * Filled by printers() and closed after each case, so the next case can start agents on the
     * same addresses.
     */
    private final List<PrinterAgent> agents = new ArrayList<PrinterAgent>();

    @AfterEach
    void stop() throws Exception {
        for (PrinterAgent agent : agents) {
            agent.close();
        }
    }

    /** Starts the stand-in at .11 and, at .12, a second printer or the first one's second address. */
    private void printers(boolean twoDevices) throws Exception {
        agents.add(TestPrinters.start("10.77.0.11", TestPrinters.DATA));
        // With twoDevices the second agent differs in the physical address of interface 1;
        // otherwise both answer with the same data, which the broadcast controller reports as one
        // device.
        agents.add(TestPrinters.start("10.77.0.12", twoDevices
            ? TestPrinters.dataWith("1.3.6.1.2.1.2.2.1.6.1", "1.3.6.1.2.1.2.2.1.6.1 ro HEX 02:00:00:00:00:12")
            : TestPrinters.DATA));
    }

    /** What a listener hears: the devices, then the finish as a null entry. */
    static class Recorder implements DiscoveryListener {

        final List<DiscoveryEvent> events = new ArrayList<DiscoveryEvent>();

        final CountDownLatch finished = new CountDownLatch(1);

        /**
         * Synchronized with discoveryFinished and addresses(), since the controllers call back
         * from their own threads while the test reads the list.
         */
        public synchronized void onDiscovery(DiscoveryEvent event) {
            events.add(event);
        }

        public synchronized void discoveryFinished(DiscoveryEvent event) {
            // The finish is stored as a null entry so its place among the devices can be checked;
            // the latch lets the test wait for it.
            events.add(null);
            finished.countDown();
        }

        synchronized Set<InetAddress> addresses() {
            // Every entry before the last is a device; a repeated address makes the add return
            // false and fails the case.
            assertNull(events.get(events.size() - 1), "the finish comes last");
            Set<InetAddress> ret = new HashSet<InetAddress>();
            for (int i = 0; i < events.size() - 1; i++) {
                assertTrue(ret.add(events.get(i).getAddress()), "each device once");
            }
            return ret;
        }
    }

    /** Runs a discovery as the service does: cancelled once the option's time is up. */
    private static Recorder discover(ParamController controller, DiscoveryTypeOption option, RoleInfo... roles)
        throws Exception {
        Recorder recorder = new Recorder();
        // A null return means processAsync accepted the request; refusals come back as an error
        // object instead.
        assertNull(controller.processAsync(new SNMPOption(), option, TestPrinters.param(roles), "test", 0, null,
            recorder));
        // Matches the 1000 given to the options, after which cancel must still find the discovery
        // running and return true.
        Thread.sleep(1000);
        assertTrue(((Cancellable) controller).cancel());
        assertTrue(recorder.finished.await(5, TimeUnit.SECONDS));
        // The second cancel returns false, and the short sleep leaves time for a late second
        // finish to show up in the count.
        assertFalse(((Cancellable) controller).cancel(), "a second cancel");
        Thread.sleep(100);
        assertEquals(1, recorder.events.stream().filter(e -> e == null).count(), "one finish");
        return recorder;
    }

    private static BroadcastOption broadcast() throws Exception {
        return new BroadcastOption(InetAddress.getByName("10.77.0.255"), 1000);
    }

    private static Set<InetAddress> addresses(String... addresses) throws Exception {
        Set<InetAddress> ret = new HashSet<InetAddress>();
        for (String address : addresses) {
            ret.add(InetAddress.getByName(address));
        }
        return ret;
    }

    @Test
    void broadcastFindsEachDeviceWhoseConditionHasTheFlagBit() throws Exception {
        printers(true);
        Recorder found = discover(new BroadcastDiscoveryParamController(), broadcast(), DEVICE_STATUS_BIT_1);
        assertEquals(addresses("10.77.0.11", "10.77.0.12"), found.addresses());
        // The condition value of the first device found is its device status, 2.
        assertEquals(2, found.events.get(0).getProperties()[0].getValue());
        // the device status 2 lacks bit 0
        RoleInfo bit0 = new RoleInfo("1.3.6.1.2.1.25.3.2.1.5", -1, true, 0);
        assertTrue(discover(new BroadcastDiscoveryParamController(), broadcast(), bit0).addresses().isEmpty());
    }

    @Test
    void oneDeviceWithTwoAddressesIsReportedOnce() throws Exception {
        printers(false);
        assertEquals(1, discover(new BroadcastDiscoveryParamController(), broadcast(), DEVICE_STATUS_BIT_1)
            .addresses().size());
    }

    @Test
    void integerBroadcastReportsIntegerConditionValues() throws Exception {
        printers(true);
        Recorder found = discover(new IntegerBroadcastDiscoveryParamController(), broadcast(),
            role("1.3.6.1.2.1.25.3.2.1.5", -1, true));
        assertEquals(addresses("10.77.0.11", "10.77.0.12"), found.addresses());
        // The second device reports the same status, 2, as an Integer.
        assertEquals(2, found.events.get(1).getProperties()[0].getValue());
        // The role at 1.3.6.1.2.1.1.5 reads as text ("printer-2f" in ReadJobsTest), so no device
        // has an integer condition to report.
        assertTrue(discover(new IntegerBroadcastDiscoveryParamController(), broadcast(),
            role("1.3.6.1.2.1.1.5", -1, false)).addresses().isEmpty());
    }

    @Test
    void pingsweepFindsTheDevicesOfTheRange() throws Exception {
        printers(true);
        // The range .2 to .14 covers both agents; .13 has none and stays silent.
        PingsweepOption range = new PingsweepOption(InetAddress.getByName("10.77.0.2"),
            InetAddress.getByName("10.77.0.14"), InetAddress.getByName("255.255.255.0"), 1000);
        assertEquals(addresses("10.77.0.11", "10.77.0.12"),
            discover(new PingsweepDiscoveryParamController(), range, DEVICE_STATUS_BIT_1).addresses());
    }

    @Test
    void pingsweepSkipsTheBroadcastAddress() throws Exception {
        printers(true);
        // the printers would answer a request to 10.77.0.255
        PingsweepOption range = new PingsweepOption(InetAddress.getByName("10.77.0.250"),
            InetAddress.getByName("10.77.0.255"), InetAddress.getByName("255.255.255.0"), 1000);
        assertTrue(discover(new PingsweepDiscoveryParamController(), range, DEVICE_STATUS_BIT_1).addresses().isEmpty());
    }

    @Test
    void snmpV3BroadcastFindsEachAgentByItsReport() throws Exception {
        printers(false);
        // Unlike the broadcast case with the same two agents, where one device was reported, this
        // controller reports both addresses.
        assertEquals(addresses("10.77.0.11", "10.77.0.12"),
            discover(new BCDiscoveryV3DeviceParamController(), broadcast()).addresses());
    }

    @Test
    void wrongOptionsRolesAndListenersAreReturnedAsErrors() throws Exception {
        DiscoveryTypeOption range = new PingsweepOption(InetAddress.getByName("10.77.0.2"),
            InetAddress.getByName("10.77.0.3"), InetAddress.getByName("255.255.255.0"), 1000);
        ParamInfo noRoles = TestPrinters.param();
        ParamInfo roles = TestPrinters.param(DEVICE_STATUS_BIT_1);
        EventListener notADiscoveryListener = new EventListener() { };
        // Each row holds controller, option, parameter, listener and expected code. The wrong kind
        // of option gives UNSUPPORTED_OPTION, no roles gives WRONG_XML_DESCRIPTION, and a listener
        // that is not a DiscoveryListener gives UNEXPECTED; no agents are started for these.
        Object[][] cases = {
            {new BroadcastDiscoveryParamController(), range, roles, new Recorder(), RNCCommonErrorCode.UNSUPPORTED_OPTION},
            {new IntegerBroadcastDiscoveryParamController(), range, roles, new Recorder(), RNCCommonErrorCode.UNSUPPORTED_OPTION},
            {new PingsweepDiscoveryParamController(), broadcast(), roles, new Recorder(), RNCCommonErrorCode.UNSUPPORTED_OPTION},
            {new BCDiscoveryV3DeviceParamController(), range, roles, new Recorder(), RNCCommonErrorCode.UNSUPPORTED_OPTION},
            {new BroadcastDiscoveryParamController(), broadcast(), noRoles, new Recorder(), RNCCommonErrorCode.WRONG_XML_DESCRIPTION},
            {new IntegerBroadcastDiscoveryParamController(), broadcast(), noRoles, new Recorder(), RNCCommonErrorCode.WRONG_XML_DESCRIPTION},
            {new PingsweepDiscoveryParamController(), range, noRoles, new Recorder(), RNCCommonErrorCode.WRONG_XML_DESCRIPTION},
            {new BroadcastDiscoveryParamController(), broadcast(), roles, notADiscoveryListener, RNCCommonErrorCode.UNEXPECTED},
            {new PingsweepDiscoveryParamController(), range, roles, notADiscoveryListener, RNCCommonErrorCode.UNEXPECTED},
            {new BCDiscoveryV3DeviceParamController(), broadcast(), roles, notADiscoveryListener, RNCCommonErrorCode.UNEXPECTED},
        };
        for (Object[] row : cases) {
            // The failure message names the controller and option of the row.
            assertEquals(row[4], ((ParamController) row[0]).processAsync(new SNMPOption(), (DiscoveryTypeOption) row[1],
                (ParamInfo) row[2], "test", 0, null, (EventListener) row[3]).getErrorCode(), row[0] + " " + row[1]);
        }
    }

    @Test
    void theResponseManagerDeliversEveryQueuedDeviceBeforeTheFinish() throws Exception {
        // Each delivery takes 50 ms, so the three queued devices are still waiting when the
        // timeout is queued behind them.
        Recorder recorder = new Recorder() {
            public synchronized void onDiscovery(DiscoveryEvent event) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    throw new IllegalStateException(ie);
                }
                super.onDiscovery(event);
            }
        };
        DiscoveryResponseManager manager = new DiscoveryResponseManager(recorder);
        // The worker is started before anything is queued and delivers to the listener from its
        // own thread.
        manager.startWorker();
        for (int i = 1; i <= 3; i++) {
            manager.setResponse(new DiscoveryEvent(this, null, 0, null, "Discovery",
                InetAddress.getByName("10.77.0." + i), null, null));
        }
        // The timeout still lets the three earlier devices through before the finish, while the
        // device queued after it is never delivered, as the asserted address set shows.
        manager.setTimeout(new DiscoveryEvent(this, null, 0, null, "Discovery", null, null, null));
        manager.setResponse(new DiscoveryEvent(this, null, 0, null, "Discovery",
            InetAddress.getByName("10.77.0.9"), null, null));
        assertTrue(recorder.finished.await(5, TimeUnit.SECONDS));
        assertEquals(addresses("10.77.0.1", "10.77.0.2", "10.77.0.3"), recorder.addresses());
    }
}
