/*
 * Helpers the device tests share: start a PrinterAgent on an address with a MIB data file, write
 * edited copies of that file, and build the options, roles and parameters the controllers take.
 * Options get a timeout of 1000 and a retry count of 0, so a device that never answers fails a
 * read after one attempt.
 */
package jp.co.velralio.xgp.rncj;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.ParamInfo;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.RoleInfo;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPOption;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolOption;
import stub.PrinterAgent;

/**
 * Stand-in printers for the tests, which run in the network namespace of stubs/bin/java.
 */
public final class TestPrinters {

    /**
     * The address option() targets; the cases start their agent here unless they need a second
     * one.
     */
    public static final String ADDRESS = "10.77.0.11";

    public static final Path DATA = Paths.get("stubs/printer.mib");

    private TestPrinters() {
    }

    public static PrinterAgent start(String address, Path data) throws IOException {
        return new PrinterAgent(InetAddress.getByName(address), data);
    }

    /** A copy of the shipped data in which each line starting with a key OID is replaced ("" drops it). */
    public static Path dataWith(String... oidAndLine) throws IOException {
        List<String> lines = new ArrayList<String>();
        for (String line : Files.readAllLines(DATA)) {
            for (int i = 0; i < oidAndLine.length; i += 2) {
                if (line.startsWith(oidAndLine[i] + " ")) {
                    line = oidAndLine[i + 1];
                }
            }
            lines.add(line);
        }
        // A new temporary file on each call; this method does not delete it.
        Path ret = Files.createTempFile("printer", ".mib");
        Files.write(ret, lines);
        return ret;
    }

    public static SnmpProtocolOption option(String address, int version) throws IOException {
        SNMPOption option = new SNMPOption(version, "public");
        option.setTimeout(1000);
        option.setRetryCount(0);
        return option.toSnmpProtocolOption(InetAddress.getByName(address));
    }

    public static SnmpProtocolOption option() throws IOException {
        return option(ADDRESS, SnmpProtocolOption.VERSION_2C);
    }

    public static RoleInfo role(String oid, int index, boolean table) {
        return new RoleInfo(oid, index, table, 0);
    }

    public static ParamInfo param(RoleInfo... roles) {
        return new ParamInfo("param", roles);
    }
}
