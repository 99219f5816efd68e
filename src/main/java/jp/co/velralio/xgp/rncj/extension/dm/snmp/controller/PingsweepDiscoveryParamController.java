/*
 * Sweeps an IPv4 address range with SNMP GETNEXT requests and reports each responding device that
 * meets a discovery condition. The constructor opens one UtilizedSnmp per local interface address.
 * processAsync walks the range from start to end and sends every request through all of them, with
 * this object as the response listener. onResponse checks each answer, drops repeats by MAC
 * address and queues a DiscoveryEvent. The listener, paramInfo, handle, service and usage protocol
 * stored by processAsync are read later by onResponse and cancel, so processAsync must run first;
 * cancel stops outstanding requests and sends one final event.
 */
package jp.co.velralio.xgp.rncj.extension.dm.snmp.controller;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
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
import jp.co.velralio.xgp.rncj.common.discovery.DiscoveryEvent;
import jp.co.velralio.xgp.rncj.common.discovery.DiscoveryListener;
import jp.co.velralio.xgp.rncj.common.discovery.DiscoveryTypeOption;
import jp.co.velralio.xgp.rncj.common.log.RNCLogger;
import jp.co.velralio.xgp.rncj.common.log.RNCLoggerFactory;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPOption;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPServiceException;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.PingsweepOption;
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
 * Implements Cancellable so a caller can stop a running sweep through cancel.
 */
