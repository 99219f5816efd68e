/*
 * Fetches one parameter over SNMP and wraps each returned value in an OidEntryValue that pairs it
 * with the instance suffix of its OID. processDefault tries the roles in order until a response
 * reports SUCCESS, remembering the OID of the role it last queried so that prefix can be cut off
 * each instance OID. Values are replaced in place in the response, which
 * ParamController.createResultFromSingleMIBObject then turns into the result; an
 * SnmpWrapperException instead yields an error result with a matching ManagedProperty.
 */
package jp.co.velralio.xgp.rncj.extension.mdm.snmp.controller;

import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamControllerResult;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.NotEncryptedException;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.ParamInfo;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.RoleInfo;
import jp.co.velralio.xgp.rncj.common.ManagedProperty;
import jp.co.velralio.xgp.rncj.common.TargetDeviceInfo;
import jp.co.velralio.xgp.rncj.common.snmp.OidEntryValue;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPServiceException;
import jp.co.velralio.xgp.rncj.network.snmp.SnmpNetworkException;
import jp.co.velralio.xgp.rncj.network.snmp.UtilizedSnmp;
import jp.co.velralio.xgp.rncj.network.snmp.UtilizedSnmpFactory;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolErrorCode;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolOption;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpWrapperException;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBInstance;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBObject;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponse;

/**
 * this controller is used to create OidEntryValue object from MIBinstance.
 */
public class OidEntryParamController extends ParamController {

    private final UtilizedSnmp snmpUtility;

    /** コンストラクタ. */
    public OidEntryParamController() throws SnmpNetworkException {
    	this.snmpUtility = UtilizedSnmpFactory.getUtilizedSnmp();
    }

   /** {@inheritDoc} */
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
        // Ends as the OID of the role that produced mibResponse, because the loop breaks right
        // after assigning both; it stays empty only when there are no roles, and then mibResponse
        // is null and nothing is wrapped.
        String usedOid = "";
        // Same fallback order as the address controller: the first SUCCESS wins, otherwise the
        // last role's response is kept even if it reports an error.
        for (int i = 0; i < paramInfo.getRoleSize(); i++) {

            RoleInfo currentRoleInfo = paramInfo.getRole(i);
            usedOid = currentRoleInfo.getValue();
            // Index -1 means no fixed instance; otherwise value 1.2.3 with index 4 reads instance
            // 1.2.3.4.
            if (currentRoleInfo.getIndex() != -1)
            {
                // single index
                String instanceId
                    = currentRoleInfo.getValue() + '.' + currentRoleInfo.getIndex();
                mibResponse = this.snmpUtility.getClassically(
                        option,
                        instanceId,
                        true
                );
            }
            else if (currentRoleInfo.isTable())
            {
                // all instances
                mibResponse = this.snmpUtility.get
                    (   option
                    ,   currentRoleInfo.getValue()
                    );
            }
            else
            {
                // scalar
                mibResponse = this.snmpUtility.getNonTable(option, currentRoleInfo.getValue());
            }

            // the result was obtained only for the value success
            if (mibResponse != null &&
                mibResponse.getError().getErrorCode() == SnmpProtocolErrorCode.SUCCESS)
            {
                // Stopping here keeps usedOid paired with the response that is converted below.
                break;
            }
        } // -- end of param roles iterator

        try
        {
            // change class of returned instance value
            for (int i = 0; mibResponse != null && i < mibResponse.getMIBObjectSize(); i++)
            {
                MIBObject currentMibObject = mibResponse.getMIBObject(i);
                // Every instance of every object is wrapped, so a table read yields one
                // OidEntryValue per row.
                for (int j = 0; j < currentMibObject.getMIBInstanceSize(); j++)
                {
                    MIBInstance currentMibInstance = currentMibObject.getMIBInstance(j);

                    // split the oid
                    String currentOid = currentMibInstance.getOID();
                    String oidIndex = "";
                    // The trailing dot keeps role 1.2.3 from matching instance 1.2.30; role 1.2.3
                    // with instance 1.2.3.4.5 gives index 4.5, while an OID outside the role
                    // subtree keeps an empty index.
                    if (currentOid.startsWith(usedOid + '.'))
                    {
                        oidIndex = currentOid.substring(usedOid.length() + 1);
                    }
                    // The original value is kept unchanged inside the wrapper whatever its SNMP
                    // type, and the wrapper replaces it in the response that the result is built
                    // from.
                    currentMibInstance.setValue
                        (   new OidEntryValue
                            (   oidIndex
                            ,   currentMibInstance.getValue()
                            )
                        );
                }
            }
        }
        catch (SnmpWrapperException swe)
        {
            String message = (new StringBuilder
                    ("SnmpWrapperException in OidEntryParamController::processDefault.")
                                                    .append(swe.getMessage())).toString();
            // The wrapper's own error code is kept, and its message is appended directly after the
            // fixed text.
            SNMPServiceException se = new SNMPServiceException(swe.getErrorCode(), message);

            // set error information as result
            String paramName = paramInfo.getName();
            // Error result named after the parameter, holding one ManagedProperty that carries the
            // exception.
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

        // mibResponse is null here only when there were no roles.
        return ret;
    }

}
