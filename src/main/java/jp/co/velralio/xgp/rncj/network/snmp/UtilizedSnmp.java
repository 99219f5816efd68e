package jp.co.velralio.xgp.rncj.network.snmp;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.snmp4j.AbstractTarget;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.MutableStateReference;
import org.snmp4j.mp.PduHandle;
import org.snmp4j.mp.StateReference;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.SecurityStateReference;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import jp.co.velralio.xgp.rncj.common.log.RNCLogger;
import jp.co.velralio.xgp.rncj.common.log.RNCLoggerFactory;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolErrorCode;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolOption;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpSetParameter;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpWrapperException;
import jp.co.velralio.xgp.rncj.protocol.snmp.constants.SnmpType;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.AuthFailureReportListener;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBInstance;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBObject;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponse;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponseEvent;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponseListener;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.SnmpSecurityParameter;

/**
 * The SNMP manager of the plug-ins, one socket on SNMP4J.
 * <p>
 * A device that does not answer in time gives a MIBResponse whose error is NO_RESPONSE; a device's
 * error-status gives its number. An OID the device lacks (noSuchName under SNMPv1, noSuchObject or
 * noSuchInstance under SNMPv2c, or a walk that finds no instance under the OID) gives noSuchName,
 * so that the controllers try their next role. SnmpNetworkException is for sockets that fail and
 * OIDs that are not OIDs.
 */
public class UtilizedSnmp {

    /** Logger. */
    private static RNCLogger logger = RNCLoggerFactory.getLogger(UtilizedSnmp.class, "rncj_snmp_core");

    /** default of the bindings one request may ask for */
    private static final int DEFAULT_MAX_VARIABLE_BINDINGS = 60;

    /**
     * Opened and listening from construction on; every request, synchronous or not, goes through
     * this one socket.
     */
    private final Snmp snmp;

    /** bindings one request may ask for: OIDs x repetitions for GETBULK */
    private int maxVariableBindings = DEFAULT_MAX_VARIABLE_BINDINGS;

    /** forwarders of the asynchronous answers, one a listener */
    private final Map<MIBResponseListener, ResponseForwarder> forwarders =
        new HashMap<MIBResponseListener, ResponseForwarder>();

    /**
     * Constructor for SNMPv1 and v2c; UtilizedSnmpFactory creates the instances.
     *
     * @param local the interface address to bind to, null for any
     * @throws SnmpNetworkException CANNOT_INITIALIZE if no socket opens
     */
    UtilizedSnmp(InetAddress local) throws SnmpNetworkException {
        // With no dispatcher, Snmp builds its own with its default message processing models.
        this.snmp = open(local, null);
    }

    /**
     * Constructor of an SNMPv3 sender for discovery: every REPORT a device sends back (unknown
     * engine ID, unknown user) goes to the listener with the device's address and engine ID, even
     * when several devices answer one broadcast request. No REPORT is answered.
     *
     * @param local the interface address to bind to
     * @param broadcast the broadcast address the requests go to (given with each request)
     * @param securityName the user name the requests carry
     * @param reportListener listener of the REPORTs
     * @throws SnmpNetworkException CANNOT_INITIALIZE if no socket opens
     */
    public UtilizedSnmp(InetAddress local, InetAddress broadcast, String securityName,
        final AuthFailureReportListener reportListener) throws SnmpNetworkException {
        // A new local engine ID for each instance, with engine boots 0.
        USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
        // Knowing the user lets USM accept the REPORTs that carry its name.
        usm.addUser(new UsmUser(new OctetString(securityName), null, null, null, null));
        // SNMP4J matches only the first answer to a message; the REPORTs of the other devices are
        // seen here, before that match.
        MPv3 mpv3 = new MPv3(usm) {
            @Override
            public <A extends Address> Integer validatePreparedPDU(OctetString securityName, Integer32 securityLevel,
                ScopedPDU scopedPdu, MPv3.HeaderData header, OctetString securityEngineID, SecurityModel secModel,
                StateReference<A> stateReference, SecurityStateReference secStateReference, PduHandle sendPduHandle,
                MutableStateReference<A> mutableStateReference, StatusInformation statusInformation) {
                // Only REPORTs from IP peers reach the listener; other PDUs, or peers of another
                // address kind, pass on untouched.
                if (scopedPdu.getType() == PDU.REPORT && stateReference.getAddress() instanceof IpAddress) {
                    reportListener.onReport(((IpAddress) stateReference.getAddress()).getInetAddress(),
                        securityEngineID.toHexString());
                }
                // Always handed on, so SNMP4J still matches the first answer to its request as
                // usual.
                return super.validatePreparedPDU(securityName, securityLevel, scopedPdu, header, securityEngineID,
                    secModel, stateReference, secStateReference, sendPduHandle, mutableStateReference,
                    statusInformation);
            }
        };
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        // This dispatcher holds MPv3 alone, so this instance handles SNMPv3 messages only.
        dispatcher.addMessageProcessingModel(mpv3);
        this.snmp = open(local, dispatcher);
        // Replaces the report handling of Snmp with one that does nothing, so no REPORT leads to a
        // further message.
        this.snmp.setReportHandler(new Snmp.ReportHandler() {
            public <A extends Address> void processReport(PduHandle pduHandle,
                CommandResponderEvent<A> event) {
                // already passed to the listener
            }
        });
    }

