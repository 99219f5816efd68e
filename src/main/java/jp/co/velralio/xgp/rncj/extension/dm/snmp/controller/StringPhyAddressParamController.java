/*
 * Reads a physical-address parameter over SNMP with the same first-successful-role search as the
 * OID controller, remembering which role answered. If any returned object holds two equal
 * non-empty octet string instances, the answering role is queried once more in the other get mode.
 * That response is used instead, without a second duplicate check. Every instance is then
 * rewritten into a hex string joined by '-' before the shared result builder turns the response
 * into the returned result. Type mismatches and wrapper exceptions become error results instead of
 * being thrown.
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

/**
 * Parameter controller that reads a physical address value and returns every octet string instance
 * as hyphen-separated hex. When two instances carry the same address, it fetches the role that
 * answered again.
 */
public class StringPhyAddressParamController
    extends ParamController {

    /**
     * Taken from the factory once per controller and shared by the role loop and the re-fetch.
     */
    private final UtilizedSnmp utilizedSnmp;


    public StringPhyAddressParamController()
        throws SnmpNetworkException {

        this.utilizedSnmp = UtilizedSnmpFactory.getUtilizedSnmp();
    }

    @Override
    public ParamControllerResult processDefault(final SnmpProtocolOption option,
                                                final TargetDeviceInfo targetDeviceInfo,
                                                final ParamInfo paramInfo,
                                                final Object optionalInfo)
        throws SnmpNetworkException, NotEncryptedException {

        // Try each role in turn until one answers successfully
        MIBResponse mibResponse = null;
        // Defaults to 0 but is only read after a successful response, since every unsuccessful
        // outcome returns early below.
        int answeredRole = 0;
        // Same role loop as the OID controller. The response kept is the first success, or else
        // the last role's response.
        for (int i = 0; i < paramInfo.getRoleSize(); ++i) {
            RoleInfo currentRoleInfo = paramInfo.getRole(i);
            if (currentRoleInfo.isTable()) {
                mibResponse = this.utilizedSnmp.get(option, currentRoleInfo.getValue());
            } else {
                mibResponse = this.utilizedSnmp.getNonTable(option, currentRoleInfo.getValue());
            }
            if (mibResponse != null) {
                if (mibResponse.getError().getErrorCode() != SnmpProtocolErrorCode.SUCCESS) {
                    continue;
                }
                answeredRole = i;
                break;
            }
        }

        try {
            // No role gave any response, so the result carries UNEXPECTED.
            if (mibResponse == null) {
                return ParamController.createResultFromSingleMIBObject(mibResponse, paramInfo.getName());
            } else if (mibResponse.getError().getErrorCode() != SnmpProtocolErrorCode.SUCCESS) {
                ParamControllerResult ret =
                    ParamController.createResultFromSingleMIBObject(mibResponse,
                                                                    paramInfo.getName());
                return ret;
            }

            boolean getNextFlg = false;
            // Scanning stops at the first object that holds a duplicate; one is enough to trigger
            // the re-fetch.
            int numOfObjects = mibResponse.getMIBObjectSize();
            for (int i = 0; i < numOfObjects; ++i) {
                MIBObject currentMibObject = mibResponse.getMIBObject(i);
                if (checkDuplication(currentMibObject)) {
                    getNextFlg = true;
                    break;
                }
            }

            // Duplicate addresses found: fetch the role that answered again with the alternate get mode
            if (getNextFlg) {
                // The boolean argument selects the other get mode. The new response replaces the old
                // one completely.
                mibResponse = this.utilizedSnmp.get(
                    option, new String[] {paramInfo.getRole(answeredRole).getValue()}, false);
                // The re-fetch always calls the three-argument get with only the answering role's
                // value, even when that role is not a table role. Its result gets the same null
                // and error checks as the first response.
                if (mibResponse == null) {
                    return ParamController.createResultFromSingleMIBObject(mibResponse, paramInfo.getName());
                } else if (mibResponse.getError().getErrorCode() != SnmpProtocolErrorCode.SUCCESS) {
                    ParamControllerResult ret =
                        ParamController.createResultFromSingleMIBObject(mibResponse,
                                                                        paramInfo.getName());
                    return ret;
                }
            }

            // Replace every octet string value with its hyphen-separated hex form
            for (int i = 0; i < mibResponse.getMIBObjectSize(); ++i) {
                MIBObject currentMibObject = mibResponse.getMIBObject(i);
                for (int k = 0; k < currentMibObject.getMIBInstanceSize(); ++k) {
                    MIBInstance currentMibInstance = currentMibObject.getMIBInstance(k);
                    // An empty octet string is converted like any other. An object that the
                    // duplicate check skipped because it holds a non-octet instance fails here
                    // with WRONG_TYPE.
                    if (currentMibInstance.getValueType() == SnmpType.OCTETSTRING) {
                        byte[] value = (byte[]) currentMibInstance.getValue();
                        String stringValue = RNCUtility.toHexString(value, '-');
                        currentMibInstance.setValue(stringValue);
                    } else {
                        String message = "MIBInstance value on StringPhyAddressParamController is not byte[] type.";
                        SNMPServiceException se = new SNMPServiceException(SnmpProtocolErrorCode.WRONG_TYPE, message);
                        String paramName = paramInfo.getName();
                        ParamControllerResult ret = new ParamControllerResult(paramName);
                        ret.setError(se);
                        // As in the OID controller, the error result holds one property with the
                        // parameter name, an empty value and the same exception.
                        ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
                        ret.add(managedProperty);
                        return ret;
                    }
                }
            }
        } catch (SnmpWrapperException swe) {
            // Covers wrapper exceptions rethrown by checkDuplication as well as those from
            // converting values; the wrapper's message follows the fixed text with no separator.
            String message = new StringBuilder()
                .append("SnmpWrapperException in StringPhyAddressParamController::processDefault.")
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

        // Reached only after a successful response whose instances were all converted, so the
        // builder sees string values.
        ParamControllerResult ret = ParamController.createResultFromSingleMIBObject(mibResponse, paramInfo.getName());

        return ret;
    }

    // Returns true if two non-empty octet string instances of the object have the same value
    private static final boolean checkDuplication(
        final MIBObject mibObject)
        throws SnmpWrapperException {

        // Each instance's string is stored at its own index, so each later instance is compared
        // against all earlier ones. For example, if the third equals the first, the call returns
        // true at i = 2 after comparing with j = 0, before reaching any fourth instance.
        final int objectSize = mibObject.getMIBInstanceSize();
        String[] stringValue = new String[objectSize];
        try {
            for (int i = 0; i < objectSize; ++i) {
                MIBInstance currentMibInstance = mibObject.getMIBInstance(i);
                // Any non-octet instance ends the check with false for the whole object, so
                // instances after it are never compared.
                if (currentMibInstance.getValueType() != SnmpType.OCTETSTRING) {
                    return false;
                }
                byte[] value = (byte[]) currentMibInstance.getValue();
                stringValue[i] = RNCUtility.toHexString(value, '-');
                // An empty value is stored but never starts a comparison, so empty instances by
                // themselves do not count as duplicates.
                if (value.length > 0) {
                    for (int j = 0; j < i; ++j) {
                        if (stringValue[i].equals(stringValue[j])) {
                            return true;
                        }
                    }
                }
            }
        }
        catch (SnmpWrapperException swe) {
            // The exception is rethrown unchanged, so processDefault's handler turns it into an
            // error result.
            throw swe;
        }

        // Also returned for an object with no instances.
        return false;
    }
}
