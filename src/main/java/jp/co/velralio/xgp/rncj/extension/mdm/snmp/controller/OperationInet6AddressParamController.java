/*
 * Writes an IPv6 address to a device over SNMP; reads through it are refused. processSet uses only
 * the parameter's first role, takes the value and the instance suffix from optionalInfo, and sends
 * the address bytes as an OCTET STRING through setClassically. A table role accepts an
 * OperationTableOption, whose own index is appended, or a bare Inet6Address written to instance
 * .1. A non-table role accepts a bare Inet6Address or an OperationTableOption with index 0 or 1,
 * both written to instance .0. Any other input, null included, returns a WRONG_TYPE error result
 * with a matching ManagedProperty and sends nothing.
 */
package jp.co.velralio.xgp.rncj.extension.mdm.snmp.controller;

import java.net.Inet6Address;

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
 * this controller is used to create apropriate SnmpSetParameter from Inet6Address value
 *
 */
public class OperationInet6AddressParamController extends ParamController {

    /**
     * Obtained once in the constructor and used only for the single set request.
     */
    private final UtilizedSnmp utilizedSnmp;

    /** コンストラクタ. */
    public OperationInet6AddressParamController() throws SnmpNetworkException {
        this.utilizedSnmp = UtilizedSnmpFactory.getUtilizedSnmp();
    }

	/**
	 * Reads through this controller always fail with UnsupportedOperationException instead of
	 * returning an error result.
	 */
	@Override
	public ParamControllerResult processDefault(SnmpProtocolOption option,
			TargetDeviceInfo targetDeviceInfo, ParamInfo paramInfo,
			Object optionalInfo) {
		String message = "This operation is not supported in OperationInet6AddressParamController.";
		throw new UnsupportedOperationException(message);
	}

	/**
	 * All input checks finish before any SNMP call, so a rejected value never produces a set
	 * request; only role 0 is consulted even if more roles exist.
	 */
	@Override
	public ParamControllerResult processSet(SnmpProtocolOption option,
			TargetDeviceInfo targetDeviceInfo, ParamInfo paramInfo,
			Object optionalInfo) throws SnmpNetworkException,
			NotEncryptedException {

		// paramInfo depended retrieve method
        MIBResponse mibResponse = null;

        // set value must be only 1 oid
        RoleInfo roleInfo = paramInfo.getRole(0);

        // variablize
        String oid = roleInfo.getValue();
        // Assigned by each accepted branch below; its getAddress() bytes, 16 for an Inet6Address,
        // become the OCTET STRING value that is sent.
        Inet6Address oidInet6AddressValue = null;

        // analyze opt information
        if (roleInfo.isTable())
        {
        	// handle as table parameter
        	if (optionalInfo instanceof OperationTableOption)
        	{
        		OperationTableOption tableOption = (OperationTableOption)optionalInfo;
        		Object oidValue = tableOption.getOidValue();
    			// The wrapped value must itself be an Inet6Address; a null value also fails this
    			// check.
    			if (!(oidValue instanceof Inet6Address))
        		{
        			// error
                    String message
                        = "Parameter on OperationInet6AddressParamController is invalid.";
                    SNMPServiceException se
                        = new SNMPServiceException(SnmpProtocolErrorCode.WRONG_TYPE, message);

                    // set error information as result
                    String paramName = paramInfo.getName();
                    ParamControllerResult ret = new ParamControllerResult(paramName);
                    ret.setError(se);

                    // set managed property with error info
                    ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
                    ret.add(managedProperty);

                    return ret;
        		}
    			// The option's index is appended as given, e.g. role 1.2.3 with index 7 writes to
    			// 1.2.3.7.
    			oidInet6AddressValue = (Inet6Address) tableOption.getOidValue();

    			// amend oid in case of with index
        		oid = oid + '.' + tableOption.getOidIndex();
        	}
        	else if (!(optionalInfo instanceof Inet6Address))
        	{
        		// error
                String message
                    = "Parameter on OperationInet6AddressParamController is invalid.";
                // A table role given neither an OperationTableOption nor an Inet6Address, null
                // included, is rejected here.
                SNMPServiceException se
                    = new SNMPServiceException(SnmpProtocolErrorCode.WRONG_TYPE, message);

                // set error information as result
                String paramName = paramInfo.getName();
                ParamControllerResult ret = new ParamControllerResult(paramName);
                ret.setError(se);

                // set managed property with error info
                ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
                ret.add(managedProperty);

                return ret;
            } else {
            	// A bare address on a table role always targets row 1.
            	oidInet6AddressValue = (Inet6Address) optionalInfo;
                // default is 1 (receive/send are same value)
                // amend oid with the instance index.
                oid = oid + ".1";
            }
        } else if (optionalInfo instanceof Inet6Address) {
            // order 0th index
            oidInet6AddressValue = (Inet6Address) optionalInfo;
            // amend oid with the instance index.
            oid = oid + ".0";
        } else if (optionalInfo instanceof OperationTableOption &&
        		   (((OperationTableOption) optionalInfo).getOidIndex() == 0 ||
        		   ((OperationTableOption) optionalInfo).getOidIndex() == 1))
        {
    		OperationTableOption tableOption = (OperationTableOption)optionalInfo;
    		Object oidValue = tableOption.getOidValue();
			// The wrapped value must be an Inet6Address; null fails this check too.
			if (!(oidValue instanceof Inet6Address))
    		{
    			// error
                String message
                    = "Parameter on OperationInet6AddressParamController is invalid.";
                SNMPServiceException se
                    = new SNMPServiceException(SnmpProtocolErrorCode.WRONG_TYPE, message);
                // set error information as result
                String paramName = paramInfo.getName();
                ParamControllerResult ret = new ParamControllerResult(paramName);
                ret.setError(se);
                // set managed property with error info
                ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
                ret.add(managedProperty);
                return ret;
    		} else {
    			oidInet6AddressValue = (Inet6Address) tableOption.getOidValue();
                // amend oid with the 0th instance index.
                oid = oid + ".0";
    		}
        } else {
        	// Covers null, unrelated types and non-table options whose index is neither 0 nor 1.
        	String message
                = "Parameter on OperationInet6AddressParamController is invalid.";
            SNMPServiceException se
                = new SNMPServiceException(SnmpProtocolErrorCode.WRONG_TYPE, message);
            // set error information as result
            String paramName = paramInfo.getName();
            ParamControllerResult ret = new ParamControllerResult(paramName);
            ret.setError(se);
            // set managed property with error info
            ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
            ret.add(managedProperty);
            // Each error path returns before the set step, so oidInet6AddressValue is never null
            // below.
            return ret;
        }

        // main procedure of convert to SNMPParameter

            // convert to byte[]
            byte[] binaryV6AddressValue = oidInet6AddressValue.getAddress();

            // default is OCTETSTRING
            SnmpType oidValueType = SnmpType.OCTETSTRING;

            // create the SnmpSetParameter with restored set elements
            SnmpSetParameter setParameter
                = new SnmpSetParameter(oid, binaryV6AddressValue, oidValueType);

            // execute setClassically
            mibResponse = this.utilizedSnmp.setClassically(option, setParameter);

        // finally set the result
        ParamControllerResult ret
            = ParamController.createResultFromSingleMIBObject(mibResponse, paramInfo.getName());

        // The set response is turned into the result the same way the read controllers build
        // theirs; any exception from setClassically is not caught here and reaches the caller.
        return ret;
	}



}