public class PingsweepDiscoveryParamController
		extends ParamController
		implements MIBResponseListener, Cancellable {

	/**
	 * Requested together with the condition OID; the byte array it returns is turned into the MAC
	 * string used to recognize a device that answers more than once.
	 */
	private static final String OID_ifPhysAddress = "1.3.6.1.2.1.2.2.1.6";


	private static RNCLogger logger =
		RNCLoggerFactory.getLogger(
				PingsweepDiscoveryParamController.class, "rncj_snmp_core");

	private boolean alreadyCalled = false;
	private boolean cancelled = false;
	/**
	 * Colon-separated hex strings of MAC addresses already seen. A device reached through several
	 * interfaces or addresses answers several times, and only its first answer is considered. Each
	 * call on the list is synchronized.
	 */
	private List gotMacAddressList = Collections.synchronizedList(new ArrayList());
	/**
	 * One per local IPv4 address found by the constructor, or a single one from the no-argument
	 * factory call if interfaces cannot be listed; empty when no interface has a non-loopback IPv4
	 * address.
	 */
	private UtilizedSnmp[] utilizedSnmps;
	/**
	 * These are copied from the processAsync arguments and read later by onResponse and cancel;
	 * they stay null until processAsync passes its parameter checks.
	 */
	private ParamInfo paramInfo;
	private int usageProtocol;
	private Object service;
	private Object handle;
	private DiscoveryListener discoveryListener;
	/**
	 * Created by fireOnDiscovery on the first reported device; while it is null, cancel notifies
	 * the listener directly.
	 */
	private DiscoveryResponseManager responseManager = null;

	/**
	 * @throws SnmpNetworkException if a UtilizedSnmp cannot be obtained.
	 */
	public PingsweepDiscoveryParamController()
			throws SnmpNetworkException {
		super();

		// Collects one address per interface so that processAsync can send each request out
		// through every interface.
		try {
			List listenAddresses = new ArrayList();
			Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();

			while( networkInterfaces.hasMoreElements() == true ) {
				boolean hasIPv4Address = false;
				NetworkInterface currentNetworkInterface =
					(NetworkInterface)networkInterfaces.nextElement();
				Enumeration addresses = currentNetworkInterface.getInetAddresses();
				while( addresses.hasMoreElements() == true ) {
					InetAddress currentAddress = (InetAddress)addresses.nextElement();
					// Loopback and IPv6 addresses are skipped, so an interface that has only those
					// adds nothing.
					if( ( currentAddress.isLoopbackAddress() == false ) &&
						( currentAddress instanceof Inet4Address ) ) {
						if( hasIPv4Address == true ) {
							// Only the first IPv4 address of each interface is used.
							break;
						}
						else {
							hasIPv4Address = true;
							listenAddresses.add( currentAddress );
						}
					}
				}
			}

			utilizedSnmps = new UtilizedSnmp[ listenAddresses.size() ];
			for( int i = 0; i < utilizedSnmps.length; ++i ) {
				utilizedSnmps[i] =
					UtilizedSnmpFactory.getUtilizedSnmp( (InetAddress)listenAddresses.get( i ) );
			}
		}
		catch( SocketException se ) {
			// Specifies the socket which bound any address.
			utilizedSnmps = new UtilizedSnmp[1];
			// Any SnmpNetworkException from the factory, here or in the loop above, propagates out
			// of the constructor.
			utilizedSnmps[0] = UtilizedSnmpFactory.getUtilizedSnmp();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController#
	 * processDefault(jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolOption,
	 * jp.co.velralio.xgp.rncj.common.TargetDeviceInfo,
	 * jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.ParamInfo,
	 * java.lang.Object)
	 */
	public ParamControllerResult processDefault(
			SnmpProtocolOption option, TargetDeviceInfo targetDeviceInfo,
			ParamInfo paramInfo, Object optionalInfo ) {
		// Only the asynchronous processAsync path is offered; any call to this method fails at
		// once.
		String message = "This operation is not supported in PingsweepDiscoveryParamController.";
		throw new UnsupportedOperationException( message );
	}

	/*
	 * (non-Javadoc)
	 * @see jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController#
	 * processAsync(jp.co.velralio.xgp.rncj.common.snmp.SNMPOption,
	 * jp.co.velralio.xgp.rncj.common.discovery.DiscoveryTypeOption,
	 * jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.ParamInfo,
	 * java.lang.Object, int, java.lang.Object, java.util.EventListener)
	 */
	public SNMPServiceException processAsync(
			SNMPOption snmpOption, DiscoveryTypeOption discoveryTypeOption,
			ParamInfo paramInfo, Object service, int usageProtocol,
			Object handle, EventListener discoveryListener)
			throws SnmpNetworkException {

		// Parameter problems are returned as an SNMPServiceException, not thrown. A null return
		// means every address in the range was sent to. A send that fails on every interface is
		// thrown as SnmpNetworkException CANNOT_SEND, and the rest of the range is left unsent.
		// Answers are handled later in onResponse.
		String message;

		if( this.alreadyCalled == false ) {
			this.alreadyCalled = true;
		}

		// Parameter check.
		if( snmpOption == null ) {
			message = "The snmpOption is null in PingsweepDiscoveryParamController.";
			SNMPServiceException errorResult =
				new SNMPServiceException(RNCCommonErrorCode.INVALID_PARAMETER, message);
			return errorResult;
		}

		PingsweepOption pingsweepOption = null;
		// The option must be a PingsweepOption.
		if( discoveryTypeOption instanceof PingsweepOption ) {
			pingsweepOption = (PingsweepOption)discoveryTypeOption;
		}
		else {
			message =
				"The option is unsupported by pingsweep discovery in PingsweepDiscoveryParamController: " +
				discoveryTypeOption;

			SNMPServiceException unsupportedOptionError =
				new SNMPServiceException( RNCCommonErrorCode.UNSUPPORTED_OPTION, message );
			return unsupportedOptionError;
		}

		// Only role 0 is used later: its value is the condition OID, and its flag is the bit
		// tested in onResponse.
		if( ( paramInfo == null ) || ( paramInfo.getRoleSize() == 0 ) ) {
			message =
				"The paramInfo has no roleInfos in PingsweepDiscoveryParamController: " +
				paramInfo;

			SNMPServiceException errorResult =
				new SNMPServiceException( RNCCommonErrorCode.WRONG_XML_DESCRIPTION, message );
			return errorResult;
		}

		// The listener must be a DiscoveryListener.
		DiscoveryListener currentListener;
		if( discoveryListener instanceof DiscoveryListener ) {
			currentListener = (DiscoveryListener)discoveryListener;
		}
		else {
			message = "The listener is not a DiscoveryListener in PingsweepDiscoveryParamController.";
			SNMPServiceException errorResult =
				new SNMPServiceException( RNCCommonErrorCode.UNEXPECTED, message );
			return errorResult;
		}

		// Declaration.
		this.discoveryListener = currentListener;
		// Stored only after all checks pass, so a rejected call leaves earlier settings in place.
		this.paramInfo = paramInfo;
		this.usageProtocol = usageProtocol;
		this.handle = handle;
		this.service = service;

		// The start address itself is always sent, even when it is a network or broadcast address.
		// The two checks below still throw IllegalArgumentException before anything is sent when
		// the start address or mask is null or the mask is invalid.
		InetAddress currentAddress = pingsweepOption.getRangeStart();
		if( isNetworkAddress( currentAddress, pingsweepOption.getSubnetMask() ) == true ) {
			// Try sending to this address.
		}
		else if( isBroadcastAddress( currentAddress, pingsweepOption.getSubnetMask() ) == true ) {
			// Try sending to this address.
		}

		while( currentAddress != null ) {
			SnmpProtocolOption snmpProtocolOption =
				snmpOption.toSnmpProtocolOption( currentAddress );

			// GETNEXT on both OIDs asks for the first instance under each; onResponse expects the
			// response objects in this same order.
			String[] oids = { OID_ifPhysAddress, paramInfo.getRole(0).getValue() };
			// The request is sent through every interface; one success is enough.
			boolean successOnceOrMore = false;
			// Example: with three interfaces where two fail with a network error,
			// successOnceOrMore is still true and the sweep moves on.
			for( int i = 0; i < utilizedSnmps.length; ++i ) {
				try {
					// Returns once the request is sent; the answer, if any, arrives in onResponse
					// with this controller as listener.
					utilizedSnmps[i].getNextClassically( snmpProtocolOption, oids, handle,this );
					successOnceOrMore = true;
				}
				catch( SnmpNetworkException sne ) {
					// A malformed OID would fail for every address, so the whole sweep stops here
					// with INVALID_OBJECT_ID_FORMAT.
					if( sne.getErrorCode() == SnmpNetworkErrorCode.INVALID_OID ) {
						message = "In PingsweepDiscoveryParamController.";
						SNMPServiceException errorResult =
							new SNMPServiceException(
								RNCCommonErrorCode.INVALID_OBJECT_ID_FORMAT, message + sne.getMessage());
						return errorResult;
					}
					// Other errors: try the next interface.
				}
			}

			// Also reached when utilizedSnmps is empty, so a host with no usable IPv4 interface
			// throws on the first address.
			if( successOnceOrMore == false ) {
				message = "Not sended by any network interfaces in PingsweepDiscoveryParamController.";
				throw new SnmpNetworkException( SnmpNetworkErrorCode.CANNOT_SEND, message );
			}

			// Returns null after the end address, which ends the loop; network and broadcast
			// addresses inside the range are skipped.
			currentAddress =
				getNextAddress(
					currentAddress, pingsweepOption.getRangeEnd(), pingsweepOption.getSubnetMask() );
		}

		return null;
	}

	/**
	 * Returns the next address after a given address, skipping network and broadcast addresses.
	 * @param currentAddress The address to be calculated.
	 * @param endAddress The end of the address.
	 * @param subnetMask The subnet mask address.
	 * @return Returns the next address, or null if the end address has been reached.
	 * @throws IllegalArgumentException If the given address is not valid subnet mask address.
	 */
	private static final InetAddress getNextAddress(
			InetAddress currentAddress, InetAddress endAddress, InetAddress subnetMask )
			throws IllegalArgumentException {

		String message;

		// The end address is inclusive, because the comparison happens before the increment: a
		// current address one below the end returns the end, and a current address equal to the
		// end returns null. A start above the end gives null on the first call, so only the start
		// is sent. A null argument or invalid mask throws instead.
		if(	( currentAddress != null ) &&
			( endAddress != null ) &&
			( subnetMask != null ) &&
			( PingsweepOption.isValidSubnetMaskAddress( subnetMask ) == true ) )
		{
			// Masking with 0xFFFFffffL reads the 32-bit value as unsigned, so values with the top
			// bit set, which are negative ints, still compare in order.
			long endAddressNumber =
				PingsweepOption.convertInetAddressToInt( endAddress ) & 0xFFFFffffL;
			long returnAddressNumber =
				PingsweepOption.convertInetAddressToInt( currentAddress ) & 0xFFFFffffL;

			InetAddress returnAddress;
			do {
				if( returnAddressNumber >= endAddressNumber ) {
					return null;
				}
				++returnAddressNumber;

				// Builds an IPv4 address.
				byte[] addrBytes = new byte[4];
				// The highest byte becomes the first octet.
				addrBytes[0] = (byte)( (returnAddressNumber >>> 24) & (0xFF) );
				addrBytes[1] = (byte)( (returnAddressNumber >>> 16) & (0xFF) );
				addrBytes[2] = (byte)( (returnAddressNumber >>> 8) & (0xFF) );
				addrBytes[3] = (byte)(returnAddressNumber & (0xFF) );
				returnAddress = null;
				try {
					returnAddress = InetAddress.getByAddress( addrBytes );
				}
				catch( UnknownHostException uhe ) {
					// Will not occur for a 4-byte array.
					return null;
				}
			} while(
				( isNetworkAddress( returnAddress, subnetMask ) == true ) ||
				( isBroadcastAddress( returnAddress, subnetMask ) == true ) );

			return returnAddress;
		}

		message = "The given address is not valid subnet mask address.";
		throw new IllegalArgumentException( message );
	}

	/**
	 * Determines whether the target address is network address.
	 * @param targetAddress The target address.
	 * @param subnetMask The subnet mask address.
	 * @return Returns true(the target address is network address), or false(not network address).
	 * @throws IllegalArgumentException If the given address is not a subnet address.
	 */
	private static final boolean isNetworkAddress(
			InetAddress targetAddress, InetAddress subnetMask )
			throws IllegalArgumentException {
		String message;

		if(	( targetAddress != null ) &&
			( subnetMask != null ) &&
			( PingsweepOption.isValidSubnetMaskAddress( subnetMask ) == true ) ) {

			long targetBits = PingsweepOption.convertInetAddressToInt( targetAddress );
			long subnetBits = PingsweepOption.convertInetAddressToInt( subnetMask );

			if( ( targetBits & ~subnetBits ) == 0 ) {
				// Network address.
				return true;
			}
			return false;
		}

		message = "The given address is not a subnet address.";
		throw new IllegalArgumentException( message );
	}

	/**
	 * Determines whether the target address is broadcast address.
	 * @param targetAddress The target address.
	 * @param subnetMask The subnet mask address.
	 * @return Returns true(the target address is broadcast address), or false(not broadcast address).
	 * @throws IllegalArgumentException If the given address is not a subnet address.
	 */
	private static final boolean isBroadcastAddress(
			InetAddress targetAddress, InetAddress subnetMask )
			throws IllegalArgumentException {
		String message;

		if(	( targetAddress != null ) &&
			( subnetMask != null ) &&
			( PingsweepOption.isValidSubnetMaskAddress( subnetMask ) == true ) ) {

			int targetBits = PingsweepOption.convertInetAddressToInt( targetAddress );
			int subnetBits = PingsweepOption.convertInetAddressToInt( subnetMask );

			if( ( ~targetBits & ~subnetBits ) == 0 ) {
				// Broadcast address.
				return true;
			}
			return false;
		}

		message = "The given address is not a subnet address.";
		throw new IllegalArgumentException( message );
	}

	/*
	 * (non-Javadoc)
	 * @see jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponseListener#
	 * onResponse(jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponseEvent)
	 */
	public void onResponse( MIBResponseEvent responseEvent ) {

		// Runs for each answer to a request sent by processAsync. Answers after cancel are
		// ignored. An answer that fails any check is dropped with only a log line, so the listener
		// hears only of devices that pass every check.
		if( cancelled == true ) {
			logger.debug( "Already cancelled." );
			logger.trace( "[end] onResponse(MIBResponseEvent)" );
			return;
		}

		MIBResponse mibResponse = null;

		if( ( responseEvent == null ) ||
			( ( mibResponse = responseEvent.getMIBResponse() ) == null ) ) {

			logger.warn( "The mibResponse is null." );
			logger.trace( "[end] onResponse(MIBResponseEvent)" );
			return;
		}

		if( mibResponse.getError().getErrorCode() != SnmpProtocolErrorCode.SUCCESS ) {
			logger.debug( "Exit onResponse (The mibResponse is not SUCCESS)." );
			logger.trace( "[end] onResponse(MIBResponseEvent)" );
			return;
		}

		try {
			// Both returned objects must be children of the requested OIDs.
			String[] oids = { OID_ifPhysAddress, paramInfo.getRole(0).getValue() };
			// Index 0 is the ifPhysAddress answer and index 1 the condition answer, matching the
			// oids array that was sent. GETNEXT returns the next OID in the agent's tree even past
			// the requested subtree, so an instance outside it means the device lacks that object.
			for( int i = 0; i < 2; ++i ) {

				if(	( mibResponse.getMIBObject( i ).getError() != null ) &&
					( mibResponse.getMIBObject( i ).getError().getErrorCode() !=
														SnmpProtocolErrorCode.SUCCESS ) )
				{
					logger.debug( "Exit onResponse (The mibObject is error)." );
					logger.trace( "[end] onResponse(MIBResponseEvent)" );
					return;
				}

				if( RNCUtility.isChildOid(
					oids[i], mibResponse.getMIBObject( i ).getMIBInstance( 0 ).getOID() ) == false ) {

					if( i == 0 ) {
						logger.debug( "Cannnot get ifPhysAddress." );
					}
					else {
						logger.debug(
							"The target machine does not have the discovery condition's oid: " +
							responseEvent.getAddress() );
					}
					logger.trace( "[end] onResponse(MIBResponseEvent)" );
					return;
				}
			}

			// MAC ADDRESS.
			MIBInstance mibInstanceOfMacAddress = mibResponse.getMIBObject( 0 ).getMIBInstance( 0 );
			if(	( mibInstanceOfMacAddress.getValue() == null ) ||
				( mibInstanceOfMacAddress.getValue() instanceof byte[] == false ) ) {

				logger.warn( "Will not come here." );
				logger.trace( "[end] onResponse(MIBResponseEvent)" );
				return;
			}

			String currentMacAddress =
				RNCUtility.toHexString( (byte[])mibInstanceOfMacAddress.getValue(), ':' );
			// An empty MAC string is never treated as a repeat, so each device that reports no
			// physical address is considered; it is still added to the list.
			if( ( currentMacAddress.equals( "" ) == false ) &&
				( gotMacAddressList.contains( currentMacAddress ) == true ) ) {
				logger.debug( "Already found the MAC address'es device: " + currentMacAddress );
				logger.trace( "[end] onResponse(MIBResponseEvent)" );
				return;
			}
			// Added before the condition check below, so a device that fails the condition is not
			// checked again when it answers through another interface or address.
			gotMacAddressList.add( currentMacAddress );
			logger.debug(
				"Added the currentMacAddress to gotMacAddressList:" + currentMacAddress +
				", gotMacAddressList.size(): " + gotMacAddressList.size() );

			// param.
			MIBInstance mibInstanceOfCondition = mibResponse.getMIBObject( 1 ).getMIBInstance( 0 );
			// A null condition value ends processing here with no event and no trace log.
			if( mibInstanceOfCondition.getValue() == null ) {
				return;
			}

			// Only Integer values are tested, using RNCUtility.isBitAsserted with role 0's flag; a
			// device that fails the test gets no event.
			if( mibInstanceOfCondition.getValue() instanceof Integer ) {
				int conditionValue = ((Integer)mibInstanceOfCondition.getValue()).intValue();
				if( RNCUtility.isBitAsserted(
					conditionValue, paramInfo.getRole(0).getFlag() ) == false ) {
					logger.debug(
						"The condition value does not satisfiy the discovery condition: " +
						conditionValue );
					logger.trace( "[end] onResponse(MIBResponseEvent)" );
					return;
				}
			}
			// Non-integer values are not checked against the flag.

			ManagedProperty[] resultProperties = new ManagedProperty[1];
			try {
				// Single property, so can be fixed by this.
				SNMPServiceException se = new SNMPServiceException(RNCCommonErrorCode.SUCCESS);
				// The property takes paramInfo's name, the condition instance's identifier as a
				// string, its raw value and a SUCCESS status.
				resultProperties[0] = new ManagedProperty(
					paramInfo.getName(),
					Integer.toString(
						mibResponse.getMIBObject( 1 ).getMIBInstance( 0 ).getIdentifier() ),
					mibResponse.getMIBObject( 1 ).getMIBInstance( 0 ).getValue(),
					se );
			}
			catch( NotEncryptedException nee ) {
				logger.warn( "Will not come here.", nee );
				logger.trace( "[end] onResponse(MIBResponseEvent)" );
				return;
			}

			// Carries the responding device's address; it is passed to fireOnDiscovery instead of
			// being given to the listener here.
			DiscoveryEvent discoveryEvent =
				new DiscoveryEvent(
					this,
					this.handle,
					this.usageProtocol,
					this.service,
					"Discovery",
					responseEvent.getAddress(),
					resultProperties,
					new SNMPServiceException( RNCCommonErrorCode.SUCCESS ) );

			fireOnDiscovery( discoveryEvent );
		}
		catch( SnmpWrapperException swe ) {
			// Will not occur;
			logger.warn( "Will not come here.", swe );
			logger.trace( "[end] onResponse(MIBResponseEvent)" );
			return;
		}
	}

	/**
	 * The first event creates the DiscoveryResponseManager, starts its worker and queues the
	 * event; later events are only queued. Without a listener, the event is dropped and no manager
	 * is made.
	 */
	private void fireOnDiscovery( DiscoveryEvent e ) {
		if (this.responseManager == null) {
			if (this.discoveryListener != null) {
				this.responseManager =
				new DiscoveryResponseManager( this.discoveryListener );
				this.responseManager.startWorker();
				this.responseManager.setResponse(e);
			}
		} else {
			this.responseManager.setResponse(e);
		}
	}

	/* (non-Javadoc)
	 * @see jp.co.velralio.xgp.rncj.basic.snmp.common.controller.Cancellable#cancel()
	 */
	public boolean cancel() {
		// Cancelling without an error reports SUCCESS in the final event.
		boolean ret = cancel( new SNMPServiceException(RNCCommonErrorCode.SUCCESS) );
		return ret;
	}

	/**
	 * Only the first call does the work; later calls return false. Returns true when the final
	 * event was handed to the manager or the listener, and false when neither exists.
	 */
	public boolean cancel( SNMPServiceException error ) {
		boolean resultNotified = false;
		boolean doCancel = false;

		// The flag is flipped under the lock so that two concurrent cancels cannot both send a
		// final event; the network cancels run outside the lock.
		synchronized( this ) {
			if( this.cancelled == false ) {
				this.cancelled = true;
				doCancel = true;
			}
		}

		if( doCancel == true ) {
			// cancel is called on every UtilizedSnmp with this controller; an SnmpNetworkException
			// from one is ignored, and the rest are still cancelled.
			for( int i = 0; i < utilizedSnmps.length; ++i ) {
				try {
					utilizedSnmps[i].cancel( this );
				}
				catch( SnmpNetworkException e ) {
					// Can not be canceled.
				}
			}

			// The final event has a null address and null properties, and it carries the given
			// error.
			DiscoveryEvent discoveryEvent =
				new DiscoveryEvent(
					this, this.handle, this.usageProtocol, this.service,
					"Discovery", null, null, error );

			// With a manager, the event goes to its setTimeout; otherwise discoveryFinished is
			// called on the current thread.
			if( this.responseManager != null ) {
				responseManager.setTimeout( discoveryEvent );
				resultNotified = true;
			}
			else if( this.discoveryListener != null ) {
				this.discoveryListener.discoveryFinished( discoveryEvent );
				resultNotified = true;
			}
		}
		// else: already cancelled.

		return resultNotified;
	}
}