    private static Snmp open(InetAddress local, MessageDispatcherImpl dispatcher) throws SnmpNetworkException {
        try {
            // Port 0 lets the system pick a free port; a null local address binds every interface.
            DefaultUdpTransportMapping transport = (local == null) ? new DefaultUdpTransportMapping()
                : new DefaultUdpTransportMapping(new UdpAddress(local, 0));
            Snmp ret = (dispatcher == null) ? new Snmp(transport) : new Snmp(dispatcher, transport);
            // Starts receiving; without it no answer would ever arrive.
            ret.listen();
            return ret;
        } catch (IOException ioe) {
            // Logged here and given to the caller as CANNOT_INITIALIZE.
            String message = "Cannot open a socket on " + local + ": " + ioe.getMessage();
            logger.warn(message);
            throw new SnmpNetworkException(SnmpNetworkErrorCode.CANNOT_INITIALIZE, message);
        }
    }

    public int getMaxVariableBindings() {
        return maxVariableBindings;
    }

    /**
     * Not checked: in walk, a value below the number of active columns, even 0 or less, still
     * gives one repetition.
     */
    public void setMaxVariableBindings(int maxVariableBindings) {
        this.maxVariableBindings = maxVariableBindings;
    }

    /**
     * Walks every instance under an OID (a table column or table): GETNEXT under SNMPv1, GETBULK
     * otherwise, until the walk leaves the subtree.
     *
     * @param option settings of the device
     * @param oid the OID
     * @return one MIBObject
     * @throws SnmpNetworkException if the OID is invalid or no request can be sent
     */
    public MIBResponse get(SnmpProtocolOption option, String oid) throws SnmpNetworkException {
        // GETBULK is turned into GETNEXT under SNMPv1 by walk.
        return walk(option, new String[] {oid}, PDU.GETBULK, true);
    }

    /**
     * Walks several OIDs side by side until each leaves its subtree.
     *
     * @param option settings of the device
     * @param oids the OIDs
     * @param bulk GETBULK (SNMPv2c and v3) with the repetitions of the option, else GETNEXT
     * @return one MIBObject per OID, in order
     * @throws SnmpNetworkException if an OID is invalid or no request can be sent
     */
    public MIBResponse get(SnmpProtocolOption option, String[] oids, boolean bulk) throws SnmpNetworkException {
        return walk(option, oids, bulk ? PDU.GETBULK : PDU.GETNEXT, true);
    }

    /**
     * Reads a scalar without its index: one GETNEXT, whose instance is kept when it lies under the
     * OID.
     *
     * @param option settings of the device
     * @param oid the OID
     * @return one MIBObject
     * @throws SnmpNetworkException if the OID is invalid or no request can be sent
     */
    public MIBResponse getNonTable(SnmpProtocolOption option, String oid) throws SnmpNetworkException {
        // untilEnd false: one request, so only the first instance after the OID can be kept.
        return walk(option, new String[] {oid}, PDU.GETNEXT, false);
    }

