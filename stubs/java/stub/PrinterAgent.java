/*
 * Loads the data file into an OID-sorted map plus a set of read-only OIDs, then serves them
 * through SNMP4J, which calls processPdu for each request. GET and SET look up exact OIDs; GETNEXT
 * and GETBULK walk the map's order through next. A SET changes the map only when every binding in
 * the request has passed its checks.
 */
package stub;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportStateReference;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.AssignableFromString;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * STAND-IN for a printer's SNMP agent, not part of the plug-ins. It serves the instances of a MIB
 * data file (one line per instance: OID, ro or rw, type, value) on an address, port 161, to GET,
 * GETNEXT, GETBULK and SET under SNMPv1 and v2c with the community "public", and keeps what a SET
 * writes. SNMPv3 requests are answered, by SNMP4J's MPv3 and USM, with the REPORTs of an agent
 * that knows no user. It hears the broadcasts of its subnet as well and answers them from its own
 * address.
 * <p>
 * Usage: java stub.PrinterAgent address [data file, default stubs/printer.mib]
 */
public class PrinterAgent implements CommandResponder, Closeable {

    /** the data file's type names */
    private static final Map<String, Integer> SYNTAXES = Map.of("INTEGER", SMIConstants.SYNTAX_INTEGER32,
        "STRING", SMIConstants.SYNTAX_OCTET_STRING, "OID", SMIConstants.SYNTAX_OBJECT_IDENTIFIER,
        "IPADDRESS", SMIConstants.SYNTAX_IPADDRESS, "COUNTER32", SMIConstants.SYNTAX_COUNTER32,
        "GAUGE32", SMIConstants.SYNTAX_GAUGE32, "TIMETICKS", SMIConstants.SYNTAX_TIMETICKS);

    private final TreeMap<OID, Variable> values = new TreeMap<OID, Variable>();

    private final Set<OID> readOnly = new HashSet<OID>();

    private final Snmp snmp;

