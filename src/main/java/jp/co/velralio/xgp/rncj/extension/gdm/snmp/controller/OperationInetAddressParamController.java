/*
 * Writes an IP address value to a device with a single SNMP SET, while processDefault always
 * throws UnsupportedOperationException. processSet follows the same OID-building rules as the
 * byte-array controller. The target is the first role's OID plus a suffix chosen by whether that
 * role is a table and by whether optionalInfo is a bare InetAddress or an OperationTableOption. A
 * value or index that cannot be used returns a WRONG_TYPE error result and no request is sent. A
 * valid value goes out as IPADDRESS via setClassically, and the reply is converted by
 * ParamController.createResultFromSingleMIBObject.
 */
package jp.co.velralio.xgp.rncj.extension.gdm.snmp.controller;

import java.net.InetAddress;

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
 * SNMP取得 操作項目 IPアドレスパラメータ制御クラス。
 *
 */
public class OperationInetAddressParamController extends ParamController {

    /** SNMP処理ユーティリティクラス */
    private final UtilizedSnmp utilizedSnmp;

    /**
     * コンストラクタ<br/>
     *
     * @throws SnmpNetworkException SNMPネットワークエラーの場合
     */
    public OperationInetAddressParamController() throws SnmpNetworkException {
        // SNMP処理ユーティリティクラス生成
        this.utilizedSnmp = UtilizedSnmpFactory.getUtilizedSnmp();
    }

    /** {@inheritDoc}<br/>
     * <br/>
     * このメソッドをコールすると例外が発生する。<br/>
     */
    @Override
    public ParamControllerResult processDefault(final SnmpProtocolOption option, final TargetDeviceInfo targetDeviceInfo,
            final ParamInfo paramInfo, final Object optionalInfo) {
        String message = "This operation is not supported in OperationInetAddressParamController.";

        throw new UnsupportedOperationException(message);
    }