    /**
     * Exactly one GETBULK (non-repeaters 0, repetitions of the option), its bindings sorted back to
     * the OID each continues; a binding past an OID's subtree ends that OID.
     *
     * @param option settings of the device
     * @param oids the OIDs
     * @return one MIBObject per OID, in order
     * @throws SnmpNetworkException if an OID is invalid or no request can be sent
     */
    public MIBResponse getBulkClassically(SnmpProtocolOption option, String[] oids) throws SnmpNetworkException {
        return walk(option, oids, PDU.GETBULK, false);
    }

    /**
     * One GET of an instance. Every caller asks for the single instance, so the flag changes
     * nothing.
     *
     * @param option settings of the device
     * @param instanceOid the instance OID
     * @param classically true
     * @return one MIBObject
     * @throws SnmpNetworkException if the OID is invalid or no request can be sent
     */
    public MIBResponse getClassically(SnmpProtocolOption option, String instanceOid, boolean classically)
        throws SnmpNetworkException {
        // Exactly one binding; a NULL or exception in the answer leaves the MIBObject empty, which
        // gives noSuchName.
        return single(option, PDU.GET, new VariableBinding(toOID(instanceOid)));
    }

    /**
     * One SET.
     *
     * @param option settings of the device
     * @param setParameter the instance, value and syntax
     * @return one MIBObject with the instance written
     * @throws SnmpNetworkException if the OID is invalid or no request can be sent
     */
    public MIBResponse setClassically(SnmpProtocolOption option, SnmpSetParameter setParameter)
        throws SnmpNetworkException {
        // toVariable takes only INTEGER32, OCTETSTRING, IPADDRESS and UNSIGNED32; any other type
        // throws IllegalArgumentException, not SnmpNetworkException.
        return single(option, PDU.SET, new VariableBinding(toOID(setParameter.getOid()), toVariable(setParameter)));
    }

    /**
     * Sends a GETNEXT without waiting; the address may be a broadcast address. Each device's answer
     * reaches the listener as its own event, the answers of one listener one at a time, and a
     * request without answer gives a NO_RESPONSE event once its time is up.
     *
     * @param option settings of the devices
     * @param oids the OIDs, null for none (SNMPv3 discovery)
     * @param handle handle of the request
     * @param listener the listener
     * @throws SnmpNetworkException INVALID_OID for a malformed OID, CANNOT_SEND if it cannot be sent
     */
    public void getNextClassically(SnmpProtocolOption option, String[] oids, Object handle,
        MIBResponseListener listener) throws SnmpNetworkException {
        PDU pdu = createPDU(option, PDU.GETNEXT);
        // null or empty oids send a GETNEXT with no bindings. A malformed OID throws INVALID_OID
        // before anything is registered.
        for (int i = 0; oids != null && i < oids.length; i++) {
            pdu.add(new VariableBinding(toOID(oids[i])));
        }
        ResponseForwarder forwarder;
        // Lookup and registration share one lock, so two sends for one listener share one
        // forwarder.
        synchronized (forwarders) {
            forwarder = forwarders.get(listener);
            if (forwarder == null) {
                forwarder = new ResponseForwarder(listener);
                forwarders.put(listener, forwarder);
            }
            // Recorded before sending, so a cancel during the send still finds it. The list only
            // grows; answered requests stay until cancel.
            forwarder.requests.add(pdu);
        }
        try {
            // On IOException the PDU stays in the forwarder's list and the caller gets
            // CANNOT_SEND.
            snmp.send(pdu, createTarget(option), handle, forwarder);
        } catch (IOException ioe) {
            String message = "Cannot send to " + option.getAddress() + ": " + ioe.getMessage();
            logger.warn(message);
            throw new SnmpNetworkException(SnmpNetworkErrorCode.CANNOT_SEND, message);
        }
    }

