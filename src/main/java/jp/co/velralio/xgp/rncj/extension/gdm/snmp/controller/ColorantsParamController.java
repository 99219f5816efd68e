/*
 * Reads a colorants parameter with SNMP GET from the OID in the parameter's first role and turns
 * the response into a ParamControllerResult. processDefault first checks that a response exists
 * and reports SUCCESS. It then scans every instance for an INTEGER32 value of 0; if one is found,
 * control passes to doAnotherProcess, which reads again from the fixed spot-colorants OID, and
 * otherwise the first response is converted directly. A null response, a missing error object, a
 * non-SUCCESS code and an SnmpWrapperException are returned, not thrown, as a result whose
 * SNMPServiceException is set both as its error and inside a ManagedProperty with an empty value.
 * The SNMP utility obtained at construction is the only state the two methods share.
 */
package jp.co.velralio.xgp.rncj.extension.gdm.snmp.controller;

import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamControllerResult;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.NotEncryptedException;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.ParamInfo;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.RoleInfo;
import jp.co.velralio.xgp.rncj.common.ManagedProperty;
import jp.co.velralio.xgp.rncj.common.RNCCommonErrorCode;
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

public class ColorantsParamController extends ParamController {

    /**
     * Obtained once in the constructor; every GET in both methods goes through this one object.
     */
    private final UtilizedSnmp snmpUtility;

    /**
     * Passed as roleValue to doAnotherProcess, whose role loop also reads this constant directly
     * for each role it tries.
     */
    private static final String ROLEVALUE_PRT_MARKER_SPOT_COLORANTS = "1.3.6.1.2.1.43.10.2.1.7.1";

    public ColorantsParamController() throws SnmpNetworkException {
        // The factory call is the only statement here that can raise the declared
        // SnmpNetworkException, so no instance exists without a utility.
        this.snmpUtility = UtilizedSnmpFactory.getUtilizedSnmp();
    }

