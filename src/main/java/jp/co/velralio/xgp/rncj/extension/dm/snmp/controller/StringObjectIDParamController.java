/*
 * Reads one parameter over SNMP by asking each of the parameter's roles in turn and keeping the
 * first response whose error code is SUCCESS. It then rewrites every OID-typed instance value in
 * that response into a string built with '.' as separator, and hands the rewritten response to the
 * shared single-object result builder. An instance of any other type stops the conversion and
 * gives a result carrying a WRONG_TYPE error. A wrapper exception raised during conversion becomes
 * a result carrying that exception's error code.
 */
package jp.co.velralio.xgp.rncj.extension.dm.snmp.controller;

import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamControllerResult;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.NotEncryptedException;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.ParamInfo;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.RoleInfo;
import jp.co.velralio.xgp.rncj.common.ManagedProperty;
import jp.co.velralio.xgp.rncj.common.TargetDeviceInfo;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPServiceException;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.RNCUtility;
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

public class StringObjectIDParamController extends ParamController {

    /**
     * Obtained once from the factory when the controller is built and reused for every call; if
     * the factory fails, construction fails with SnmpNetworkException.
     */
    private final UtilizedSnmp utilizedSnmp;


    public StringObjectIDParamController()
        throws SnmpNetworkException {

        this.utilizedSnmp =
            UtilizedSnmpFactory.getUtilizedSnmp();
    }

    @Override
    public ParamControllerResult processDefault(
            final SnmpProtocolOption option,
            final TargetDeviceInfo targetDeviceInfo,
            final ParamInfo paramInfo,
            final Object optionalInfo
    )
        throws SnmpNetworkException, NotEncryptedException {

        // Try each role in turn until one answers successfully
        MIBResponse mibResponse = null;
        // The kept response is the first successful one, or else whatever the last role returned.
        // That can be null even when an earlier role answered with an error, since each pass
        // overwrites mibResponse. With no roles it stays null.
        for (int i = 0; i < paramInfo.getRoleSize(); ++i) {
            RoleInfo currentRoleInfo = paramInfo.getRole(i);
            if (currentRoleInfo.isTable()) {
                // Table roles use get and other roles use getNonTable; both take the role's value
                // string.
                mibResponse = this.utilizedSnmp.get(option, currentRoleInfo.getValue());
            } else {
                mibResponse = this.utilizedSnmp.getNonTable(option, currentRoleInfo.getValue());
            }
            if (mibResponse != null) {
                // A null response neither stops the loop nor counts as an error, so the next role
                // is tried just as after a failed one.
                if (mibResponse.getError().getErrorCode() != SnmpProtocolErrorCode.SUCCESS) {
                    continue;
                }
                break;
            }
        }

        // A null mibResponse converts nothing here and gives UNEXPECTED below.
        try {
            // Replace every OID value with its dotted string form
            for (int i = 0; mibResponse != null && i < mibResponse.getMIBObjectSize(); ++i) {
                MIBObject currentMibObject = mibResponse.getMIBObject(i);
                for (int k = 0; k < currentMibObject.getMIBInstanceSize(); ++k) {
                    MIBInstance currentMibInstance = currentMibObject.getMIBInstance(k);
                    if (currentMibInstance.getValueType() == SnmpType.OID) {
                        int[] value = (int[]) currentMibInstance.getValue();
                        String stringValue = RNCUtility.toObjectIDString(value, '.');
                        // Values are replaced in place in the response object, so instances
                        // converted before a later type mismatch keep their string form.
                        currentMibInstance.setValue(stringValue);
                    } else {
                        String message = "MIBInstance value on StringObjectIDParamController is not OID type.";
                        SNMPServiceException se = new SNMPServiceException(SnmpProtocolErrorCode.WRONG_TYPE, message);
                        String paramName = paramInfo.getName();
                        ParamControllerResult ret = new ParamControllerResult(paramName);
                        ret.setError(se);
                        // The error result carries the exception both as its own error and in its
                        // single property, which has the parameter name and an empty string value.
                        ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
                        ret.add(managedProperty);
                        return ret;
                    }
                }
            }
        }
        catch (SnmpWrapperException swe) {
            // The wrapper's message is appended straight after the fixed text with no separator,
            // and its error code is kept on the new exception.
            String  message = new StringBuilder()
                .append("SnmpWrapperException in StringObjectIDParamController::processDefault.")
                .append(swe.getMessage())
                .toString();
            SNMPServiceException se = new SNMPServiceException(swe.getErrorCode(), message);
            String paramName = paramInfo.getName();
            ParamControllerResult ret = new ParamControllerResult(paramName);
            ret.setError(se);
            ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
            ret.add(managedProperty);
            return ret;
        }

        ParamControllerResult ret =
            ParamController.createResultFromSingleMIBObject(mibResponse, paramInfo.getName());

        return ret;
    }
}