    /**
     * Ends the listener's requests; it hears nothing more, not even an answer being delivered when
     * this is called, which is waited for.
     *
     * @param listener the listener
     * @throws SnmpNetworkException never here
     */
    public void cancel(MIBResponseListener listener) throws SnmpNetworkException {
        ResponseForwarder forwarder;
        synchronized (forwarders) {
            // Removed first, so a later send for this listener builds a new forwarder that this
            // cancel does not touch.
            forwarder = forwarders.remove(listener);
        }
        if (forwarder != null) {
            // onResponse delivers under this same lock, so this waits for a delivery in progress;
            // after it, none is delivered.
            synchronized (listener) {
                forwarder.cancelled = true;
            }
            for (PDU pdu : forwarder.requests) {
                // Drops each request from SNMP4J so it is neither retried nor timed out.
                snmp.cancel(pdu, forwarder);
            }
        }
    }

    /**
     * Releases the socket.
     *
     * @throws SnmpNetworkException if it cannot be closed
     */
    public void close() throws SnmpNetworkException {
        try {
            snmp.close();
        } catch (IOException ioe) {
            // Reported as CANNOT_SEND; no code exists for closing.
            throw new SnmpNetworkException(SnmpNetworkErrorCode.CANNOT_SEND, "Cannot close: " + ioe.getMessage());
        }
    }

    /**
     * Walks OIDs side by side. A column ends at an exception (endOfMibView, ...), at an instance
     * outside its OID, or, under SNMPv1, where the device answers noSuchName for it.
     *
     * @param option settings of the device
     * @param oids the OIDs
     * @param type GETNEXT or GETBULK (GETNEXT under SNMPv1)
     * @param untilEnd walk until every column has ended, else send one request
     * @return one MIBObject per OID
     */
    private MIBResponse walk(SnmpProtocolOption option, String[] oids, int type, boolean untilEnd)
        throws SnmpNetworkException {
        OID[] roots = new OID[oids.length];
        OID[] last = new OID[oids.length];
        List<List<MIBInstance>> columns = new ArrayList<List<MIBInstance>>();
        // Column numbers in request order: binding k of a request belongs to column active.get(k).
        List<Integer> active = new ArrayList<Integer>();
        for (int i = 0; i < oids.length; i++) {
            roots[i] = toOID(oids[i]);
            // Starting at the root, the first request asks for the first instance after the OID.
            last[i] = roots[i];
            columns.add(new ArrayList<MIBInstance>());
            active.add(i);
        }
        if (option.getVersion() == SnmpProtocolOption.VERSION_1) {
            // SNMPv1 has no GETBULK.
            type = PDU.GETNEXT;
        }
        // Ends when every column has ended, or after one round when untilEnd is false.
        while (!active.isEmpty()) {
            PDU pdu = createPDU(option, type);
            for (int c : active) {
                pdu.add(new VariableBinding(last[c]));
            }
            if (type == PDU.GETBULK) {
                pdu.setNonRepeaters(0);
                // Caps OIDs x repetitions at maxVariableBindings, at least 1: with 60 and 4 active
                // columns an option of 25 gives min(25, 15) = 15; with 70 columns 60 / 70 = 0
                // gives 1.
                pdu.setMaxRepetitions(Math.max(1, Math.min(option.getMaxRepetitions(),
                    maxVariableBindings / active.size())));
            }
            PDU response = request(option, pdu);
            // No answer after the retries: the instances gathered so far are dropped.
            if (response == null) {
                return noResponse();
            }
            // errorIndex counts from 1 over the bindings sent, which match active one for one. An
            // index out of range falls to the error below.
            if (response.getErrorStatus() == PDU.noSuchName && response.getErrorIndex() > 0
                && response.getErrorIndex() <= active.size()) {
                // SNMPv1: that binding ran off the end of the MIB
                active.remove(response.getErrorIndex() - 1);
                // The other columns are asked again from the same last OIDs.
                continue;
            }
            if (response.getErrorStatus() != PDU.noError) {
                // Any other error-status ends the whole walk and drops what was gathered.
                return errorResponse(response.getErrorStatus());
            }
            // Indexed like active, not by column number.
            boolean[] ended = new boolean[active.size()];
            for (int i = 0; i < response.size(); i++) {
                // GETBULK interleaves repetitions: with active columns 0, 2 and 5, bindings 0 to 5
                // belong to 0, 2, 5, 0, 2, 5, so i % 3 finds the column.
                int k = i % active.size();
                int c = active.get(k);
                VariableBinding vb = response.get(i);
                if (ended[k]) {
                    continue;
                }
                // Ends a column at an exception or NULL, at an OID outside its root, or at one not
                // past the last kept, so a device that repeats or goes backwards cannot keep the
                // walk going forever.
                if (!isValue(vb) || !vb.getOid().startsWith(roots[c]) || vb.getOid().compareTo(last[c]) <= 0) {
                    ended[k] = true;
                    continue;
                }
                columns.get(c).add(toInstance(vb));
                last[c] = vb.getOid();
            }
            List<Integer> goOn = new ArrayList<Integer>();
            // An empty answer ends every column; a column goes on only when untilEnd and nothing
            // ended it.
            for (int k = 0; untilEnd && response.size() > 0 && k < active.size(); k++) {
                if (!ended[k]) {
                    goOn.add(active.get(k));
                }
            }
            active = goOn;
        }
        // Columns stay in the order of oids, each with noSuchName if it found nothing.
        return columnsResponse(columns, null);
    }

