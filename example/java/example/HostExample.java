/*
 * Runs one plug-in controller from the command line the way the service would, and prints what
 * comes back. main turns the arguments into SNMP settings and a ParamInfo of roles. It then
 * creates the controller by class name, trying each module's controller package in turn. For the
 * Async operation, discover starts a discovery, waits out the option's time, cancels it and waits
 * for the finished event. For any other operation, main calls process<operation> by reflection and
 * prints the result through print.
 */
package example;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.Cancellable;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamControllerResult;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.ParamInfo;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.RoleInfo;
import jp.co.velralio.xgp.rncj.common.ManagedProperty;
import jp.co.velralio.xgp.rncj.common.TargetDeviceInfo;
import jp.co.velralio.xgp.rncj.common.discovery.BroadcastOption;
import jp.co.velralio.xgp.rncj.common.discovery.DiscoveryEvent;
import jp.co.velralio.xgp.rncj.common.discovery.DiscoveryListener;
import jp.co.velralio.xgp.rncj.common.discovery.DiscoveryTypeOption;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPOption;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPServiceException;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.PingsweepOption;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.RNCUtility;
import jp.co.velralio.xgp.rncj.extension.gdm.snmp.OperationTableOption;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolOption;

/**
 * EXAMPLE of the device-management service's part, not part of the plug-ins: it loads one
 * controller, calls one operation as the service would and prints what comes back.
 * <pre>
 * java example.HostExample controller operation address role... [-v1] [-community name]
 *      [-timeout ms] [-value type:text] [-index n]
 *   controller  class name, e.g. AsciiStringParamController
 *   operation   Default, Set, Reset, MacAddress, ...: calls process&lt;operation&gt;;
 *               Async: a discovery, cancelled once the option's time is up
 *   address     the device; for Async the broadcast address, or start-end/mask for a ping sweep
 *   role        oid[:index][:table][:bit=n], e.g. 1.3.6.1.2.1.1.1:0
 *   -value      int:5, long:5, ip:10.77.0.1, hex:00:01, text:abc (wrapped with -index in an
 *               OperationTableOption)
 * </pre>
 */
public class HostExample {

    public static void main(String[] args) throws Exception {
        List<RoleInfo> roles = new ArrayList<RoleInfo>();
        int version = SnmpProtocolOption.VERSION_2C;
        String community = "public";
        long timeout = 3000;
        Object value = null;
        int index = -1;
        // The options start at args[3] because args[0] to args[2] are the controller, the
        // operation and the address. Each flag uses up the next argument through ++i, and any
        // argument that is not a flag is read as a role.
        for (int i = 3; i < args.length; i++) {
            if ("-v1".equals(args[i])) {
                version = SnmpProtocolOption.VERSION_1;
            } else if ("-community".equals(args[i])) {
                community = args[++i];
            } else if ("-timeout".equals(args[i])) {
                timeout = Long.parseLong(args[++i]);
            } else if ("-value".equals(args[i])) {
                value = parseValue(args[++i]);
            } else if ("-index".equals(args[i])) {
                index = Integer.parseInt(args[++i]);
            } else {
                // Part 0 is the OID, and each later part is "table", "bit=n" or an index. For
                // example, "1.3.6.1.2.1.2.2.1.2:table:bit=3" gives index -1, table true and flag
                // 3, while "1.3.6.1.2.1.1.1:0" gives index 0. If two numeric parts are given, the
                // later one wins.
                String[] part = args[i].split(":");
                int roleIndex = -1;
                boolean table = false;
                int bit = 0;
                for (int k = 1; k < part.length; k++) {
                    if ("table".equals(part[k])) {
                        table = true;
                    } else if (part[k].startsWith("bit=")) {
                        bit = Integer.parseInt(part[k].substring(4));
                    } else {
                        roleIndex = Integer.parseInt(part[k]);
                    }
                }
                roles.add(new RoleInfo(part[0], roleIndex, table, bit));
            }
        }
        SNMPOption snmpOption = new SNMPOption(version, community);
        snmpOption.setTimeout(timeout);
        ParamController controller = null;
        for (String module : new String[] {"dm", "gdm", "im", "mdm", "sdip"}) {
            try {
                controller = (ParamController) Class.forName("jp.co.velralio.xgp.rncj.extension." + module
                    + ".snmp.controller." + args[0]).getConstructor().newInstance();
            } catch (ClassNotFoundException cnfe) {
                // in another module
            }
        }
        // Roles keep the order they had on the command line.
        ParamInfo paramInfo = new ParamInfo("param", roles.toArray(new RoleInfo[0]));
        if ("Async".equals(args[1])) {
            // The raw address text goes to discover, which decides between a ping sweep and a
            // broadcast.
            discover(controller, snmpOption, paramInfo, args[2], timeout);
        } else {
            InetAddress address = InetAddress.getByName(args[2]);
            // getMethod needs a public method with exactly these four parameter types, or it
            // throws NoSuchMethodException. The base class's processSet exists but throws
            // UnsupportedOperationException, which reaches the catch below wrapped in an
            // InvocationTargetException.
            Method method = controller.getClass().getMethod("process" + args[1], SnmpProtocolOption.class,
                TargetDeviceInfo.class, ParamInfo.class, Object.class);
            try {
                // An index of -1 means no -index was given, so the value goes through as it is.
                // For example, "-value int:5 -index 2" passes OperationTableOption(2, 5).
                ParamControllerResult result = (ParamControllerResult) method.invoke(controller,
                    snmpOption.toSnmpProtocolOption(address), new TargetDeviceInfo(address), paramInfo,
                    (index == -1) ? value : new OperationTableOption(index, value));
                // The error is null when the operation succeeded.
                System.out.println("error: " + result.getError());
                for (int i = 0; i < result.size(); i++) {
                    print(result.get(i));
                }
            } catch (InvocationTargetException ite) {
                System.out.println("thrown: " + ite.getCause());
            }
        }
        // Ends the JVM even if threads started by the controller are still alive.
        System.exit(0);
    }

