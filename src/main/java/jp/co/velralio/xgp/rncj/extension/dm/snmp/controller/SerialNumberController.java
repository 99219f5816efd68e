/*
 * Reads a printer's serial number over SNMP through a single UtilizedSnmp obtained from the
 * factory. processDefault first asks getPrinterIndex to find the printer's row in the hrDeviceType
 * table, and returns an error result if that lookup throws. It then tries each role of the
 * ParamInfo in turn and builds the result from the last response fetched.
 */
package jp.co.velralio.xgp.rncj.extension.dm.snmp.controller;

import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamControllerResult;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.NotEncryptedException;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.ParamInfo;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.RoleInfo;
import jp.co.velralio.xgp.rncj.common.ManagedProperty;
import jp.co.velralio.xgp.rncj.common.RNCCommonErrorCode;
import jp.co.velralio.xgp.rncj.common.TargetDeviceInfo;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPServiceException;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.RNCUtility;
import jp.co.velralio.xgp.rncj.network.snmp.SnmpNetworkErrorCode;
import jp.co.velralio.xgp.rncj.network.snmp.SnmpNetworkException;
import jp.co.velralio.xgp.rncj.network.snmp.UtilizedSnmp;
import jp.co.velralio.xgp.rncj.network.snmp.UtilizedSnmpFactory;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolErrorCode;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolOption;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpWrapperException;
import jp.co.velralio.xgp.rncj.protocol.snmp.constants.SnmpType;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBInstance;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBObject;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponse;

/**
 * <p>This class is the controller, which treats the serial number acquisition.</p>
 */