    /**
     * Sends one request and gives the instances of its answer as one MIBObject.
     */
    private MIBResponse single(SnmpProtocolOption option, int type, VariableBinding vb) throws SnmpNetworkException {
        PDU pdu = createPDU(option, type);
        pdu.add(vb);
        PDU response = request(option, pdu);
        if (response == null) {
            return noResponse();
        }
        if (response.getErrorStatus() != PDU.noError) {
            return errorResponse(response.getErrorStatus());
        }
        // Only bindings with a value are kept.
        return columnsResponse(Collections.singletonList(instances(response)), null);
    }

    private PDU request(SnmpProtocolOption option, PDU pdu) throws SnmpNetworkException {
        try {
            ResponseEvent<UdpAddress> event = snmp.send(pdu, createTarget(option));
            // A timeout gives an event with a null response; both null cases become NO_RESPONSE in
            // the caller.
            return (event == null) ? null : event.getResponse();
        } catch (IOException ioe) {
            String message = "Cannot send to " + option.getAddress() + ": " + ioe.getMessage();
            logger.warn(message);
            throw new SnmpNetworkException(SnmpNetworkErrorCode.CANNOT_SEND, message);
        }
    }

    private static PDU createPDU(SnmpProtocolOption option, int type) {
        // SNMPv3 needs a ScopedPDU; v1 and v2c take a plain PDU.
        PDU pdu = (option.getVersion() == SnmpProtocolOption.VERSION_3) ? new ScopedPDU() : new PDU();
        pdu.setType(type);
        return pdu;
    }

    private static AbstractTarget<UdpAddress> createTarget(SnmpProtocolOption option) {
        // Always port 161, whatever the device.
        UdpAddress address = new UdpAddress(option.getAddress(), SnmpProtocolOption.PORT);
        AbstractTarget<UdpAddress> target;
        if (option.getVersion() == SnmpProtocolOption.VERSION_3) {
            target = new UserTarget<UdpAddress>();
            target.setAddress(address);
            target.setSecurityName(new OctetString(option.getSecurityName()));
            // Always noAuthNoPriv, so no keys are needed.
            target.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
        } else {
            target = new CommunityTarget<UdpAddress>(address, new OctetString(option.getCommunity()));
        }
        // VERSION_1 0, VERSION_2C 1 and VERSION_3 3 are SNMP4J's own version numbers, so they pass
        // straight through.
        target.setVersion(option.getVersion());
        // Timeout in ms per attempt: with 1000 ms and 2 retries, three attempts take about 3 s
        // before NO_RESPONSE.
        target.setTimeout(option.getTimeout());
        target.setRetries(option.getRetryCount());
        return target;
    }

