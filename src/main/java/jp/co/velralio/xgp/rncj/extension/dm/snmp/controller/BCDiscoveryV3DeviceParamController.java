/*
 * Runs SNMPv3 broadcast discovery and reports the devices it finds to a listener asynchronously.
 * processAsync checks the option and the listener, then stores the listener and the handle,
 * service and protocol for the events. On the first call only, it opens one UtilizedSnmp per
 * non-loopback IPv4 address, taking the first such address of each local interface, and sends a
 * noAuthNoPriv getNext with a blank security name from each one. Replies arrive through onReport,
 * which builds a DiscoveryEvent for the sender's address and queues it on a
 * DiscoveryResponseManager created on the first report. cancel stops and closes every UtilizedSnmp
 * exactly once, then sends the finish event through the manager if one exists, or else straight to
 * the listener.
 */
package jp.co.velralio.xgp.rncj.extension.dm.snmp.controller;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.List;

import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.Cancellable;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamControllerResult;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.ParamInfo;
import jp.co.velralio.xgp.rncj.common.RNCCommonErrorCode;
import jp.co.velralio.xgp.rncj.common.TargetDeviceInfo;
import jp.co.velralio.xgp.rncj.common.discovery.BroadcastOption;
import jp.co.velralio.xgp.rncj.common.discovery.DiscoveryEvent;
import jp.co.velralio.xgp.rncj.common.discovery.DiscoveryListener;
import jp.co.velralio.xgp.rncj.common.discovery.DiscoveryTypeOption;
import jp.co.velralio.xgp.rncj.common.log.RNCLogger;
import jp.co.velralio.xgp.rncj.common.log.RNCLoggerFactory;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPOption;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPServiceException;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPv3Option;
import jp.co.velralio.xgp.rncj.network.snmp.SnmpNetworkErrorCode;
import jp.co.velralio.xgp.rncj.network.snmp.SnmpNetworkException;
import jp.co.velralio.xgp.rncj.network.snmp.UtilizedSnmp;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolOption;
import jp.co.velralio.xgp.rncj.protocol.snmp.constants.SnmpSecurityLevel;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.AuthFailureReportListener;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponseEvent;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponseListener;

/** SNMPバージョン3ブロードキャストDiscoveryを実行するクラスです 
 * <br>
 * 発見結果はリスナー形式で非同期に通知します。
 */
