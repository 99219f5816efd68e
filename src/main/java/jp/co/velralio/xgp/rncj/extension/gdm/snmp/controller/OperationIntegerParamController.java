/*
 * Sends an SNMP SET of an INTEGER32 value to a device, with the target OID built from the
 * parameter's first role. processSet picks an OID suffix from the role's table flag and the type
 * of optionalInfo, then sends one SET through the shared UtilizedSnmp client. It turns the
 * response into a ParamControllerResult. When the input is rejected, it returns a WRONG_TYPE error
 * result and sends no request. processReset writes a fixed value, and processDefault is refused.
 */
package jp.co.velralio.xgp.rncj.extension.gdm.snmp.controller;

import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamControllerResult;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.NotEncryptedException;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.ParamInfo;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.RoleInfo;
import jp.co.velralio.xgp.rncj.common.ManagedProperty;
import jp.co.velralio.xgp.rncj.common.TargetDeviceInfo;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPServiceException;
import jp.co.velralio.xgp.rncj.extension.gdm.snmp.OperationTableOption;
import jp.co.velralio.xgp.rncj.network.snmp.SnmpNetworkException;
import jp.co.velralio.xgp.rncj.network.snmp.UtilizedSnmp;
import jp.co.velralio.xgp.rncj.network.snmp.UtilizedSnmpFactory;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolErrorCode;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolOption;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpSetParameter;
import jp.co.velralio.xgp.rncj.protocol.snmp.constants.SnmpType;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponse;

/**
 * This class operates SNMP with using Integer value.
 * It executes SNMP SET of an INTEGER32 value, either on a table row
 * or on a scalar (".0") object.
 */
public class OperationIntegerParamController extends ParamController {

	/**
	 * Obtained once in the constructor and shared by processSet and processReset for every SET
	 * this instance sends.
	 */
	private final UtilizedSnmp utilizedSnmp;

	/**
	 * Any SnmpNetworkException from the factory propagates, so no instance exists without a
	 * client.
	 */
	public OperationIntegerParamController() throws SnmpNetworkException {
		utilizedSnmp = UtilizedSnmpFactory.getUtilizedSnmp();
	}

	/**
	 * Always throws, because only SET and reset requests are handled here.
	 */
	public ParamControllerResult processDefault(SnmpProtocolOption option, TargetDeviceInfo targetDeviceInfo,
			ParamInfo paramInfo, Object optionalInfo) {
		String message = "This operation is not supported in OperationIntegerParamController.";
		throw new UnsupportedOperationException(message);
	}

	public ParamControllerResult processSet(SnmpProtocolOption option, TargetDeviceInfo targetDeviceInfo,
			ParamInfo paramInfo, Object optionalInfo) throws SnmpNetworkException, NotEncryptedException {
		MIBResponse mibResponse = null;

		// Only the first role is used, and its value is the base OID to which a suffix is appended
		// below.
		RoleInfo roleInfo = paramInfo.getRole(0);
		String oid = roleInfo.getValue();
		Integer oidIntegerValue = null;
		// A table role accepts either an OperationTableOption or a bare Integer, and every other
		// optionalInfo (including null) is rejected.
		if (roleInfo.isTable()) {
			if (optionalInfo instanceof OperationTableOption) {
				OperationTableOption tableOption = (OperationTableOption) optionalInfo;
				// A null or non-Integer value also fails this check, so the caller gets an error
				// result instead of a ClassCastException.
				if (!(tableOption.getOidValue() instanceof Integer)) {
					String message = "Parameter on OperationIntegerParamController is invalid.";
					SNMPServiceException se = new SNMPServiceException(SnmpProtocolErrorCode.WRONG_TYPE, message);
					String paramName = paramInfo.getName();
					ParamControllerResult ret = new ParamControllerResult(paramName);
					ret.setError(se);
					// Each rejection attaches the same WRONG_TYPE exception both to the result and
					// to its single property, which has an empty value.
					ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
					ret.add(managedProperty);
					return ret;
				} else {
					oidIntegerValue = (Integer) tableOption.getOidValue();
					oid += "." + tableOption.getOidIndex();
				}
			} else if (optionalInfo instanceof Integer) {
				oidIntegerValue = (Integer) optionalInfo;
				// A bare Integer on a table role always targets row 1.
				oid += ".1"; // add job ID
			} else {
				String message = "Parameter on OperationIntegerParamController is invalid.";
				SNMPServiceException se = new SNMPServiceException(SnmpProtocolErrorCode.WRONG_TYPE, message);
				String paramName = paramInfo.getName();
				ParamControllerResult ret = new ParamControllerResult(paramName);
				ret.setError(se);
				ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
				ret.add(managedProperty);
				return ret;
			}
		} else {
			//If system index
			if (optionalInfo instanceof Integer) {
				oidIntegerValue = (Integer) optionalInfo;
				oid += ".0"; // add system ID
			} else if (optionalInfo instanceof OperationTableOption
					&& (((OperationTableOption) optionalInfo).getOidIndex() == 0
					|| ((OperationTableOption) optionalInfo).getOidIndex() == 1)) {
				OperationTableOption tableOption = (OperationTableOption) optionalInfo;
				if (!(tableOption.getOidValue() instanceof Integer)) {
					String message = "Parameter on OperationIntegerParamController is invalid.";
					SNMPServiceException se = new SNMPServiceException(SnmpProtocolErrorCode.WRONG_TYPE, message);
					String paramName = paramInfo.getName();
					ParamControllerResult ret = new ParamControllerResult(paramName);
					ret.setError(se);
					ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
					ret.add(managedProperty);
					return ret;
				} else {
					oidIntegerValue = (Integer) tableOption.getOidValue();
					oid += ".0"; // add system ID
				}
			} else {
				String message = "Parameter on OperationIntegerParamController is invalid.";
				SNMPServiceException se = new SNMPServiceException(SnmpProtocolErrorCode.WRONG_TYPE, message);
				String paramName = paramInfo.getName();
				ParamControllerResult ret = new ParamControllerResult(paramName);
				ret.setError(se);
				ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
				ret.add(managedProperty);
				return ret;
			}
		}

		// The value is always sent as INTEGER32, whichever branch supplied it.
		SnmpType oidValueType = SnmpType.INTEGER32;
		SnmpSetParameter setParameter = new SnmpSetParameter(oid, oidIntegerValue, oidValueType);
		mibResponse = utilizedSnmp.setClassically(option, setParameter);

		// Success or protocol error is taken from the single returned MIB object, under the
		// parameter's name.
		ParamControllerResult ret = ParamController.createResultFromSingleMIBObject(mibResponse, paramInfo.getName());
		return ret;
	}

	/**
	 * Writes the fixed value 5 to the role OID exactly as stored, with no suffix appended.
	 * optionalInfo is ignored here.
	 */
	public ParamControllerResult processReset(SnmpProtocolOption option, TargetDeviceInfo targetDeviceInfo,
			ParamInfo paramInfo, Object optionalInfo) throws SnmpNetworkException, NotEncryptedException {
		MIBResponse mibResponse = null;

		String oid = paramInfo.getRole(0).getValue();
		Object oidValue = new Integer(5);
		SnmpType oidValueType = SnmpType.INTEGER32;
		SnmpSetParameter setParameter = new SnmpSetParameter(oid, oidValue, oidValueType);
		mibResponse = utilizedSnmp.setClassically(option, setParameter);

		ParamControllerResult ret = ParamController.createResultFromSingleMIBObject(mibResponse, paramInfo.getName());
		return ret;
	}
}
