/*
 * Reads a MAC address over SNMP and returns it as text. processMacAddress tries each role of the
 * parameter definition in order, using a table or non-table get as the role specifies, and stops
 * at the first response whose error code is SUCCESS. It then replaces each byte[] instance value
 * in that response with a hex string built with ':' as separator, and builds the result from the
 * single MIB object. processDefault rejects all other operations with
 * UnsupportedOperationException. The SNMP access object comes from the factory once in the
 * constructor and is shared by every call.
 */
package jp.co.velralio.xgp.rncj.extension.sdip.snmp.controller;

import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamControllerResult;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.NotEncryptedException;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.ParamInfo;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.RoleInfo;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.RNCUtility;
import jp.co.velralio.xgp.rncj.common.TargetDeviceInfo;
import jp.co.velralio.xgp.rncj.common.log.RNCLogger;
import jp.co.velralio.xgp.rncj.common.log.RNCLoggerFactory;
import jp.co.velralio.xgp.rncj.network.snmp.SnmpNetworkException;
import jp.co.velralio.xgp.rncj.network.snmp.UtilizedSnmp;
import jp.co.velralio.xgp.rncj.network.snmp.UtilizedSnmpFactory;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolErrorCode;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolOption;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpWrapperException;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBInstance;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBObject;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponse;

/**
 * This is string parameter controller class for SDIP.
 * 
 */
public class SDiPStringParamController extends ParamController {

	/**
	 * Set once in the constructor; every read in processMacAddress goes through it.
	 */
	private final UtilizedSnmp utilizedSnmp;

	private static RNCLogger logger = RNCLoggerFactory.getLogger(SDiPStringParamController.class, "rncj_sdip");

	public SDiPStringParamController() throws SnmpNetworkException {
        
		if (logger.isTraceEnabled()) {
			logger.trace("[start] SDiPStringParamController()");
		}

		this.utilizedSnmp = UtilizedSnmpFactory.getUtilizedSnmp();

		if (logger.isTraceEnabled()) {
			logger.trace("[end] SDiPStringParamController()");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public ParamControllerResult processDefault(SnmpProtocolOption option, TargetDeviceInfo targetDeviceInfo, ParamInfo paramInfo, Object optionalInfo) {
		logger.trace(new StringBuilder("[start] processDefault(SnmpProtocolOption, TargetDeviceInfo, ParamInfo, Object): <option>=").append(option).append(", <targetDeviceInfo>=").append(targetDeviceInfo).append(", <paramInfo>=").append(paramInfo).append(", <optionalInfo>=").append(optionalInfo).toString());

		String message = "This operation is not supported in SDiPOperationParamController.";
		logger.error(message);
		logger.trace("[end] processDefault(SnmpProtocolOption, TargetDeviceInfo, ParamInfo, Object)");
		throw new UnsupportedOperationException(message);
	}

	/**
	 * This method reads the MAC address and converts its binary values
	 * to colon-separated hex strings.
	 */	
	public ParamControllerResult processMacAddress(SnmpProtocolOption option,
			                                       TargetDeviceInfo targetDeviceInfo, ParamInfo paramInfo, Object optionalInfo)
			                                       throws SnmpNetworkException, NotEncryptedException {
		if (logger.isTraceEnabled()) {
			logger.trace(new StringBuilder("[start] processMacAddress"
					+"(SnmpProtocolOption, TargetDeviceInfo, ParamInfo, Object):"
					+" <option>=")
					.append(option).append(", <targetDeviceInfo>=")
					.append(targetDeviceInfo).append(", <paramInfo>=")
					.append(paramInfo).append(", <optionalInfo>=")
					.append(optionalInfo).toString());
		}

		MIBResponse mibResponse = null;		
		for (int i=0; i<paramInfo.getRoleSize(); i++) {
			final RoleInfo currentRoleInfo = paramInfo.getRole(i);

			// The role decides the form of the request: table roles use get and the others use
			// getNonTable, each with the role's OID string.
			if (currentRoleInfo.isTable()) {
				mibResponse = utilizedSnmp.get(option, currentRoleInfo.getValue());
			} else {
				mibResponse = utilizedSnmp.getNonTable(option, currentRoleInfo.getValue());
			}
			// A null or failed response does not end the loop, so the next role is tried. If every
			// role fails, mibResponse holds the last role's response, and its error reaches the
			// result.
			if (mibResponse != null
				&& mibResponse.getError().getErrorCode() == SnmpProtocolErrorCode.SUCCESS) {
				break;
			}
		}
		try {
			// If the role list was empty, or every call returned null, mibResponse is still null
			// here: nothing is converted and the result below carries UNEXPECTED.
			for (int i=0; mibResponse != null && i < mibResponse.getMIBObjectSize(); i++) {
				final MIBObject currentMibObject = mibResponse.getMIBObject(i);
				for (int j=0; j < currentMibObject.getMIBInstanceSize(); j++) {
					final MIBInstance currentMibInstance = currentMibObject.getMIBInstance(j);
					// Values of any other type are left as they are and only logged, so a result
					// can mix converted and unconverted instances.
					if (currentMibInstance.getValue() instanceof byte[]) {
						final byte[] binaryValue = (byte[]) currentMibInstance.getValue();
						// ':' is the separator passed to the hex conversion of the raw bytes.
						final String stringValue = RNCUtility.toHexString(binaryValue, ':');
						// The response objects are changed in place, so the string is what
						// createResultFromSingleMIBObject sees below.
						currentMibInstance.setValue(stringValue);
					} else {
						logger.warn("MIBInstance value on processMacAddress is not byte[] type.");
					}
				}
			}
		} catch (SnmpWrapperException swe) {
			// If conversion throws SnmpWrapperException, the instances converted so far keep their
			// strings and the rest stay byte[]. The result is still built and returned.
			logger.debug(swe.getMessage(), swe);
			logger.warn("Will not come here.");
		}
		// Runs whether or not a usable response was found, so a failed read comes back as a result
		// rather than an exception.
		ParamControllerResult ret = ParamController.createResultFromSingleMIBObject(
			mibResponse, paramInfo.getName());

		if (logger.isTraceEnabled()) {
			logger.trace(new StringBuilder("[end] processMacAddress"
					+"(SnmpProtocolOption, TargetDeviceInfo, ParamInfo, Object):"
					+" ret=")
					.append(ret).toString());
		}		
		return ret;
	}
}