    public PrinterAgent(InetAddress address, Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile)) {
            String[] field = line.trim().split("\\s+", 4);
            if (field[0].isEmpty() || field[0].startsWith("#")) {
                continue;
            }
            OID oid = new OID(field[0]);
            values.put(oid, parse(field[2], (field.length > 3) ? field[3] : ""));
            if ("ro".equals(field[1])) {
                readOnly.add(oid);
            }
        }
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        OctetString engineId = new OctetString(MPv3.createLocalEngineID(new OctetString(address.getHostAddress())));
        dispatcher.addMessageProcessingModel(new MPv3(new USM(SecurityProtocols.getInstance(), engineId, 0)));
        snmp = new Snmp(dispatcher);
        final DefaultUdpTransportMapping unicast = new DefaultUdpTransportMapping(new UdpAddress(address, 161), true);
        snmp.addTransportMapping(unicast);
        InetAddress broadcast = broadcastOf(address);
        if (broadcast != null && !broadcast.isAnyLocalAddress()) {
            // A socket bound to the agent's address does not hear broadcasts; this one does (the
            // agents of a subnet share it), and its answers leave from the agent's address.
            snmp.addTransportMapping(new DefaultUdpTransportMapping(new UdpAddress(broadcast, 161), true) {
                @Override
                public void sendMessage(UdpAddress target, byte[] message, TransportStateReference reference,
                    long timeout, int retries) throws IOException {
                    unicast.sendMessage(target, message, reference, timeout, retries);
                }
            });
        }
        snmp.addCommandResponder(this);
        snmp.listen();
    }

    public static void main(String[] args) throws Exception {
        new PrinterAgent(InetAddress.getByName(args[0]), Paths.get((args.length > 1) ? args[1] : "stubs/printer.mib"));
        System.out.println("Stand-in printer agent on " + args[0] + ":161");
        Thread.currentThread().join();
    }

    public void close() throws IOException {
        snmp.close();
    }

    public synchronized <A extends Address> void processPdu(CommandResponderEvent<A> event) {
        if (!"public".equals(new String(event.getSecurityName()))) {
            return;
        }
        event.setProcessed(true);
        PDU request = event.getPDU();
        boolean v1 = event.getMessageProcessingModel() == MessageProcessingModel.MPv1;
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        List<VariableBinding> answer = new ArrayList<VariableBinding>();
        int errorStatus = PDU.noError;
        int errorIndex = 0;
        int repeaters = request.size();
        if (request.getType() == PDU.GETBULK) {
            repeaters = Math.max(0, request.size() - Math.max(0, request.getNonRepeaters()));
        }
        for (int i = 0; i < request.size() && errorStatus == PDU.noError; i++) {
            OID oid = request.get(i).getOid();
            VariableBinding vb = null;
            if (request.getType() == PDU.GET) {
                Variable value = values.get(oid);
                // Whether an object exists is judged only from the file's instances, that is,
                // whether any OID lies under this one without its last part. A real agent goes by
                // the objects its MIB defines, so here an object that has no instance in the file
                // gives noSuchObject.
                vb = (value != null) ? new VariableBinding(oid, value)
                    : new VariableBinding(oid, hasObject(oid) ? Null.noSuchInstance : Null.noSuchObject);
            } else if (request.getType() == PDU.SET) {
                Variable value = values.get(oid);
                if (value == null || readOnly.contains(oid)) {
                    errorStatus = (value == null) ? (v1 ? PDU.noSuchName : PDU.noCreation)
                        : (v1 ? PDU.readOnly : PDU.notWritable);
                } else if (value.getSyntax() != request.get(i).getSyntax()) {
                    errorStatus = v1 ? PDU.badValue : PDU.wrongType;
                }
                vb = request.get(i);
            } else if (request.getType() == PDU.GETNEXT || i < request.size() - repeaters) {
                vb = next(oid);
            }
            if (vb != null && vb.isException() && v1) {
                errorStatus = PDU.noSuchName;
            }
            errorIndex = i + 1;
            if (vb != null) {
                answer.add(vb);
            }
        }
        if (errorStatus != PDU.noError) {
            response.setErrorStatus(errorStatus);
            response.setErrorIndex(errorIndex);
        } else {
            if (request.getType() == PDU.SET) {
                for (VariableBinding vb : answer) {
                    values.put(vb.getOid(), vb.getVariable());
                    System.out.println("Stand-in printer agent: set " + vb);
                }
            }
            // GETBULK: the repeaters, row by row, until every one has reached the end of the MIB
            List<VariableBinding> row = new ArrayList<VariableBinding>(
                request.getVariableBindings().subList(request.size() - repeaters, request.size()));
            for (int r = 0; request.getType() == PDU.GETBULK && r < request.getMaxRepetitions() && !row.isEmpty(); r++) {
                boolean more = false;
                for (int k = 0; k < row.size(); k++) {
                    row.set(k, next(row.get(k).getOid()));
                    more |= !row.get(k).isException();
                }
                answer.addAll(row);
                if (!more) {
                    break;
                }
            }
            response.setVariableBindings(answer);
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
                event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
        } catch (MessageException me) {
            System.err.println("Cannot answer " + event.getPeerAddress() + ": " + me.getMessage());
        }
    }

    /** The next instance after an OID, or endOfMibView. */
    private VariableBinding next(OID oid) {
        Map.Entry<OID, Variable> entry = values.higherEntry(oid);
        return (entry == null) ? new VariableBinding(oid, Null.endOfMibView)
            : new VariableBinding(entry.getKey(), entry.getValue());
    }

    /** Whether an instance of the object the OID names exists (the OID without its last part). */
    private boolean hasObject(OID oid) {
        OID object = oid.trim();
        Map.Entry<OID, Variable> entry = values.higherEntry(object);
        return entry != null && entry.getKey().startsWith(object);
    }

    private static Variable parse(String type, String text) {
        if ("HEX".equals(type)) {
            return OctetString.fromHexString(text);
        }
        if ("COUNTER64".equals(type)) {
            return new Counter64(new BigInteger(text).longValue());
        }
        Variable ret = AbstractVariable.createFromSyntax(SYNTAXES.get(type));
        ((AssignableFromString) ret).setValue(text);
        return ret;
    }

    private static InetAddress broadcastOf(InetAddress address) throws IOException {
        NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
        for (int i = 0; networkInterface != null && i < networkInterface.getInterfaceAddresses().size(); i++) {
            InterfaceAddress interfaceAddress = networkInterface.getInterfaceAddresses().get(i);
            if (interfaceAddress.getAddress().equals(address)) {
                return interfaceAddress.getBroadcast();
            }
        }
        return null;
    }
}