    @Override
    public ParamControllerResult processDefault(final SnmpProtocolOption option,
            final TargetDeviceInfo targetDeviceInfo, final ParamInfo paramInfo,
            final Object optionalInfo) throws SnmpNetworkException, NotEncryptedException,
            UnsupportedOperationException {
        MIBResponse mibResponse = null;
        ParamControllerResult paramControllerResult;

        String paramName = paramInfo.getName();
        // Only the first role's OID is requested here; the other roles are looked at only inside
        // doAnotherProcess.
        mibResponse = this.snmpUtility.get(option, paramInfo.getRole(0).getValue());

        // A missing response becomes an UNEXPECTED error result instead of an exception, so the
        // caller still receives a result naming the parameter.
        if(mibResponse == null) {

            String message = "The MIBObject in ColorantsParamController::processDefault is null.";
            paramControllerResult = new ParamControllerResult(paramName);

            SNMPServiceException error = new SNMPServiceException(RNCCommonErrorCode.UNEXPECTED, message);
            paramControllerResult.setError(error);

            ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, error);
            paramControllerResult.add(managedProperty);
        } else {
            paramControllerResult = new ParamControllerResult(paramName);
            // The values are used only when an error object is present and its code equals
            // SUCCESS; a response without one is treated as unexpected.
            if(mibResponse.getError() == null) {
                String message = "MibResponse'ErrorCode in ColorantsParamController::processDefault is null.";
                SNMPServiceException error = new SNMPServiceException(RNCCommonErrorCode.UNEXPECTED, message);
                paramControllerResult.setError(error);
                ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, error);
                paramControllerResult.add(managedProperty);
            } else if(mibResponse.getError().getErrorCode() != SnmpProtocolErrorCode.SUCCESS) {
                String message = "MibResponse'ErrorCode in ColorantsParamController::processDefault is not SUCCESS.";
                // The device's own error code is carried into the exception, so callers can tell
                // which SNMP error occurred instead of seeing UNEXPECTED.
                SNMPServiceException error = new SNMPServiceException(mibResponse.getError().getErrorCode(), message);
                paramControllerResult.setError(error);
                ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, error);
                paramControllerResult.add(managedProperty);
            } else {

                // INTEGER32 の値が 0 のインスタンスがあればスポットカラー OID で再取得する
                boolean isZero = false;
                try {
                    // A single zero among all instances of all objects is enough to switch to the
                    // fallback. For example, values 3, 0, 5 set isZero at the second instance, and
                    // the later 5 does not reset it. Values of any type other than INTEGER32 are
                    // ignored.
                    for(int i = 0; i < mibResponse.getMIBObjectSize(); i++) {
                        MIBObject currentMibObject = mibResponse.getMIBObject(i);
                        for (int k = 0; k < currentMibObject.getMIBInstanceSize(); k++) {
                            MIBInstance currentMibInstance = currentMibObject.getMIBInstance(k);
                            SnmpType type = currentMibInstance.getValueType();
                            if (type == SnmpType.INTEGER32) {
                                Integer integerValue = (Integer) currentMibInstance.getValue();
                                if (integerValue == 0) {
                                    isZero = true;
                                }
                            }
                        }
                    }
                } catch (SnmpWrapperException swe) {
                    // An SnmpWrapperException raised while reading an instance's type or value
                    // ends the method at once with the wrapper's error code, so no fallback read
                    // is attempted.
                    String message = "SnmpWrapperException in ColorantsParamController::processDefault" + swe.getMessage();
                    SNMPServiceException se = new SNMPServiceException(swe.getErrorCode(), message);
                    paramControllerResult.setError(se);
                    ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
                    paramControllerResult.add(managedProperty);
                    return paramControllerResult;
                }
                if (isZero) {
                    try {
                        // The fallback result replaces the current one entirely; nothing from the
                        // first response is kept.
                        paramControllerResult = doAnotherProcess(option, targetDeviceInfo, paramInfo, optionalInfo, ROLEVALUE_PRT_MARKER_SPOT_COLORANTS);
                    } catch (SNMPServiceException se) {
                        // Because the assignment above did not complete, paramControllerResult
                        // still holds the empty result built for this parameter when the error is
                        // attached.
                        paramControllerResult.setError(se);
                        ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
                        paramControllerResult.add(managedProperty);
                        return paramControllerResult;
                    }
                } else {
                    // Reached only when no INTEGER32 zero was found, so the first response is
                    // converted as it stands.
                    paramControllerResult = ParamController
                            .createResultFromSingleMIBObject(mibResponse, paramInfo.getName());
                }
            }
        }
        return paramControllerResult;
    }

    /**
     * Reads roleValue and applies the same null, missing-error and non-SUCCESS checks as
     * processDefault, returning at once on each failure. Once that read succeeds, it walks the
     * parameter's roles and reads the spot-colorants OID for each one. Table roles use get and
     * other roles use getNonTable, and the walk stops at the first non-null SUCCESS response. If
     * every role fails, the response from the last role is the one converted. With zero roles, the
     * roleValue response is converted unchanged.
     */
    private ParamControllerResult doAnotherProcess(final SnmpProtocolOption option,
                                                   final TargetDeviceInfo targetDeviceInfo, final ParamInfo paramInfo,
                                                   final Object optionalInfo, final String roleValue) throws SNMPServiceException, NullPointerException, NotEncryptedException, SnmpNetworkException {
        MIBResponse mibResponse = null;
        ParamControllerResult paramControllerResult;

        String paramName = paramInfo.getName();
        mibResponse = this.snmpUtility.get(option, roleValue);

        if(mibResponse == null) {

            String message = "The MIBObject in ColorantsParamController::doAnotherProcess is null.";
            paramControllerResult = new ParamControllerResult(paramName);

            SNMPServiceException error = new SNMPServiceException(RNCCommonErrorCode.UNEXPECTED, message);
            paramControllerResult.setError(error);

            ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, error);
            paramControllerResult.add(managedProperty);
            return paramControllerResult;

        } else {
            paramControllerResult = new ParamControllerResult(paramName);
            if(mibResponse.getError() == null) {
                String message = "MibResponse'ErrorCode in ColorantsParamController::doAnotherProcess is null.";
                SNMPServiceException error = new SNMPServiceException(RNCCommonErrorCode.UNEXPECTED, message);
                paramControllerResult.setError(error);
                ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, error);
                paramControllerResult.add(managedProperty);
                return paramControllerResult;
            } else if(mibResponse.getError().getErrorCode() != SnmpProtocolErrorCode.SUCCESS) {
                String message = "MibResponse'ErrorCode in ColorantsParamController::doAnotherProcess is not SUCCESS.";
                SNMPServiceException error = new SNMPServiceException(mibResponse.getError().getErrorCode(), message);
                paramControllerResult.setError(error);
                ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, error);
                paramControllerResult.add(managedProperty);
                return paramControllerResult;
            } else {

                //先頭のサポートされた OID
        for (int i = 0; i < paramInfo.getRoleSize(); i++) {
            RoleInfo currentRoleInfo = paramInfo.getRole(i);
            if (currentRoleInfo.isTable()) {
                mibResponse = this.snmpUtility.get(option, ROLEVALUE_PRT_MARKER_SPOT_COLORANTS);
            } else {
                mibResponse = this.snmpUtility.getNonTable(option, ROLEVALUE_PRT_MARKER_SPOT_COLORANTS);
            }
            // Only null is checked before getError() is dereferenced; a failing read leaves
            // mibResponse holding that failed response for the next iteration or for conversion.
            if (mibResponse != null && mibResponse.getError().getErrorCode() == SnmpProtocolErrorCode.SUCCESS) {
                break;
            }
        }
        try {
            // The mibResponse != null condition skips the walk when the last role read returned
            // null.
            for (int i = 0; mibResponse != null && i < mibResponse.getMIBObjectSize(); i++) {
                MIBObject currentMibObject = mibResponse.getMIBObject(i);
                for (int k = 0; k < currentMibObject.getMIBInstanceSize(); k++) {
                    MIBInstance currentMibInstance = currentMibObject.getMIBInstance(k);
                    // The returned type is not kept. The only effect of this access is that an
                    // SnmpWrapperException it raises becomes an error result before conversion is
                    // reached.
                    currentMibInstance.getValueType();
                }
            }
        } catch (SnmpWrapperException swe) {
            String message = "SnmpWrapperException in ColorantsParamController::doAnotherProcess" + swe.getMessage();
            SNMPServiceException se = new SNMPServiceException(swe.getErrorCode(), message);
            paramControllerResult.setError(se);
            ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
            paramControllerResult.add(managedProperty);
            return paramControllerResult;
        }

                // Converts whichever response the role loop ended on, which replaces the
                // placeholder result built after the roleValue read.
                paramControllerResult = ParamController.createResultFromSingleMIBObject(mibResponse, paramInfo.getName());
            }
        }
        return paramControllerResult;
    }
}
