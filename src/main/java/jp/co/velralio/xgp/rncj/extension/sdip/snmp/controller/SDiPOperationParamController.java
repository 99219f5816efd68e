/*
 * Performs the reset operation by writing a fixed integer to a device over SNMP. processReset
 * takes the OID from the parameter definition's first role and sets it to the integer 5 as
 * INTEGER32 in one classic SNMP set. It then turns the single-object response into a
 * ParamControllerResult named after the parameter. processDefault rejects every other operation
 * routed here with UnsupportedOperationException. The constructor fetches the SNMP access object
 * from the factory once and reuses it for every call, and it fails with SnmpNetworkException if
 * the factory does.
 */
package jp.co.velralio.xgp.rncj.extension.sdip.snmp.controller;

import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamControllerResult;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.NotEncryptedException;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.ParamInfo;
import jp.co.velralio.xgp.rncj.common.TargetDeviceInfo;
import jp.co.velralio.xgp.rncj.common.log.RNCLogger;
import jp.co.velralio.xgp.rncj.common.log.RNCLoggerFactory;
import jp.co.velralio.xgp.rncj.network.snmp.SnmpNetworkException;
import jp.co.velralio.xgp.rncj.network.snmp.UtilizedSnmp;
import jp.co.velralio.xgp.rncj.network.snmp.UtilizedSnmpFactory;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolOption;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpSetParameter;
import jp.co.velralio.xgp.rncj.protocol.snmp.constants.SnmpType;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponse;

/**
 * Parameter controller class for SDiP operations.<br/>
 * <br/>
 * These operations are handled by this controller:<br/>
 * - Reset<br/>
 */
public class SDiPOperationParamController extends ParamController {

	/**
	 * Obtained once in the constructor and used by every set request on this instance; being
	 * final, it is never replaced.
	 */
	private final UtilizedSnmp utilizedSnmp;

	private static RNCLogger logger = RNCLoggerFactory.getLogger(SupportFuncParamController.class, "rncj_sdip");

	public SDiPOperationParamController() throws SnmpNetworkException {
        
		if (logger.isTraceEnabled()) {
			logger.trace("[start] SDiPOperationParamController()");
		}

		this.utilizedSnmp = UtilizedSnmpFactory.getUtilizedSnmp();

		if (logger.isTraceEnabled()) {
			logger.trace("[end] SDiPOperationParamController()");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public ParamControllerResult processDefault(SnmpProtocolOption option, TargetDeviceInfo targetDeviceInfo, ParamInfo paramInfo, Object optionalInfo) {
		// Unlike in processReset, this trace message is built without checking isTraceEnabled, so
		// the concatenation runs even when tracing is off.
		logger.trace(new StringBuilder("[start] processDefault(SnmpProtocolOption, TargetDeviceInfo, ParamInfo, Object): <option>=").append(option).append(", <targetDeviceInfo>=").append(targetDeviceInfo).append(", <paramInfo>=").append(paramInfo).append(", <optionalInfo>=").append(optionalInfo).toString());

		String message = "This operation is not supported in SDiPOperationParamController.";
		logger.error(message);
		logger.trace("[end] processDefault(SnmpProtocolOption, TargetDeviceInfo, ParamInfo, Object)");
		// Any operation other than reset that reaches this controller ends here, so callers get an
		// exception rather than a result carrying an error.
		throw new UnsupportedOperationException(message);
	}

	public ParamControllerResult processReset(SnmpProtocolOption option,
		                                      TargetDeviceInfo targetDeviceInfo, ParamInfo paramInfo, Object optionalInfo) throws SnmpNetworkException, NotEncryptedException {
		if (logger.isTraceEnabled()) {
			logger.trace(new StringBuilder("[start] processReset"
					+"(SnmpProtocolOption, TargetDeviceInfo, ParamInfo, Object):"
					+" <option>=")
					.append(option).append(", <targetDeviceInfo>=")
					.append(targetDeviceInfo).append(", <paramInfo>=")
					.append(paramInfo).append(", <optionalInfo>=")
					.append(optionalInfo).toString());
		}
		MIBResponse mibResponse = null;
		
		// Only role 0 is used, and any further roles in the definition are ignored.
		final String oid = paramInfo.getRole(0).getValue();
		// The value written is always 5. It does not depend on optionalInfo or targetDeviceInfo,
		// and this method reads neither of them.
		final Object oidValue = new Integer(5);
		final SnmpType oidValueType = SnmpType.INTEGER32;

		final SnmpSetParameter setParameter = new SnmpSetParameter(oid, oidValue, oidValueType);
		// A single set request with no fallback to other roles; the response, including any SNMP
		// error, goes unchanged to the result builder.
		mibResponse = utilizedSnmp.setClassically(option, setParameter);

		// The property name of the result is the parameter's name, not the OID that was written.
		ParamControllerResult ret = ParamController.createResultFromSingleMIBObject(
			mibResponse, paramInfo.getName());

		if (logger.isTraceEnabled()) {
			logger.trace(new StringBuilder("[end] processReset"
					+"(SnmpProtocolOption, TargetDeviceInfo, ParamInfo, Object):"
					+" ret=")
					.append(ret).toString());
		}	
		return ret;
	}
}
