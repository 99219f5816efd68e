/*
 * Runs SNMP broadcast discovery. It sends one get-next broadcast through a UtilizedSnmp bound to
 * each local interface's first non-loopback IPv4 address, filters the replies that come back
 * through onResponse, and passes each accepted device to the listener as a DiscoveryEvent.
 * processAsync validates its input and stores the listener, handle, service and parameter info in
 * fields that onResponse, cancel and fireOnDiscovery read later. Accepted events go to a
 * DiscoveryResponseManager created on the first one. cancel takes effect only on its first call:
 * it stops the sockets and sends the finishing event after any queued events.
 */
package jp.co.velralio.xgp.rncj.extension.dm.snmp.controller;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.List;

import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.Cancellable;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamControllerResult;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.NotEncryptedException;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.ParamInfo;
import jp.co.velralio.xgp.rncj.common.ManagedProperty;
import jp.co.velralio.xgp.rncj.common.RNCCommonErrorCode;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.RNCUtility;
import jp.co.velralio.xgp.rncj.common.TargetDeviceInfo;
import jp.co.velralio.xgp.rncj.common.discovery.BroadcastOption;
import jp.co.velralio.xgp.rncj.common.discovery.DiscoveryEvent;
import jp.co.velralio.xgp.rncj.common.discovery.DiscoveryListener;
import jp.co.velralio.xgp.rncj.common.discovery.DiscoveryTypeOption;
import jp.co.velralio.xgp.rncj.common.log.RNCLogger;
import jp.co.velralio.xgp.rncj.common.log.RNCLoggerFactory;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPOption;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPServiceException;
import jp.co.velralio.xgp.rncj.network.snmp.SnmpNetworkErrorCode;
import jp.co.velralio.xgp.rncj.network.snmp.SnmpNetworkException;
import jp.co.velralio.xgp.rncj.network.snmp.UtilizedSnmp;
import jp.co.velralio.xgp.rncj.network.snmp.UtilizedSnmpFactory;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolErrorCode;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolOption;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpWrapperException;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBInstance;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponse;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponseEvent;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponseListener;

/**
 * BroadcastDiscoveryParamController
 * 
 * Function:  buradcast discovery
 * 
 */
public class BroadcastDiscoveryParamController extends ParamController implements MIBResponseListener, Cancellable {
    /** Logger */
    private static RNCLogger logger =
        RNCLoggerFactory.getLogger(BroadcastDiscoveryParamController.class, "rncj_snmp_core");

    /** Listen sockets' UtilizedSnmp object */
    private UtilizedSnmp[] utilizedSnmps;

	/** Does process method already call ? */
	private boolean alreadyCalled = false;

    /** Cancel flag */
	private boolean cancelled = false;

	/** OID of ifPhysAddress */
    static private final String OID_ifPhysAddress = "1.3.6.1.2.1.2.2.1.6";

    /** SNMPOption */
    private SNMPOption snmpOption;

    /** Broadcast Option */
    private BroadcastOption broadcastOption;

    /** Plug-in parameter information */
    private ParamInfo paramInfo;

    /** Object of SNMPService */
    private Object service;

    /** Requested protocol */
    private int usageProtocol;

    /** Handle passed to the get-next requests */
    private Object handle;

    /** DiscoveryListener */
    private DiscoveryListener discoveryListener;

    /** Is MIBResponseEvent from SNMP v3 ? */
    private boolean isV3 = false;

    /** MAC addresses list for preventing duplication */
    private List gotMacAddressList = Collections.synchronizedList(new ArrayList());
    
    /** Worker delivering discovery responses */
    private DiscoveryResponseManager responseManager = null;
    