    private static OID toOID(String oid) throws SnmpNetworkException {
        try {
            OID ret = new OID(oid);
            // An OID of a single arc is refused, as is anything the OID parser rejects; both give
            // INVALID_OID.
            if (ret.size() > 1) {
                return ret;
            }
        } catch (RuntimeException re) {
            // not an OID
        }
        throw new SnmpNetworkException(SnmpNetworkErrorCode.INVALID_OID, "Invalid OID: " + oid);
    }

    /** Whether a binding holds a value, not an exception or NULL. */
    private static boolean isValue(VariableBinding vb) {
        // SNMPv1 NULL and the v2c exceptions (noSuchObject, noSuchInstance, endOfMibView) both
        // count as no value.
        return !vb.isException() && vb.getVariable().getSyntax() != SMIConstants.SYNTAX_NULL;
    }

    private static List<MIBInstance> instances(PDU response) {
        List<MIBInstance> ret = new ArrayList<MIBInstance>();
        for (int i = 0; i < response.size(); i++) {
            if (isValue(response.get(i))) {
                ret.add(toInstance(response.get(i)));
            }
        }
        return ret;
    }

    /**
     * Converts an SNMP4J binding to a MIBInstance of the matching SnmpType and Java class.
     *
     * @param vb binding holding a value
     * @return the instance
     */
    static MIBInstance toInstance(VariableBinding vb) {
        Variable v = vb.getVariable();
        SnmpType type;
        Object value;
        switch (v.getSyntax()) {
            case SMIConstants.SYNTAX_INTEGER32:
                type = SnmpType.INTEGER32;
                value = Integer.valueOf(v.toInt());
                break;
            case SMIConstants.SYNTAX_OCTET_STRING:
                type = SnmpType.OCTETSTRING;
                value = ((OctetString) v).getValue();
                break;
            case SMIConstants.SYNTAX_OBJECT_IDENTIFIER:
                type = SnmpType.OID;
                value = ((OID) v).getValue();
                break;
            case SMIConstants.SYNTAX_IPADDRESS:
                type = SnmpType.IPADDRESS;
                value = ((IpAddress) v).getInetAddress();
                break;
            case SMIConstants.SYNTAX_COUNTER32:
                type = SnmpType.COUNTER32;
                value = Long.valueOf(v.toLong());
                break;
            case SMIConstants.SYNTAX_GAUGE32:
                // Gauge32 and Unsigned32 share one wire syntax, reported as UNSIGNED32.
                type = SnmpType.UNSIGNED32;
                value = Long.valueOf(v.toLong());
                break;
            case SMIConstants.SYNTAX_TIMETICKS:
                type = SnmpType.TIMETICKS;
                value = Long.valueOf(v.toLong());
                break;
            case SMIConstants.SYNTAX_OPAQUE:
                type = SnmpType.OPAQUE;
                value = ((OctetString) v).getValue();
                break;
            case SMIConstants.SYNTAX_COUNTER64:
                type = SnmpType.COUNTER64;
                // toLong gives the 64 bits as signed; reading them unsigned keeps large counters:
                // -1 becomes 18446744073709551615.
                value = new BigInteger(Long.toUnsignedString(v.toLong()));
                break;
            default:
                // Other syntaxes, such as NsapAddress, throw an unchecked exception that walk and
                // single do not catch; isValue keeps NULL and exceptions from reaching here.
                throw new IllegalArgumentException("Unsupported syntax " + v.getSyntaxString() + " of " + vb);
        }
        return new MIBInstance(vb.getOid().toDottedString(), type, value);
    }

    private static Variable toVariable(SnmpSetParameter setParameter) {
        Object value = setParameter.getValue();
        switch (setParameter.getType()) {
            case INTEGER32:
                // The value must be of the Java class toInstance gives for the type; any other
                // class throws ClassCastException.
                return new Integer32(((Integer) value).intValue());
            case OCTETSTRING:
                return new OctetString((byte[]) value);
            case IPADDRESS:
                return new IpAddress((InetAddress) value);
            case UNSIGNED32:
                // Sent as Gauge32, the syntax toInstance reads back as UNSIGNED32.
                return new Gauge32(((Long) value).longValue());
            default:
                throw new IllegalArgumentException("Unsupported type to set: " + setParameter.getType());
        }
    }