public class BCDiscoveryV3DeviceParamController extends ParamController
implements MIBResponseListener, AuthFailureReportListener, Cancellable  {
	
	private static RNCLogger logger = RNCLoggerFactory.getLogger(BCDiscoveryV3DeviceParamController.class, "rncj_dm");
	
	/**
	 * Guards socket creation, so later processAsync calls reuse the UtilizedSnmp list built by the
	 * first; it is read and set without a lock.
	 */
	private boolean hasCalled = false;
	
	/**
	 * Set only once, under this object's lock in cancel; onReport reads it without the lock.
	 */
	private boolean hasCancelled = false;
	
	/**
	 * This and the next three fields are stored by doProcess and copied into every DiscoveryEvent
	 * this object sends.
	 */
	private DiscoveryListener discoveryListener;
	
	private Object handle;
	
	private Object service;
	
	private int usageProtocol;
	
	/**
	 * Raw list of UtilizedSnmp filled by createUtilizedSnmp; cancel closes the entries but never
	 * removes them.
	 */
	private List utilizedSnmps = new ArrayList();
	
	/**
	 * Stays null until the first report arrives; once created it also takes over the finish
	 * notification from cancel.
	 */
	private DiscoveryResponseManager responseManager = null;
	
	/**
	 * Cancels with a SUCCESS error, so the finish event signals a normal end.
	 */
	public boolean cancel()
	{
		
		boolean ret = cancel(new SNMPServiceException(RNCCommonErrorCode.SUCCESS));
		
		return ret ;
	
	}
	/**
	 * Returns true when the finish event was handed to the response manager or to the listener.
	 * Returns false on any later call, or when there is neither a manager nor a listener.
	 */
	public boolean cancel(SNMPServiceException error)
	{
		
		boolean resultNotified = false;
		
		boolean doCancel = false ;
		
		// The check-and-set under the lock lets only the first caller do the teardown and
		// notification.
		synchronized (this) {
			if (!hasCancelled) {
				hasCancelled = true;
				
				doCancel = true ;
				
			}
		}
		
		if(doCancel){
			
			// Each entry is cancelled and then closed; a network error on one entry is ignored, so
			// the other entries are still shut down.
			for (int i = 0; i < utilizedSnmps.size(); i++) {
				
				try {
					// すべてのSnmpをcancelする
					((UtilizedSnmp)utilizedSnmps.get(i)).cancel(this);
					((UtilizedSnmp)utilizedSnmps.get(i)).close();
				} catch (SnmpNetworkException sne) {
					// no operation
				}
			}
			// The finish event has no device address and carries the error given by the caller.
			DiscoveryEvent discoveryEvent = new DiscoveryEvent(this, handle, usageProtocol, service
					, "Discovery", null, null, error);
			
			// 応答処理スレッドが存在する場合は、終了通知をそちらに任せる
			if(responseManager!=null){
				// The manager delivers the finish event on its own thread after the queued
				// discoveries, and the listener is not called from here.
				responseManager.setTimeout(discoveryEvent);
				resultNotified = true;
	            return resultNotified;
			}
			
			// The listener is null when no processAsync call accepted a DiscoveryListener.
			if (discoveryListener != null) {
				
			            	discoveryListener.discoveryFinished(discoveryEvent);						 
				resultNotified = true;
			}
			
			return resultNotified ;
		}
		
		return resultNotified ;
		
	}
	
	/**
	 * Called for each report received; reports arriving after cancel are dropped, and the engine
	 * id is not used.
	 */
	public void onReport(InetAddress address, String engineId) {
		
		if(hasCancelled){
			logger.debug("Already cancelled.");
			logger.trace("[end] onResponse(MIBResponseEvent)");
			return;
		}
		
		// Each report becomes a success event whose address is the sender of the report.
		SNMPServiceException noError = new SNMPServiceException(RNCCommonErrorCode.SUCCESS);
		DiscoveryEvent discoveryEvent = new DiscoveryEvent(this, handle, usageProtocol, service
				, "Discovery", address, null, noError);
		
		fireOnDiscovery(discoveryEvent);
		
	}
	
	/**
	 * Normal responses are ignored; devices are found only through onReport.
	 */
	public void onResponse(MIBResponseEvent responseEvent) {
		
		// nop.
		
	}
	
	/**
	 * Returns null once at least one request was sent, or an error for a wrong option type, a
	 * wrong listener type or an invalid OID; throws when no socket can be opened or no send
	 * succeeds.
	 */
	public SNMPServiceException processAsync(SNMPOption snmpOption, DiscoveryTypeOption discoveryTypeOption, ParamInfo paramInfo,
			Object service, int usageProtocol, Object handle, EventListener discoveryListener) throws SnmpNetworkException {
		
		SNMPServiceException ret = doProcess(snmpOption, discoveryTypeOption, paramInfo, service, usageProtocol, handle, discoveryListener);
		
		return ret;
	}
	
	/**
	 * Synchronous Get is not offered by this controller.
	 */
	public ParamControllerResult processDefault(SnmpProtocolOption option, TargetDeviceInfo targetDeviceInfo, ParamInfo
			paramInfo, Object optionalInfo) {
		
		String message = "This operation is not supported in BCDiscoveryV3DeviceParamController.";
		throw new UnsupportedOperationException(message);
	}
	
	/**
	 * Opens the broadcast sockets, one per collected local address, all bound to this object as
	 * listener.
	 */
	private void createUtilizedSnmp(InetAddress broadcastAddress, String securityName) throws SnmpNetworkException {
		
		List listenAddresses = new ArrayList();
		
		// A SocketException keeps whatever addresses were gathered so far, possibly none, which
		// then leads to the CANNOT_INITIALIZE error below.
		try {
			// 自身のIPアドレスをすべて抽出する
			Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				// Per-interface flag: an interface with two IPv4 addresses contributes only the
				// first one enumerated.
				boolean hasIPv4Address = false;
				NetworkInterface currentNetworkInterface = (NetworkInterface)networkInterfaces.nextElement();
				Enumeration addresses = currentNetworkInterface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress currentAddress = (InetAddress)addresses.nextElement();
					if (!currentAddress.isLoopbackAddress()
							&& currentAddress instanceof Inet4Address) {
						
						// The break ends the address scan for this interface only; the next
						// interface is still examined.
						if (hasIPv4Address == true) {
							// IPv4 アドレスは1つまで
							break;
						}
						
						hasIPv4Address = true;
						listenAddresses.add(currentAddress);
					}
				}
			}
		} catch (SocketException se) {
			// no operation.
		}
		
		// 取得したアドレスごとにUtilizedSnmpのインスタンスを生成
		for (int i = 0; i < listenAddresses.size(); i++) {
			// A UtilizedSnmp that cannot be created for one address is skipped, and the others are
			// still tried.
			try {
				// ブロードキャストアドレスに送信を行うUtilizedSnmpのインスタンスを生成
				utilizedSnmps.add(new UtilizedSnmp((InetAddress)listenAddresses.get(i), broadcastAddress, securityName, this));
			} catch (SnmpNetworkException sne) {
				// no operation.
			}
		}
		
		// Throws only when not a single UtilizedSnmp could be created.
		if (utilizedSnmps.size() == 0) {
			String message = "No UtilizedSnmp is created in BCDiscoveryV3DeviceParamController.";
			throw new SnmpNetworkException(
					SnmpNetworkErrorCode.CANNOT_INITIALIZE,
					message);
		}
	}
	
	/**
	 * Holds the validation, option setup and sending for processAsync; each rejected input is
	 * returned as an error, not thrown.
	 */
	private SNMPServiceException doProcess(SNMPOption snmpOption, DiscoveryTypeOption option, ParamInfo paramInfo, Object service,
			int usageProtocol, Object handle, EventListener listener) throws SnmpNetworkException {
		
		BroadcastOption broadcastOption = null;
		// Any DiscoveryTypeOption other than BroadcastOption is rejected with UNSUPPORTED_OPTION.
		if (option instanceof BroadcastOption) {
			broadcastOption = (BroadcastOption) option;
		} else {
			String message = new StringBuilder()
				.append("The option is unsupported by broadcast discovery in BCDiscoveryV3DeviceParamController: ")
				.append(option).toString();
			SNMPServiceException unsupportedOptionError = new SNMPServiceException(RNCCommonErrorCode.UNSUPPORTED_OPTION,
					message);
			return unsupportedOptionError;
		}
		
		// The listener and its context are stored before any send, and a later call overwrites
		// them.
		if (listener instanceof DiscoveryListener) {
			DiscoveryListener currentListener = (DiscoveryListener)listener;
			this.discoveryListener = currentListener;
			this.service = service;
			this.usageProtocol = usageProtocol;
			this.handle = handle;
		} else {
			String message = "The listener is not a DiscoveryListener in BCDiscoveryV3DeviceParamController.";
			SNMPServiceException errorResult = new SNMPServiceException(RNCCommonErrorCode.UNEXPECTED, message);
			return errorResult;
		}
		
		// A single-space security name with noAuthNoPriv, no retries, and the broadcast option's
		// timeout.
		String securityName = " ";
		SNMPv3Option snmpV3Option = new SNMPv3Option();
		snmpV3Option.setTimeout(broadcastOption.getTimeout());
		snmpV3Option.setRetryCount(0);
		snmpV3Option.setSecurityName(securityName);
		snmpV3Option.setSecurityLevel(SnmpSecurityLevel.NOAUTH_NOPRIV);
		// The protocol option targets the broadcast address taken from the broadcast option.
		SnmpProtocolOption snmpProtocolOption = snmpV3Option.toSnmpProtocolOption(broadcastOption.getBroadcastAddress());
		
		// Only the first call opens sockets; later calls send on the same list again.
		if (!hasCalled) {
			createUtilizedSnmp(snmpProtocolOption.getAddress(), securityName);
			hasCalled = true;
		}
		
		boolean successOnceOrMore = false;
		
		// The getNext is sent from every socket with a null OID and the caller's handle, and
		// responses come back to this object.
		for (int i = 0; i < utilizedSnmps.size(); i++) {
			try {
				((UtilizedSnmp)utilizedSnmps.get(i)).getNextClassically(
						snmpProtocolOption, null, handle, this);
				successOnceOrMore = true;
				
			} catch (SnmpNetworkException sne) {
				// An invalid OID ends the call at once, and the remaining sockets are not tried;
				// any other network error only skips this socket.
				if (sne.getErrorCode() == SnmpNetworkErrorCode.INVALID_OID) {
					String message = "In BCDiscoveryV3DeviceParamController.";
					SNMPServiceException errorResult = new SNMPServiceException(RNCCommonErrorCode.INVALID_OBJECT_ID_FORMAT,
							message + sne.getMessage());
					return errorResult;
				}
			}
		}
		
		// Throws CANNOT_SEND only when the send failed on every socket.
		if (!successOnceOrMore) {
			String message = "Not sended by any network interfaces in BCDiscoveryV3DeviceParamController.";
			throw new SnmpNetworkException(SnmpNetworkErrorCode.CANNOT_SEND, message);
		}
		
		return null;
	}
	
	/**
	 * Builds the response manager and starts its worker on the first event; if no listener is set,
	 * the event is dropped.
	 */
	private void fireOnDiscovery(DiscoveryEvent event) {
		
		if(responseManager == null){
			if (discoveryListener != null) {
				responseManager = new DiscoveryResponseManager(discoveryListener);
				responseManager.startWorker();
				responseManager.setResponse(event);
			}
		}else{
			responseManager.setResponse(event);
		}
	}
}
