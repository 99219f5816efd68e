/*
 * Fetches one parameter over SNMP and turns each returned OCTET STRING value into an IP address
 * object before the result is built. processDefault tries the parameter's roles in order, reading
 * one indexed instance, a whole table or a scalar. It keeps the first response whose error code is
 * SUCCESS, or else whatever the last role returned. It then rewrites each MIBInstance value in
 * place and hands the altered response to ParamController.createResultFromSingleMIBObject. A
 * non-OCTET STRING value, bytes that cannot form an address, or an SnmpWrapperException instead
 * yields a result holding an SNMPServiceException and a matching error ManagedProperty.
 */
package jp.co.velralio.xgp.rncj.extension.mdm.snmp.controller;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamControllerResult;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.NotEncryptedException;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.ParamInfo;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.RoleInfo;
import jp.co.velralio.xgp.rncj.common.ManagedProperty;
import jp.co.velralio.xgp.rncj.common.TargetDeviceInfo;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPServiceException;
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
 * this controller is used to convert MIBInstance value to an Inet6Address object
 *
 */
public class Inet6AddressParamController extends ParamController {

    /**
     * Obtained once in the constructor and used for every read; a factory failure surfaces as
     * SnmpNetworkException from the constructor, so no instance exists without it.
     */
    private final UtilizedSnmp utilizedSnmp;

    /** コンストラクタ. */
    public Inet6AddressParamController() throws SnmpNetworkException {
        this.utilizedSnmp = UtilizedSnmpFactory.getUtilizedSnmp();
    }

    /**
     * Reads the value for paramInfo; targetDeviceInfo and optionalInfo are not used here. Type,
     * value and wrapper failures come back as an error result rather than an exception, while
     * SnmpNetworkException and NotEncryptedException are not caught and reach the caller.
     */
    public ParamControllerResult processDefault
        (   SnmpProtocolOption option
        ,   TargetDeviceInfo targetDeviceInfo
        ,   ParamInfo paramInfo
        ,   Object optionalInfo
        )
        throws SnmpNetworkException
        ,       NotEncryptedException
    {
        // paramInfo depended retrieve method
        MIBResponse mibResponse = null;
        // Roles act as fallbacks tried in order: the loop stops at the first SUCCESS, otherwise
        // mibResponse ends as whatever the last role returned, which may carry an error code or be
        // null.
        for (int i = 0; i < paramInfo.getRoleSize(); i++) {

            RoleInfo currentRoleInfo = paramInfo.getRole(i);
            // An index of -1 marks a role without a fixed instance; any other index is appended,
            // e.g. value 1.2.3 with index 4 reads instance 1.2.3.4.
            if (currentRoleInfo.getIndex() != -1)
            {
                // single index
                String instanceId
                    = currentRoleInfo.getValue() + '.' + currentRoleInfo.getIndex();
                mibResponse = this.utilizedSnmp.getClassically(
                        option,
                        instanceId,
                        true
                );
            }
            else if (currentRoleInfo.isTable())
            {
                // all instances
                mibResponse = this.utilizedSnmp.get
                    (   option
                    ,   currentRoleInfo.getValue()
                    );
            }
            else
            {
                // scalar
                mibResponse = this.utilizedSnmp.getNonTable(option, currentRoleInfo.getValue());
            }

            // the result was obtained only for the value success
            if (mibResponse != null &&
                mibResponse.getError().getErrorCode() == SnmpProtocolErrorCode.SUCCESS)
            {
                // Later roles are never queried once one read succeeds.
                break;
            }

        } // -- end of param roles iterator

        // If there are no roles, mibResponse is still null here: the loop below converts nothing
        // and the result carries UNEXPECTED.
        try
        {
            // change octet string value to Inet6Address
            for (int i = 0; mibResponse != null && i < mibResponse.getMIBObjectSize(); i++)
            {
                MIBObject currentMibObject = mibResponse.getMIBObject(i);
                // Every instance of every object is converted, so a table read converts all of its
                // rows.
                for (int j = 0; j < currentMibObject.getMIBInstanceSize(); j++)
                {
                    MIBInstance currentMibInstance = currentMibObject.getMIBInstance(j);

                    // valueType must be OCTET STRING
                    if (currentMibInstance.getValueType() != SnmpType.OCTETSTRING)
                    {
                        // The first instance that is not an OCTET STRING aborts the whole read
                        // with WRONG_TYPE; instances converted before it stay changed in
                        // mibResponse, which is then dropped.
                        String message
                            = "MIBInstance value on Inet6AddressParamController is not OctetString type.";
                        SNMPServiceException se
                            = new SNMPServiceException(SnmpProtocolErrorCode.WRONG_TYPE, message);

                        // set error information as result
                        String paramName = paramInfo.getName();
                        ParamControllerResult ret = new ParamControllerResult(paramName);
                        ret.setError(se);

                        // set managed property with error info
                        ManagedProperty managedProperty
                            = new ManagedProperty(paramName, "", null, se);
                        ret.add(managedProperty);

                        return ret;
                    }
                    else
                    {
                        // whether value could be converted to a Inet6Address
                        byte[] binaryValue = (byte[])currentMibInstance.getValue();
                        try
                        {
                            // getByAddress is the static InetAddress factory: 16-byte and 4-byte
                            // values are accepted, the latter yielding an IPv4 address, and any
                            // other length, e.g. 0 or 6 bytes, throws UnknownHostException. The
                            // address object replaces the raw bytes, so the final result carries
                            // it.
                            InetAddress v6Address = Inet6Address.getByAddress(binaryValue);

                            // set the converted value
                            currentMibInstance.setValue(v6Address);
                        }
                        catch (UnknownHostException uhe)
                        {
                            // A wrong-length value becomes a WRONG_VALUE error that keeps the
                            // UnknownHostException as its cause.
                            String message
                                = "MIBInstance value could not be convert to Inet6Address.";
                            SNMPServiceException se
                                = new SNMPServiceException(SnmpProtocolErrorCode.WRONG_VALUE, message, uhe);

                            // set error information as result
                            String paramName = paramInfo.getName();
                            ParamControllerResult ret = new ParamControllerResult(paramName);
                            ret.setError(se);

                            // set managed property with error info
                            ManagedProperty managedProperty
                                = new ManagedProperty(paramName, "", null, se);
                            ret.add(managedProperty);

                            return ret;
                        }
                    }
                }
            }
        }
        catch (SnmpWrapperException swe)
        {
            // The wrapper message is appended directly after the fixed text with no separator.
            String message = (new StringBuilder
                    ("SnmpWrapperException in Inet6AddressParamController::processDefault.")
                                                    .append(swe.getMessage())).toString();
            // The wrapper's own error code is kept instead of a fixed one.
            SNMPServiceException se = new SNMPServiceException(swe.getErrorCode(), message);

            // set error information as result
            String paramName = paramInfo.getName();
            // Same error shape as the other failure paths: the result is named after the parameter
            // and holds one ManagedProperty carrying the exception.
            ParamControllerResult ret = new ParamControllerResult(paramName);
            ret.setError(se);

            // set managed property with error info
            ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
            ret.add(managedProperty);

            return ret;
        }

        // finally set the result
        ParamControllerResult ret
            = ParamController.createResultFromSingleMIBObject(mibResponse, paramInfo.getName());

        // Reached with mibResponse holding converted values, or null when there were no roles to
        // try.
        return ret;
    }

}