    /**
     *  Constructor
     * 
     * @throws SnmpNetworkException
     */
    public BroadcastDiscoveryParamController() throws SnmpNetworkException {
        super();
        // A SocketException from enumerating interfaces falls back to one default UtilizedSnmp.
        // The array is assigned only after the loop completes, so a partly built list is never
        // kept; a SnmpNetworkException from the factory leaves the constructor.
        try {
            // Create UtilizedSnmp instance for all the IPv4 addresses of all the network interfaces
            List listenAddresses = new ArrayList();
            Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();

            while (networkInterfaces.hasMoreElements()) {
                // This flag is reset for each interface, so every interface contributes at most
                // one address.
                boolean hasIPv4Address = false;
                NetworkInterface currentNetworkInterface = (NetworkInterface) networkInterfaces.nextElement();
                Enumeration addresses = currentNetworkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress currentAddress = (InetAddress) addresses.nextElement();
                    // Loopback and IPv6 addresses are skipped. For example, an interface holding
                    // one IPv6 and two IPv4 addresses contributes only the IPv4 address enumerated
                    // first.
                    if (!currentAddress.isLoopbackAddress() && (currentAddress instanceof Inet4Address)) {
                        if (hasIPv4Address) {
                        	// Only first IPv4 address will be listened.
                            break;
                        }
                        // Add the first IPv4 Address
                        hasIPv4Address = true;
                        listenAddresses.add(currentAddress);
                    }
                }
            }

            // Create UtilizedSnmp instances
            utilizedSnmps = new UtilizedSnmp[listenAddresses.size()];
            // One UtilizedSnmp is made per collected address, in the same order. If no interface
            // has a usable IPv4 address the array is empty, and doProcess then sends nothing and
            // throws CANNOT_SEND.
            for (int i = 0; i < utilizedSnmps.length; i++) {
                utilizedSnmps[i] = UtilizedSnmpFactory.getUtilizedSnmp((InetAddress) listenAddresses.get(i));
            }
            
            return;
        }
        catch (SocketException se) {
            // This is not a expected exception, So use the default UtilizedSnmp
            utilizedSnmps = new UtilizedSnmp[1];
            // The fallback array holds exactly one instance, so doProcess and cancel still have
            // one socket to loop over.
            utilizedSnmps[0] = UtilizedSnmpFactory.getUtilizedSnmp();
        }
    }
    
    /**
     *
     * @throws UnsupportedOperationException always
     */
    public ParamControllerResult processDefault(SnmpProtocolOption option, TargetDeviceInfo targetDeviceInfo,
        ParamInfo paramInfo, Object optionalInfo) {

        String message = "This operation is not supported in BroadcastDiscoveryParamController.";

        // Broadcast discovery runs only through processAsync; this synchronous entry point always
        // throws.
        throw new UnsupportedOperationException(message);
    }

    /**
     *
     * @throws SnmpNetworkException
     */
    public SNMPServiceException processAsync(SNMPOption snmpOption, DiscoveryTypeOption discoveryTypeOption,
        ParamInfo paramInfo, Object service, int usageProtocol, Object handle, EventListener discoveryListener)
        throws SnmpNetworkException {
        
        // processAsync always takes the non-v3 path, so replies are filtered on ifPhysAddress and
        // the condition OID. The result is null once at least one interface sent the request, or
        // an error object when the input is rejected.
        SNMPServiceException ret = doProcess(snmpOption, discoveryTypeOption, paramInfo, service, 
                usageProtocol, handle, discoveryListener, false);

        return ret;
    }
    
    /**
     * Called for each reply to the broadcast get-next, possibly from several sockets. A reply
     * becomes a DiscoveryEvent only when it passes every check below; otherwise it is dropped with
     * a log line and nothing reaches the listener.
     */
    public void onResponse(MIBResponseEvent responseEvent) {

    	try {
    		// If already cancelled, don't send any response event
    		if (this.cancelled) {
    			logger.debug("Already cancelled.");
    			logger.trace("[end] onResponse(MIBResponseEvent)");
    			return;
    		}
    		
    		MIBResponse mibResponse = responseEvent.getMIBResponse();
    		if (mibResponse == null) {
    			logger.warn("The mibResponse is null.");
    			logger.trace("[end] onResponse(MIBResponseEvent)");
    			return;
    		}
    		
    		MIBInstance mibInstanceOfMacAddress = null;
    		ManagedProperty[] resultProperties = null;
    		// In v3 mode no OIDs are requested, so a reply only shows that an engine answered. It
    		// is accepted when its code is not NO_RESPONSE and it carries a context engine ID, and
    		// the event then goes out with null properties.
    		if (isV3) {
    			if (mibResponse.getError().getErrorCode() == SnmpProtocolErrorCode.NO_RESPONSE) {
    				logger.debug("Exit onResponse (The error code is NO_RESPONSE).");
    				logger.trace("[end] onResponse(MIBResponseEvent)");
    				return;
    			}

    			if (mibResponse.getSecurityParameter() == null
    					|| mibResponse.getSecurityParameter().getContextEngineID() == null) {
    				logger.debug("The response has no engineID.");
    				logger.trace("[end] onResponse(MIBResponseEvent)");
    				return;
    			}
    
    		} else {
    			// Check if the mibResponse is ok or not.
    			if (mibResponse.getError().getErrorCode() != SnmpProtocolErrorCode.SUCCESS) {
    				logger.debug("Exit onResponse (The mibResponse is not SUCCESS).");
    				logger.trace("[end] onResponse(MIBResponseEvent)");
    				return;
    			}
    
    			// Check if the mibObject is ok or not.
    			if (mibResponse.getMIBObject(0).getError() != null
    					&& mibResponse.getMIBObject(0).getError().getErrorCode() != SnmpProtocolErrorCode.SUCCESS) {
    				// Object 0 answers oids[0] from doProcess, the ifPhysAddress request.
    				logger.debug("Exit onResponse (The mibObject is error).");
    				logger.trace("[end] onResponse(MIBResponseEvent)");
    				return;
    			}
    
    			// Check the MIBInstance is ifPhysAddress or not.
    			mibInstanceOfMacAddress = mibResponse.getMIBObject(0).getMIBInstance(0);
    			// A get-next returns the next OID after the requested one, so an agent without an
    			// ifPhysAddress table answers with an OID outside that subtree, and such replies
    			// are dropped.
    			if (!RNCUtility.isChildOid(OID_ifPhysAddress, mibInstanceOfMacAddress.getOID())) {
    				logger.debug("Cannnot get ifPhysAddress.");
    				logger.trace("[end] onResponse(MIBResponseEvent)");
    				return;
    			}
    
    			if (mibInstanceOfMacAddress.getValue() != null 
    			        && mibInstanceOfMacAddress.getValue() instanceof byte[]) {
    				// The MAC, rendered as colon-separated hex, is the deduplication key. The
    				// broadcast goes out on every socket, so one device can answer more than once;
    				// only its first reply is reported.
    				String currentMacAddress = RNCUtility.toHexString((byte[]) mibInstanceOfMacAddress.getValue(), ':');
    				// When toHexString yields an empty string the duplicate check is skipped, so
    				// such replies are never suppressed and each one adds another entry to the
    				// list.
    				if (!currentMacAddress.equals("") && this.gotMacAddressList.contains(currentMacAddress)) {
    					logger.debug("Already found the MAC address'es device: " + currentMacAddress);
    					logger.trace("[end] onResponse(MIBResponseEvent)");
    					return;
    				} else {
    					this.gotMacAddressList.add(currentMacAddress);
    					logger.debug("Added the currentMacAddress to gotMacAddressList: " 
    							+ currentMacAddress + ", gotMacAddressList.size(): " + gotMacAddressList.size());
    				}
                } else {
                	// Will not come here.
                	logger.warn("Will not come here.");
    				// A null or non-byte[] MAC value drops the reply before the condition is
    				// examined.
    				logger.trace("[end] onResponse(MIBResponseEvent)");
    				return;
                }
    
    			// Check the MIBObject for discovery.
    			if (mibResponse.getMIBObject(1).getError() != null
    					&& mibResponse.getMIBObject(1).getError().getErrorCode() != SnmpProtocolErrorCode.SUCCESS) {
    				// Object 1 answers oids[1], the condition OID taken from role 0 of the plugin
    				// parameter.
    				logger.debug("Exit onResponse (The mibObject is error).");
    				logger.trace("[end] onResponse(MIBResponseEvent)");
    				return;
    			}
    
    			// Check the MIBInstance for discovery is the discovery condition's child MIBInstance or not
    			MIBInstance mibInstanceOfCondition = mibResponse.getMIBObject(1).getMIBInstance(0);
    			// As with ifPhysAddress, a reply outside the condition subtree means the device
    			// lacks that object.
    			if (!RNCUtility.isChildOid(paramInfo.getRole(0).getValue(), mibInstanceOfCondition.getOID())) {
    				logger.debug("The target machine does not have the discovery condition's oid: "
    						+ responseEvent.getAddress());
    				logger.trace("[end] onResponse(MIBResponseEvent)");
    				return;
    			}
    			
    			// Check the value of MIBInstance for discovery satisfy the dicovery condition or not.
    			if (mibInstanceOfCondition.getValue() != null 
                        && mibInstanceOfCondition.getValue() instanceof Integer) {
    				int conditionValue = ((Integer) mibInstanceOfCondition.getValue()).intValue();
    				// The role 0 flag is tested against the integer value with isBitAsserted. A
    				// null or non-Integer value skips this test, and the reply is still accepted.
    				if (!RNCUtility.isBitAsserted(conditionValue, paramInfo.getRole(0).getFlag())) {
    					logger.debug("The condition value does not satisfiy the discovery condition: " 
    							+ conditionValue);
    					logger.trace("[end] onResponse(MIBResponseEvent)");
    					return;
    				}
                }
    	
    			// The single property carries the parameter name, the instance identifier of
    			// object 1 as a string and its raw value, with a SUCCESS status.
    			resultProperties = new ManagedProperty[1];
    			SNMPServiceException se;
    			try {
    				se = new SNMPServiceException(RNCCommonErrorCode.SUCCESS);
    				resultProperties[0] = new ManagedProperty(paramInfo.getName(), Integer
    						.toString(mibResponse.getMIBObject(1).getMIBInstance(0).getIdentifier()), mibResponse
    						.getMIBObject(1).getMIBInstance(0).getValue(), se);
    			} catch (NotEncryptedException nee) {
    				// Will not come here.
    				logger.warn("Will not come here.", nee);
    				logger.trace("[end] onResponse(MIBResponseEvent)");
    				return;
    			}
    		}
    
    		// The address comes from the reply; resultProperties is null in v3 mode.
    		DiscoveryEvent discoveryEvent = new DiscoveryEvent(this, 
                    this.handle, 
                    this.usageProtocol,
                    this.service, 
                    "Discovery",
                    responseEvent.getAddress(),
                    resultProperties,
                    new SNMPServiceException(RNCCommonErrorCode.SUCCESS));

    		fireOnDiscovery(discoveryEvent);
    
    	} catch (SnmpWrapperException swe) {
    		// Will not come here.
    		logger.warn("An unexpected exception was thrown.", swe);
    		logger.trace("[end] onResponse(MIBResponseEvent)");
    		return;
    	}

    }
    
    /**
     * Ends discovery without an error, so the finishing event carries a SUCCESS status.
     */
    public boolean cancel() {

    	boolean ret = cancel(new SNMPServiceException(RNCCommonErrorCode.SUCCESS));
    	
    	return ret;
    }

    /**
     * The given error becomes the status of the finishing event sent to the listener.
     */
    public boolean cancel(SNMPServiceException error) {

        boolean resultNotified = false;
    	boolean doCancel = false;
    	
    	// Don't go into the following part at the same time 
    	synchronized (this) {
    		// This test-and-set under the lock lets only the first of concurrent or repeated
    		// callers proceed. Later calls return false without touching the sockets or notifying
    		// anyone.
    		if (!this.cancelled) {
    			this.cancelled = true;
    			doCancel = true;
    		}
    	}

    	if (doCancel) {
    		// send cancel for utilizedSnmp instance.
            for (int i = 0; i < utilizedSnmps.length; i++) {
            	try {
                    // Cancels this listener's pending requests on each socket. A failure on one
                    // socket is ignored, so the remaining sockets are still cancelled and the
                    // finishing event is still produced.
                    utilizedSnmps[i].cancel(this);
                } catch (SnmpNetworkException e) {
                	// Do nothing
                }
            }
                                    
            // The finishing event has no address and no properties; only the error carries the
            // outcome.
            DiscoveryEvent discoveryEvent = new DiscoveryEvent(this, 
                    this.handle, 
                    this.usageProtocol, 
                    this.service,
                    "Discovery",
                    null,
                    null,
                    error);

            // Once responses have been queued, the finishing event goes through the manager, so
            // the listener gets it only after every queued onDiscovery. setTimeout also makes the
            // manager refuse later responses.
            if (responseManager != null) {
                responseManager.setTimeout(discoveryEvent);
                resultNotified = true;
            } else {
                // fire
                if (this.discoveryListener != null) {
                    // No reply was ever accepted, so no worker exists and discoveryFinished runs
                    // on the caller's thread.
                    this.discoveryListener.discoveryFinished(discoveryEvent);
                    resultNotified = true;
                }
            }
        }
        
        // True only when the finishing event was queued or delivered. It is false for repeated
        // calls, or when no listener was stored.
        return resultNotified;
    }
    
    /**
     * Do process executed for all the network interfaces
     * 
     * @param snmpOption SNMPOption
     * @param discoveryTypeOption DiscoveryOption
     * @param paramInfo ParamInfo object
     * @param service SNMPService
     * @param usageProtocol Protocol
     * @param handle Handle
     * @param discoveryListener EventListener
     * @return SNMPServiceException 
     * @throws SnmpNetworkException
     */
    private SNMPServiceException doProcess(SNMPOption snmpOption, DiscoveryTypeOption discoveryTypeOption,
        ParamInfo paramInfo, Object service, int usageProtocol, Object handle, EventListener discoveryListener, 
        boolean isV3
        ) throws SnmpNetworkException {

    	// Stored in a field because onResponse chooses its checks by it.
    	this.isV3 = isV3;
    	
    	// Check already_called
    	if (!this.alreadyCalled) {
    		this.alreadyCalled = true;
    	}
    	
        // Input errors are returned as an SNMPServiceException rather than thrown, and in that
        // case nothing is stored or sent.
        if (!(discoveryTypeOption instanceof BroadcastOption)) {
            // The option is unsupported.
            String message =
                "The option is unsupported by broadcast discovery in BroadcastDiscoveryParamController:"
                    + discoveryTypeOption;
            SNMPServiceException unsupportedOptionError =
                new SNMPServiceException(RNCCommonErrorCode.UNSUPPORTED_OPTION, message);
            
            return unsupportedOptionError;
        }

        BroadcastOption broadcastOption = (BroadcastOption) discoveryTypeOption;

        // Check plugin parameter.
        if (paramInfo.getRoleSize() == 0) {
            // Role 0 supplies both the condition OID and the bit flag checked in onResponse, so at
            // least one role is required.
            String message =
                "The paramInfo has no roleInfos in BroadcastDiscoveryParamController: " + paramInfo;
            SNMPServiceException errorResult =
                new SNMPServiceException(RNCCommonErrorCode.WRONG_XML_DESCRIPTION, message);
            return errorResult;
        } 
        
        if (!(discoveryListener instanceof DiscoveryListener)) {
            // This state will not come.
            String message =
                "The listener is not a DiscoveryListener in BroadcastDiscoveryParamController.";
            SNMPServiceException errorResult = new SNMPServiceException(RNCCommonErrorCode.UNEXPECTED, message);
            return errorResult;
        }

        DiscoveryListener currentListener = (DiscoveryListener) discoveryListener;
        // These fields are set before any request is sent, because replies can arrive in
        // onResponse as soon as the first socket sends.
        this.discoveryListener = currentListener;
        this.snmpOption = snmpOption;
        this.broadcastOption = broadcastOption;
        this.paramInfo = paramInfo;
        this.service = service;
        this.usageProtocol = usageProtocol;
        this.handle = handle;

        // The broadcast's timeout replaces the SNMP timeout, and retries are turned off so no
        // broadcast is resent. This changes the SNMPOption object that was passed in.
        this.snmpOption.setTimeout(this.broadcastOption.getTimeout());
        this.snmpOption.setRetryCount(0);

        // Create SnmpProtocolOption instance
        SnmpProtocolOption snmpProtocolOption =
            this.snmpOption.toSnmpProtocolOption(this.broadcastOption.getBroadcastAddress());

        // Do broadcast discovery via all the network interfaces
        boolean successOnceOrMore = false;
        // In v3 mode oids stays null and the get-next is sent without OIDs.
        String[] oids = null;
        if (!isV3) {
        	// The order matters: onResponse reads object 0 as the MAC and object 1 as the
        	// condition value.
        	oids = new String[2];
        	oids[0] = OID_ifPhysAddress;
        	oids[1] = paramInfo.getRole(0).getValue();
        }
        for (int i = 0; i < utilizedSnmps.length; i++) {
            try {
                // This controller is passed as the response listener, so replies from every socket
                // arrive in onResponse.
                utilizedSnmps[i].getNextClassically(snmpProtocolOption, oids, handle, this);
                successOnceOrMore = true;
            } catch (SnmpNetworkException sne) {
                // An invalid OID ends the whole discovery with an error result, even if earlier
                // interfaces already sent. Any other network error only skips that interface.
                if (sne.getErrorCode() == SnmpNetworkErrorCode.INVALID_OID) {
                    // Will not come here, because the oid is from plugin parameter.
                    String message = "In BroadcastDiscoveryParamController.";
                    SNMPServiceException errorResult =
                        new SNMPServiceException(RNCCommonErrorCode.INVALID_OBJECT_ID_FORMAT, message + sne.getMessage());

                    return errorResult;
                }
            }
        }

        // For example, with two interfaces where one send fails and the other succeeds, discovery
        // continues. CANNOT_SEND is thrown only when every send failed or there was no socket.
        if (!successOnceOrMore) {
            // Not sended by any network interfaces
            // Exit discovery 

            String message = "Not sended by any network interfaces in BroadcastDiscoveryParamController.";

            throw new SnmpNetworkException(SnmpNetworkErrorCode.CANNOT_SEND, message);
        }

        // Null means the requests went out; results arrive later through the listener.
        return null;
    }

    /**
     * Fire discovery response event
     * 
     * @param event DiscoveryEvent
     */
    private void fireOnDiscovery(DiscoveryEvent event) {

        // The manager and its worker thread are created on the first accepted reply, so a
        // discovery with no replies never starts a thread. With no stored listener, events are
        // dropped.
        if (this.responseManager == null) {

            if (discoveryListener != null) {
                this.responseManager = new DiscoveryResponseManager(this.discoveryListener);
                responseManager.startWorker();
                responseManager.setResponse(event);
            }
        } else {
            responseManager.setResponse(event);
        }
    }
    
}
