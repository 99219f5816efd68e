package jp.co.velralio.xgp.rncj.basic.snmp.common.controller;

import java.util.EventListener;

import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.NotEncryptedException;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.ParamInfo;
import jp.co.velralio.xgp.rncj.common.ManagedProperty;
import jp.co.velralio.xgp.rncj.common.RNCCommonErrorCode;
import jp.co.velralio.xgp.rncj.common.TargetDeviceInfo;
import jp.co.velralio.xgp.rncj.common.discovery.DiscoveryTypeOption;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPOption;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPServiceException;
import jp.co.velralio.xgp.rncj.network.snmp.SnmpNetworkException;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolErrorCode;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolOption;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpWrapperException;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBInstance;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBObject;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponse;

/**
 * Parameter controller: the plug-in the service loads for one kind of parameter. The service calls
 * an operation by its name, "process" + operation (processDefault for a read, processSet,
 * processReset, ...), and processAsync for a discovery.
 */
public abstract class ParamController {

    /**
     * Reads the parameter.
     *
     * @param option SNMP settings of the device
     * @param targetDeviceInfo the device
     * @param paramInfo the parameter and its roles
     * @param optionalInfo value for the operation, if any
     * @return the result
     * @throws SnmpNetworkException if no request can be sent
     * @throws NotEncryptedException if a value must be encrypted and is not
     */
    public abstract ParamControllerResult processDefault(SnmpProtocolOption option, TargetDeviceInfo targetDeviceInfo,
        ParamInfo paramInfo, Object optionalInfo) throws SnmpNetworkException, NotEncryptedException;

    /**
     * Writes the parameter. Controllers that write override it.
     *
     * @param option SNMP settings of the device
     * @param targetDeviceInfo the device
     * @param paramInfo the parameter and its roles
     * @param optionalInfo the value to write
     * @return the result
     * @throws SnmpNetworkException if no request can be sent
     * @throws NotEncryptedException if a value must be encrypted and is not
     * @throws UnsupportedOperationException always, here
     */
    public ParamControllerResult processSet(SnmpProtocolOption option, TargetDeviceInfo targetDeviceInfo,
        ParamInfo paramInfo, Object optionalInfo) throws SnmpNetworkException, NotEncryptedException {
        // A controller that does not override this rejects every write.
        throw new UnsupportedOperationException("This operation is not supported in " + getClass().getName() + ".");
    }

    /**
     * Starts a discovery whose devices reach the listener. Discovery controllers override it.
     *
     * @param snmpOption SNMP settings
     * @param discoveryTypeOption settings of the discovery
     * @param paramInfo the parameter and its roles
     * @param service the service that asks
     * @param usageProtocol protocol of the devices
     * @param handle handle of the request
     * @param listener the DiscoveryListener
     * @return null when the requests went out, else the error
     * @throws SnmpNetworkException if no request can be sent
     * @throws UnsupportedOperationException always, here
     */
    public SNMPServiceException processAsync(SNMPOption snmpOption, DiscoveryTypeOption discoveryTypeOption,
        ParamInfo paramInfo, Object service, int usageProtocol, Object handle, EventListener listener)
        throws SnmpNetworkException {
        // A controller that does not override this rejects every discovery request.
        throw new UnsupportedOperationException("This operation is not supported in " + getClass().getName() + ".");
    }

    /**
     * Creates the result of a parameter from the first MIBObject of a response. An error of the
     * response or of that object goes on the result and on one property with the identifier "" and
     * the value null; a null response gives UNEXPECTED. Otherwise each instance gives one property,
     * identified by the last sub-identifier of its OID, with a SUCCESS error.
     *
     * @param mibResponse the response, may be null
     * @param paramName parameter name
     * @return the result
     * @throws NotEncryptedException if a value must be encrypted and is not
     */
    public static ParamControllerResult createResultFromSingleMIBObject(MIBResponse mibResponse, String paramName)
        throws NotEncryptedException {
        ParamControllerResult ret = new ParamControllerResult(paramName);
        SNMPServiceException error = null;
        try {
            // Checked first so that getError is never called on a null response.
            if (mibResponse == null) {
                error = new SNMPServiceException(RNCCommonErrorCode.UNEXPECTED, "The MIBResponse is null.");
            } else if (mibResponse.getError().getErrorCode() != SnmpProtocolErrorCode.SUCCESS) {
                error = new SNMPServiceException(mibResponse.getError().getErrorCode(),
                    mibResponse.getError().getMessage());
            } else {
                MIBObject mibObject = mibResponse.getMIBObject(0);
                // A null error on the object counts as success.
                if (mibObject.getError() != null
                    && mibObject.getError().getErrorCode() != SnmpProtocolErrorCode.SUCCESS) {
                    error = new SNMPServiceException(mibObject.getError().getErrorCode(),
                        mibObject.getError().getMessage());
                } else {
                    // An object with no instances gives an empty result with no error.
                    for (int i = 0; i < mibObject.getMIBInstanceSize(); i++) {
                        MIBInstance mibInstance = mibObject.getMIBInstance(i);
                        // The identifier is the last sub-identifier as a decimal string.
                        // Properties follow the instance order.
                        ret.add(new ManagedProperty(paramName, Integer.toString(mibInstance.getIdentifier()),
                            mibInstance.getValue(), new SNMPServiceException(RNCCommonErrorCode.SUCCESS)));
                    }
                }
            }
        } catch (SnmpWrapperException swe) {
            // Properties added before the throw stay in the result, and the error property comes
            // after them.
            error = new SNMPServiceException(swe.getErrorCode(), swe.getMessage());
        }
        // At most one error property is added, always last, with identifier "" and a null value.
        if (error != null) {
            ret.setError(error);
            ret.add(new ManagedProperty(paramName, "", null, error));
        }
        return ret;
    }
}