    private static SnmpWrapperException status(int code) {
        // Code 0 carries no text; any other code takes SNMP4J's text for that error-status.
        return new SnmpWrapperException(code, (code == SnmpProtocolErrorCode.SUCCESS) ? null
            : PDU.toErrorStatusText(code));
    }

    private static MIBResponse errorResponse(int errorStatus) {
        return new MIBResponse(status(errorStatus), Collections.<MIBObject>emptyList(), null);
    }

    private static MIBResponse noResponse() {
        return new MIBResponse(new SnmpWrapperException(SnmpProtocolErrorCode.NO_RESPONSE, "No response."),
            Collections.<MIBObject>emptyList(), null);
    }

    /** One MIBObject per column; an empty column and, when all are, the response give noSuchName. */
    private static MIBResponse columnsResponse(List<List<MIBInstance>> columns,
        SnmpSecurityParameter securityParameter) {
        List<MIBObject> objects = new ArrayList<MIBObject>();
        boolean found = false;
        for (List<MIBInstance> column : columns) {
            // An empty column reports noSuchName (2) so the controllers try their next role. The
            // response reports SUCCESS if any column found an instance; an empty list of columns
            // gives noSuchName.
            objects.add(new MIBObject(status(column.isEmpty() ? PDU.noSuchName : SnmpProtocolErrorCode.SUCCESS),
                column));
            found |= !column.isEmpty();
        }
        return new MIBResponse(status(found ? SnmpProtocolErrorCode.SUCCESS : PDU.noSuchName), objects,
            securityParameter);
    }

    /**
     * Passes the SNMP4J answers of one listener's requests on as MIBResponseEvents.
     */
    private class ResponseForwarder implements ResponseListener {

        private final MIBResponseListener listener;

        /** requests sent, for cancel */
        private final List<PDU> requests = new CopyOnWriteArrayList<PDU>();

        /**
         * volatile so onResponse sees what cancel set; it is also written and read under the
         * listener's lock.
         */
        private volatile boolean cancelled = false;

        ResponseForwarder(MIBResponseListener listener) {
            this.listener = listener;
        }

        public <A extends Address> void onResponse(ResponseEvent<A> event) {
            // Called once for each answer and once for each request that times out.
            PDU response = event.getResponse();
            MIBResponse mibResponse;
            if (response == null) {
                mibResponse = noResponse();
            } else if (response.getErrorStatus() != PDU.noError) {
                mibResponse = errorResponse(response.getErrorStatus());
            } else {
                List<List<MIBInstance>> columns = new ArrayList<List<MIBInstance>>();
                for (int i = 0; i < response.size(); i++) {
                    // One column per binding, so an OID the device lacks gives its own noSuchName
                    // MIBObject without shifting the others.
                    columns.add(isValue(response.get(i)) ? Collections.singletonList(toInstance(response.get(i)))
                        : Collections.<MIBInstance>emptyList());
                }
                // SNMPv3 answers carry their context engine ID in hex; v1 and v2c answers carry
                // null.
                mibResponse = columnsResponse(columns, (response instanceof ScopedPDU)
                    ? new SnmpSecurityParameter(((ScopedPDU) response).getContextEngineID().toHexString()) : null);
            }
            // Null when the peer is absent or not an IP address.
            InetAddress address = (event.getPeerAddress() instanceof IpAddress)
                ? ((IpAddress) event.getPeerAddress()).getInetAddress() : null;
            // Delivery under the listener's lock lets cancel wait for it and keeps one listener's
            // answers from overlapping.
            synchronized (listener) {
                if (!cancelled) {
                    listener.onResponse(new MIBResponseEvent(UtilizedSnmp.this, mibResponse, address));
                }
            }
        }
    }
}