    private static void discover(ParamController controller, SNMPOption snmpOption, ParamInfo paramInfo,
        String target, long timeout) throws Exception {
        DiscoveryTypeOption option;
        if (target.contains("-")) {
            String[] range = target.split("[-/]");
            option = new PingsweepOption(InetAddress.getByName(range[0]), InetAddress.getByName(range[1]),
                InetAddress.getByName(range[2]), timeout);
        } else {
            option = new BroadcastOption(InetAddress.getByName(target), timeout);
        }
        // discoveryFinished counts this down, so the wait after cancel lasts until the end event
        // arrives.
        final CountDownLatch finished = new CountDownLatch(1);
        DiscoveryListener listener = new DiscoveryListener() {
            public void onDiscovery(DiscoveryEvent event) {
                System.out.println("found: " + event.getAddress().getHostAddress());
                // The properties may be null, so the loop checks for that before each step.
                for (int i = 0; event.getProperties() != null && i < event.getProperties().length; i++) {
                    print(event.getProperties()[i]);
                }
            }

            public void discoveryFinished(DiscoveryEvent event) {
                System.out.println("finished: " + event.getError());
                finished.countDown();
            }
        };
        // A null return means the requests went out. Any error is printed without cancelling
        // anything.
        SNMPServiceException error =
            controller.processAsync(snmpOption, option, paramInfo, "HostExample", 0, null, listener);
        if (error != null) {
            System.out.println("error: " + error);
            return;
        }
        // Sleeps for the option's own time, then cancels. The cast requires the controller to
        // implement Cancellable.
        Thread.sleep((option instanceof PingsweepOption) ? ((PingsweepOption) option).getCancelTime()
            : ((BroadcastOption) option).getTimeout());
        ((Cancellable) controller).cancel();
        // Waits at most 10 seconds for the finished event and then returns whether or not it came.
        finished.await(10, TimeUnit.SECONDS);
    }

    private static Object parseValue(String text) throws Exception {
        // The type is the text before the first colon, and the rest is kept whole, so "hex:00:01"
        // gives type "hex" and value "00:01". Text without a colon throws
        // StringIndexOutOfBoundsException.
        String type = text.substring(0, text.indexOf(':'));
        String value = text.substring(type.length() + 1);
        switch (type) {
            case "int":
                return Integer.valueOf(value);
            case "long":
                return Long.valueOf(value);
            case "ip":
                return InetAddress.getByName(value);
            case "hex":
                // n bytes written as two hex digits with one separator between them take 3n-1
                // characters, hence (length+1)/3. For example, "00:01" has length 5 and gives 2
                // bytes, taken from characters 0-1 and 3-4. The separator itself is never checked.
                byte[] bytes = new byte[(value.length() + 1) / 3];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) Integer.parseInt(value.substring(3 * i, 3 * i + 2), 16);
                }
                return bytes;
            // "text" and any unknown type both end up here as ASCII bytes.
            default:
                return value.getBytes(StandardCharsets.US_ASCII);
        }
    }

    private static void print(ManagedProperty property) {
        Object value = property.getValue();
        if (value instanceof byte[]) {
            // Byte arrays print as hex pairs joined by ':'.
            value = "hex " + RNCUtility.toHexString((byte[]) value, ':');
        } else if (value instanceof Map) {
            // A Map is copied into a TreeMap so its entries print in key order, which requires
            // keys that can be compared with each other.
            value = new TreeMap<Object, Object>((Map<?, ?>) value);
        }
        System.out.println(property.getName() + "[" + property.getIdentifier() + "] = " + value + " ("
            + property.getError() + ")");
    }
}
