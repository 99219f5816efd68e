/*
 * Reads a support-function value over SNMP and returns it as a SupportFunctions object.
 * processDefault tries each role of the parameter definition in order until a response has error
 * code SUCCESS, and builds a result from that single MIB object. If the result's first property
 * holds an Integer with a SUCCESS error, it decodes bits 0 to 3 into the printer, scanner, fax and
 * copier flags. When any step on that path fails, it returns the unconverted result from
 * createResultFromSingleMIBObject instead. Callers therefore get either a SupportFunctions value
 * or the raw result with its error. The SNMP access object is taken from the factory once in the
 * constructor.
 */
package jp.co.velralio.xgp.rncj.extension.sdip.snmp.controller;

import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamControllerResult;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.NotEncryptedException;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.ParamInfo;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.RoleInfo;
import jp.co.velralio.xgp.rncj.common.ManagedProperty;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.RNCUtility;
import jp.co.velralio.xgp.rncj.common.TargetDeviceInfo;
import jp.co.velralio.xgp.rncj.common.log.RNCLogger;
import jp.co.velralio.xgp.rncj.common.log.RNCLoggerFactory;
import jp.co.velralio.xgp.rncj.extension.sdip.snmp.SupportFunctions;
import jp.co.velralio.xgp.rncj.network.snmp.SnmpNetworkException;
import jp.co.velralio.xgp.rncj.network.snmp.UtilizedSnmp;
import jp.co.velralio.xgp.rncj.network.snmp.UtilizedSnmpFactory;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolErrorCode;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolOption;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponse;

/**
 * This is SupportFunction controller class for SDIP.
 * 
 */
public class SupportFuncParamController extends ParamController {

	private final UtilizedSnmp utilizedSnmp;

	private static RNCLogger logger = RNCLoggerFactory.getLogger(SupportFuncParamController.class, "rncj_sdip");

	public SupportFuncParamController() throws SnmpNetworkException {
		if (logger.isTraceEnabled()) {
			logger.trace("[start] SupportFuncParamController()");
		}
		this.utilizedSnmp = UtilizedSnmpFactory.getUtilizedSnmp();
		if (logger.isTraceEnabled()) {
			logger.trace("[end] SupportFuncParamController()");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public ParamControllerResult processDefault(SnmpProtocolOption option,
			TargetDeviceInfo targetDeviceInfo, ParamInfo paramInfo, Object optionalInfo)
			throws SnmpNetworkException, NotEncryptedException {
		if (logger.isTraceEnabled()) {
			logger.trace(new StringBuilder("[start] processDefault"
					+"(SnmpProtocolOption, TargetDeviceInfo, ParamInfo, Object):"
					+" <option>=")
					.append(option).append(", <targetDeviceInfo>=")
					.append(targetDeviceInfo).append(", <paramInfo>=")
					.append(paramInfo).append(", <optionalInfo>=")
					.append(optionalInfo).toString());
		}
		
		//
		//Get the information from the SNMP returned response
		//
		MIBResponse mibResponse = null;
		// A failed or null response moves on to the next role. After the loop, mibResponse is the
		// first successful response, or the last one tried if none succeeded, or null when the
		// definition has no roles.
		for (int i=0; i<paramInfo.getRoleSize(); i++) {
			final RoleInfo currentRoleInfo = paramInfo.getRole(i);
			if (currentRoleInfo.isTable()) {
				mibResponse = utilizedSnmp.get(option, currentRoleInfo.getValue());
			} else {
				mibResponse = utilizedSnmp.getNonTable(option, currentRoleInfo.getValue());
			}
			if (mibResponse != null
				&& mibResponse.getError().getErrorCode() == SnmpProtocolErrorCode.SUCCESS) {
				break;
			}
		}
		
		/*
		 * Converting (Integer)XXX value to SupportFunctions object.
		 */
		ParamControllerResult paramControllerResult = ParamController.createResultFromSingleMIBObject(
			mibResponse, paramInfo.getName());

		// A non-null error on the whole result skips decoding, and that result is returned as it
		// is.
		if (paramControllerResult.getError() == null) {
			// Only the first property is examined, and the converted result holds exactly one
			// property.
			final ManagedProperty managedProperty = paramControllerResult.get(0);
			//If error has been occurred on managed property,
			//stop processing immediately.
			if (managedProperty.getError() == null
				|| managedProperty.getError().getErrorCode() != SnmpProtocolErrorCode.SUCCESS
				|| !(managedProperty.getValue() instanceof Integer)) {
				
				// This branch is also taken when the property's error object is null, so decoding
				// needs an explicit SUCCESS error and not just the absence of one.
				if (logger.isTraceEnabled()) {
					logger.trace(new StringBuilder("[end] processDefault"
							+"(SnmpProtocolOption, TargetDeviceInfo, ParamInfo, Object):"
							+" ret=")
							.append(paramControllerResult).toString());
				}
				return paramControllerResult;
			}
	
			// The instanceof check above guarantees this cast succeeds, because any other type
			// already returned early.
			final int propertyValue = ((Integer)paramControllerResult.get(0).getValue()).intValue();
			final String propertyName = paramControllerResult.getPropertyName();
			ParamControllerResult ret = new ParamControllerResult(propertyName);
			// Bit positions 0 to 3 map in order to printer, scanner, fax and copier, and bits
			// above 3 are ignored. If isBitAsserted counts from the least significant bit, a value
			// of 5 (binary 0101) gives printer and fax true and scanner and copier false.
			final boolean printerSupported = RNCUtility.isBitAsserted(propertyValue, 0);
			final boolean scannerSupported = RNCUtility.isBitAsserted(propertyValue, 1);
			final boolean faxSupported = RNCUtility.isBitAsserted(propertyValue, 2);
			final boolean copierSupported = RNCUtility.isBitAsserted(propertyValue, 3);
			
			// This object replaces the raw Integer as the property value. The instance label is
			// fixed at "0", and the original SUCCESS error object is carried over.
			SupportFunctions functions = new SupportFunctions(printerSupported, scannerSupported, faxSupported, copierSupported);
			
			//
			//Adapting new objects to the ParamControllerResult
			//
			ret.add(new ManagedProperty(propertyName, "0", functions, managedProperty.getError()));

			if (logger.isTraceEnabled()) {
				logger.trace(new StringBuilder("[end] processDefault"
						+"(SnmpProtocolOption, TargetDeviceInfo, ParamInfo, Object):"
						+" ret=")
						.append(ret).toString());
			}
			return ret;
		}
		if (logger.isTraceEnabled()) {
			logger.trace(new StringBuilder("[end] processDefault"
					+"(SnmpProtocolOption, TargetDeviceInfo, ParamInfo, Object):"
					+" ret=")
					.append(paramControllerResult).toString());
		}
		// Reached only when the whole result already had an error set.
		return paramControllerResult;
	}
}