    /** {@inheritDoc}<br/>
     * <br/>
     * IPアドレスの値をSNMP SETで設定する<br/>
     * <br/>
     *
     */
    @Override
    public ParamControllerResult processSet(final SnmpProtocolOption option, final TargetDeviceInfo targetDeviceInfo,
            final ParamInfo paramInfo, final Object optionalInfo) throws SnmpNetworkException,
            NotEncryptedException {
        MIBResponse mibResponse = null;
        // Only role 0 supplies the base OID; any further roles are ignored by this method.
        RoleInfo roleInfo = paramInfo.getRole(0);
        String oid = roleInfo.getValue();
        InetAddress oidInetAddressValue = null;
        if (roleInfo.isTable()) {
            // テーブルの場合
            // optionalInfoの型がOperationTableOptionもしくはInetAddressでなければエラー扱い
            if (optionalInfo instanceof OperationTableOption) {
                OperationTableOption tableOption = (OperationTableOption)optionalInfo;
                Object oidValue = tableOption.getOidValue();
                // The option's value must be an InetAddress; null or any other type fails this
                // check and yields WRONG_TYPE.
                if (oidValue instanceof InetAddress) {
                    oidInetAddressValue = (InetAddress)tableOption.getOidValue();
                } else {
                    // OperationTableOptionに設定されているOIDの型がSnmpType.IPADDRESS以外の場合も、
                    // 設定値エラーとして処理する
                    String message = "Parameter on OperationInetAddressParamController is invalid.";
                    SNMPServiceException se = new SNMPServiceException(SnmpProtocolErrorCode.WRONG_TYPE, message);
                    String paramName = paramInfo.getName();
                    ParamControllerResult ret = new ParamControllerResult(paramName);
                    ret.setError(se);
                    ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
                    ret.add(managedProperty);
                    return ret;
                }
                // String concatenation appends '.' and the index as text. No range check applies
                // to table indexes, so a value of 7 becomes ".7" unchanged.
                oid = oid + '.' + tableOption.getOidIndex();
            } else if (optionalInfo instanceof InetAddress) {
                oidInetAddressValue = (InetAddress) optionalInfo;
                // A bare address on a table role always targets row 1.
                oid = oid + ".1";
            } else {
                // optionalInfoがその他の型の場合、設定値エラーとして処理する
                String message = "Parameter on OperationInetAddressParamController is invalid.";
                // Null optionalInfo fails every instanceof check and ends here with a WRONG_TYPE
                // result.
                SNMPServiceException se = new SNMPServiceException(SnmpProtocolErrorCode.WRONG_TYPE, message);
                String paramName = paramInfo.getName();
                ParamControllerResult ret = new ParamControllerResult(paramName);
                ret.setError(se);
                ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
                ret.add(managedProperty);
                return ret;
            }
        } else {
            // テーブル以外の場合
            // optionalInfoの型がInetAddressもしくはOperationTableOptionのインデックスが0or1でなければエラー扱い
            if (optionalInfo instanceof InetAddress) {
                oidInetAddressValue = (InetAddress) optionalInfo;
                // Scalar objects use the .0 instance suffix.
                oid = oid + ".0";
            } else if (optionalInfo instanceof OperationTableOption){
                // Indexes 0 and 1 are both allowed and both map to ".0" below, so index 1 does not
                // address ".1".
                if (((OperationTableOption)optionalInfo).getOidIndex() == 0
                        || ((OperationTableOption)optionalInfo).getOidIndex() == 1 ) {
                    OperationTableOption tableOption = (OperationTableOption)optionalInfo;
                    Object oidValue = tableOption.getOidValue();
                    if (oidValue instanceof InetAddress) {
                        oidInetAddressValue = (InetAddress)tableOption.getOidValue();
                    } else {
                        // OperationTableOptionに設定されているOIDの型がSnmpType.IPADDRESS以外の場合も、
                        // 設定値エラーとして処理する
                        String message = "Parameter on OperationInetAddressParamController is invalid.";
                        SNMPServiceException se = new SNMPServiceException(SnmpProtocolErrorCode.WRONG_TYPE, message);
                        String paramName = paramInfo.getName();
                        ParamControllerResult ret = new ParamControllerResult(paramName);
                        ret.setError(se);
                        ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
                        ret.add(managedProperty);
                        return ret;
                    }
                    // The option's index is not written into the OID; it only had to pass the
                    // 0-or-1 check above.
                    oid = oid + ".0";
                } else {
                    // OperationTableOptionに設定されているOIDIndexが0or1以外の場合、
                    // 設定値エラーとして処理する
                    String message = "Parameter on OperationInetAddressParamController is invalid.";
                    // For example, index 5 on a non-table role is rejected here and the device is
                    // never contacted.
                    SNMPServiceException se = new SNMPServiceException(SnmpProtocolErrorCode.WRONG_TYPE, message);
                    String paramName = paramInfo.getName();
                    ParamControllerResult ret = new ParamControllerResult(paramName);
                    ret.setError(se);
                    ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
                    ret.add(managedProperty);
                    return ret;
                }
            } else {
                // optionalInfoがその他の型の場合、設定値エラーとして処理する
                String message = "Parameter on OperationInetAddressParamController is invalid.";
                SNMPServiceException se = new SNMPServiceException(SnmpProtocolErrorCode.WRONG_TYPE, message);
                String paramName = paramInfo.getName();
                ParamControllerResult ret = new ParamControllerResult(paramName);
                ret.setError(se);
                ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
                ret.add(managedProperty);
                return ret;
            }
        }

        // Reached only with oidInetAddressValue set from a non-null InetAddress, because
        // instanceof is false for null.
        SnmpType oidValueType = SnmpType.IPADDRESS;
        SnmpSetParameter setParameter = new SnmpSetParameter(oid, oidInetAddressValue, oidValueType);
        // Network and encryption exceptions from the SET are not caught and propagate out of
        // processSet.
        mibResponse = this.utilizedSnmp.setClassically(option, setParameter);

        // The reply is passed to the shared conversion with no status check of its own in this
        // method.
        ParamControllerResult ret = ParamController.createResultFromSingleMIBObject(mibResponse, paramInfo.getName());
        return ret;
    }
}
