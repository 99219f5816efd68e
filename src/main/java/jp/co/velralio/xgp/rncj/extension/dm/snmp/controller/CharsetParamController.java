/*
 * Reads a device's current character set with two SNMP GETs: first
 * prtGeneralCurrentLocalization.1, then the prtLocalizationCharacterSet entry indexed by that
 * value. The second response becomes the parameter result. A null, error-less or unsuccessful
 * first response, and any SnmpNetworkException or SnmpWrapperException from either request, are
 * each turned into a ParamControllerResult. That result carries the error plus one property with
 * an empty identifier and a null value, instead of being thrown.
 */
package jp.co.velralio.xgp.rncj.extension.dm.snmp.controller;

import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamControllerResult;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.NotEncryptedException;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.ParamInfo;
import jp.co.velralio.xgp.rncj.common.ManagedProperty;
import jp.co.velralio.xgp.rncj.common.RNCCommonErrorCode;
import jp.co.velralio.xgp.rncj.common.TargetDeviceInfo;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPServiceException;
import jp.co.velralio.xgp.rncj.network.snmp.SnmpNetworkErrorCode;
import jp.co.velralio.xgp.rncj.network.snmp.SnmpNetworkException;
import jp.co.velralio.xgp.rncj.network.snmp.UtilizedSnmp;
import jp.co.velralio.xgp.rncj.network.snmp.UtilizedSnmpFactory;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolOption;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpWrapperException;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponse;

/**
 * CharsetParamController
 * 
 * Function: The plugin parameter controller for character set
 * 
 */
public class CharsetParamController extends ParamController {
    /** Utilized snmp object */
    private final UtilizedSnmp utilizedSnmp;

    /**
     * Constructor
     * 
     * @throws SnmpNetworkException 
     */
    public CharsetParamController() throws SnmpNetworkException {
        // One default UtilizedSnmp is fetched at construction and reused for every call; a
        // SnmpNetworkException while getting it means no controller is created.
        super();

        // Get UtilizedSnmp instance
        this.utilizedSnmp = UtilizedSnmpFactory.getUtilizedSnmp();
    }

    /**
     * NotEncryptedException is not caught here and passes to the caller.
     */
    public ParamControllerResult processDefault(SnmpProtocolOption option, 
                                                TargetDeviceInfo targetDeviceInfo,
                                                ParamInfo paramInfo, 
                                                Object optionalInfo
                                                ) 
        throws SnmpNetworkException, NotEncryptedException {

        MIBResponse mibResponse = null;
        try {
            // OID of prtGeneralCurrentLocalization.1
            String prtGeneralCurrentLocalization = "1.3.6.1.2.1.43.5.1.1.2.1";

            // Get prtGeneralCurrentLocalization.1
            mibResponse = this.utilizedSnmp.getClassically(option, prtGeneralCurrentLocalization, true);
            
            // The three checks below build the same result shape. A null response or a null error
            // gives UNEXPECTED; an unsuccessful status passes the response's own error code
            // through.
            if (mibResponse == null) {
                String paramName = paramInfo.getName();
                String message = "The MIBObject in CharsetParamController::processDefault is null.";
                ParamControllerResult paramControllerResult = new ParamControllerResult(paramName);
                SNMPServiceException error = new SNMPServiceException(RNCCommonErrorCode.UNEXPECTED, message);
                paramControllerResult.setError(error);
                ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, error);
                paramControllerResult.add(managedProperty);
                return paramControllerResult;
            } 
            
            if (mibResponse.getError() == null) {
                String paramName = paramInfo.getName();
                String message = "MibResponse'ErrorCode in CharsetParamController::processDefault is null.";
                ParamControllerResult paramControllerResult = new ParamControllerResult(paramName);
                SNMPServiceException error = new SNMPServiceException(RNCCommonErrorCode.UNEXPECTED, message);
                paramControllerResult.setError(error);
                ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, error);
                paramControllerResult.add(managedProperty);
                return paramControllerResult;
            }

            // Check the result status of prtGeneralCurrentLocalization.1
            if (mibResponse.getError().getErrorCode() != SnmpNetworkErrorCode.SUCCESS) {
                // Only the first response's status is checked here; a failure stops before the
                // second GET is sent.
                String paramName = paramInfo.getName();
                String message = "MibResponse'ErrorCode in CharsetParamController::processDefault is not SUCCESS.";
                ParamControllerResult paramControllerResult = new ParamControllerResult(paramName);
                SNMPServiceException error = new SNMPServiceException(
                    mibResponse.getError().getErrorCode(), message);
                paramControllerResult.setError(error);
                ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, error);
                paramControllerResult.add(managedProperty);
                return paramControllerResult;
            }
            
            // Get value of prtGeneralCurrentLocalization.1
            Integer prtGeneralCurrentLocalizationValue = (Integer) mibResponse.getMIBObject(0).getMIBInstance(
                    0).getValue();

            // Create OID of prtLocalizationCharacterSet
            String prtLocalizationCharacterSet = "1.3.6.1.2.1.43.7.1.1.4.1";
            // The localization value becomes the last arc of the instance OID. For example, a
            // value of 1 gives 1.3.6.1.2.1.43.7.1.1.4.1.1.
            String instanceId = prtLocalizationCharacterSet + '.' + prtGeneralCurrentLocalizationValue;

            // Get prtLocalizationCharacterSet
            mibResponse = this.utilizedSnmp.getClassically(option, instanceId , true);
            
        } catch (SnmpNetworkException sne) {

            // A network failure from either GET keeps its own error code in the result, and the
            // exception text is appended to the message.
            String message = "SnmpNetworkException in CharsetParamController::processDefault." + sne.getMessage();

            SNMPServiceException se = new SNMPServiceException(sne.getErrorCode(), message);

            // Create result of pluginparameter and exit
            String paramName = paramInfo.getName();
            ParamControllerResult ret = new ParamControllerResult(paramName);

            ret.setError(se);
            
            ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
            ret.add(managedProperty);

            return ret;
            
        } catch (SnmpWrapperException swe) {
            // Create error message from SnmpWrapperException
            String message = "SnmpWrapperException in CharsetParamController::processDefault." + 
                                  swe.getMessage();

            // A wrapper failure from either GET is reported the same way, keeping the wrapper
            // exception's error code.
            SNMPServiceException se = new SNMPServiceException(swe.getErrorCode(), message);

            // Create result of plugin parameter and exit
            String paramName = paramInfo.getName();
            ParamControllerResult ret = new ParamControllerResult(paramName);
             
            ret.setError(se);
            
            ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
            ret.add(managedProperty);

            return ret;
        }        

        // Create result of plugin parameter from response of get request into prtLocalizationCharacterSet.
        ParamControllerResult ret = createResultFromSingleMIBObject(mibResponse, paramInfo.getName());
        
        // This method does not inspect the second response itself; its status is left to
        // createResultFromSingleMIBObject.
        return ret;
    }    
}