public class SerialNumberController
	extends ParamController {

	/**
	 * Obtained once in the constructor and used by both methods.
	 */
	private final UtilizedSnmp utilizedSnmp;

	/**
	 * A constructor.
	 * @throws SnmpNetworkException if the UtilizedSnmpFactory::getUtilizedSnmp method is threw.
	 */
	public SerialNumberController()
		throws SnmpNetworkException {
		this.utilizedSnmp = UtilizedSnmpFactory.getUtilizedSnmp();
	}

	/* (non-Javadoc)
	 * @see jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController#processDefault(jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolOption, jp.co.velralio.xgp.rncj.common.TargetDeviceInfo, jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.ParamInfo, java.lang.Object)
	 */
	public ParamControllerResult processDefault(
			SnmpProtocolOption snmpOption, TargetDeviceInfo targetDeviceInfo, ParamInfo paramInfo, Object optionalInfo )
		throws SnmpNetworkException, NotEncryptedException {

		int indexNumber = 0;
		ParamControllerResult ret = null;
		try {
			indexNumber = getPrinterIndex( snmpOption );
		}
		catch( SNMPServiceException se ) {
			// The error result holds one property under the parameter name, with an empty
			// identifier, a null value and the same exception as its error.
			String paramName = paramInfo.getName();
			ret = new ParamControllerResult( paramName );
			ret.setError(se);
			ManagedProperty managedProperty =
				new ManagedProperty( paramName, "", null, se );
			ret.add(managedProperty);
			return ret;
		}

		MIBResponse mibResponse = null;
		String generalSerialNumber = "1.3.6.1.2.1.43.5.1.1.17";
		String instanceId = generalSerialNumber + '.' + indexNumber;
		// Tries each role until one succeeds.
		for( int i = 0; i < paramInfo.getRoleSize(); ++i ) {
			// A role whose isTable is true is read with get, otherwise with getNonTable, both
			// using the role's OID. The loop stops at the first SUCCESS; if none succeeds, the
			// last role's response is used. With zero roles the loop never runs and mibResponse
			// stays null.
			RoleInfo currentRoleInfo = paramInfo.getRole( i );
			mibResponse = utilizedSnmp.getClassically( snmpOption, instanceId, true );
			if( currentRoleInfo.isTable() ) {
				mibResponse = utilizedSnmp.get( snmpOption, currentRoleInfo.getValue() );
			} else {
				mibResponse = utilizedSnmp.getNonTable( snmpOption, currentRoleInfo.getValue() );
			}
			if(	mibResponse != null &&
				mibResponse.getError().getErrorCode() == SnmpProtocolErrorCode.SUCCESS ) {
				break;
			}
		}

		ret =
			ParamController.createResultFromSingleMIBObject(
											mibResponse, paramInfo.getName() );

		return ret;
	}

	/**
	 * Searches hrDeviceType and returns the index of the printer device.
	 * @param snmpOption The SnmpProtocolOption of the target.
	 * @return Return the index, or -1 if the request failed or no printer was found.
	 * @throws SNMPServiceException In the case of an SnmpNetworkException, it is encapsulated and thrown.
	 */
	protected int getPrinterIndex(SnmpProtocolOption snmpOption)
		throws SNMPServiceException {
		final int RETURN_ERROR = -1;
		int index = -1;
		// Walks every instance of every returned object; the instance whose value equals
		// hrDevicePrinter supplies the index. Example: instances 1 and 2, whose values are another
		// device type and hrDevicePrinter, give index 2. If several match, the last one wins; if
		// none match, the result stays -1.
		try {
			String hrDeviceType = "1.3.6.1.2.1.25.3.2.1.2";
			String hrDevicePrinter = "1.3.6.1.2.1.25.3.1.5";

			MIBResponse mibResponse = null;
			mibResponse = utilizedSnmp.get( snmpOption, hrDeviceType);

		    // A missing error or any code other than SUCCESS returns -1 instead of throwing.
		    if(	mibResponse.getError() != null &&
		    	mibResponse.getError().getErrorCode() == SnmpNetworkErrorCode.SUCCESS ) {

		    	for( int i = 0; i < mibResponse.getMIBObjectSize(); ++i ) {
		    		MIBObject currentMibObject = mibResponse.getMIBObject(i);
		    		for( int k = 0; k < currentMibObject.getMIBInstanceSize(); ++k ){
		    			MIBInstance currentMibInstance = currentMibObject.getMIBInstance(k);
		    			// This SNMPServiceException is not caught by the handlers below, so a
		    			// single non-OID row ends the whole search with WRONG_TYPE.
		    			if(	currentMibInstance.getValueType() != SnmpType.OID ) {
		    				String message =
		    					"MIBInstance value on " +
		    					"SerialNumberController is not OID type.";

		    				throw new SNMPServiceException(
		    					SnmpProtocolErrorCode.WRONG_TYPE, message );
		    			}

		    			int[] value = (int[])currentMibInstance.getValue();
		    			// The int[] OID is joined with dots so it can be compared with the dotted
		    			// hrDevicePrinter string.
		    			String stringValue =
		    				RNCUtility.toObjectIDString( value, '.' );

		    			if( stringValue.equals( hrDevicePrinter ) ) {
		    				// Gets the index.
		    				index = currentMibInstance.getIdentifier();
		    			}
		    		}
		    	}
	    	}
		    else {
		    	return RETURN_ERROR;
		    }
		}
		catch( SnmpNetworkException sne ) {
			// A network failure becomes an SNMPServiceException with the same error code, which
			// processDefault turns into an error result.
			String message =
				"SnmpNetworkException in " +
				"SerialNumberController::getPrinterIndex." +
				sne.getMessage();

			throw new SNMPServiceException( sne.getErrorCode(), message );
		}
		catch( SnmpWrapperException swe ) {
			// Will not occur.
			String message =
				"SnmpWrapperException in " +
				"SerialNumberController::getPrinterIndex.";

			throw new SNMPServiceException( swe.getErrorCode(), message );
		}
		catch( ClassCastException cce ) {
			// Will not occur.
			// Value type == SnmpType.OID, but the actual type is not OID.
			String message =
				"ClassCastException in " +
				"SerialNumberController::getPrinterIndex.";

			throw new SNMPServiceException( RNCCommonErrorCode.UNEXPECTED, message );
		}

		return index;
	}
}
