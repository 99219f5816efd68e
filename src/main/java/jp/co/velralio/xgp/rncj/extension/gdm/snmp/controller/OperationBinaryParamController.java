/*
 * Writes a byte-array value to a device with a single SNMP SET, while processDefault refuses plain
 * reads by always throwing UnsupportedOperationException. processSet builds the target OID from
 * the first role's OID plus an instance suffix. The suffix depends on whether that role is a table
 * and on whether optionalInfo is a raw byte[] or an OperationTableOption carrying an index and a
 * value. Unusable input returns a WRONG_TYPE error result without contacting the device. Otherwise
 * the value is sent as OCTETSTRING through setClassically, and the response is converted by
 * ParamController.createResultFromSingleMIBObject.
 */
package jp.co.velralio.xgp.rncj.extension.gdm.snmp.controller;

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
 * SNMP取得 操作項目 バイトデータパラメータ制御クラス。
 *
 */
public class OperationBinaryParamController extends ParamController {

    /** SNMP処理ユーティリティクラス */
    private final UtilizedSnmp utilizedSnmp;

    /**
     * コンストラクタ<br/>
     *
     * @throws SnmpNetworkException SNMPネットワークエラーの場合
     */
    public OperationBinaryParamController() throws SnmpNetworkException {
        // SNMP処理ユーティリティクラス生成
        this.utilizedSnmp = UtilizedSnmpFactory.getUtilizedSnmp();
    }

    /**
     * {@inheritDoc}<br/>
     * <br/>
     * このメソッドをコールすると例外が発生する。<br/>
     */
    @Override
    public ParamControllerResult processDefault(final SnmpProtocolOption option,
            final TargetDeviceInfo targetDeviceInfo, final ParamInfo paramInfo,
            final Object optionalInfo) {
        String message = "This operation is not supported in OperationBinaryParamController.";

        throw new UnsupportedOperationException(message);
    }

    /**
     * {@inheritDoc}<br/>
     * <br/>
     * バイトデータの値をSNMP SETで設定する<br/>
     */
    @Override
    public ParamControllerResult processSet(final SnmpProtocolOption option,
            final TargetDeviceInfo targetDeviceInfo, final ParamInfo paramInfo,
            final Object optionalInfo) throws SnmpNetworkException, NotEncryptedException {
        MIBResponse mibResponse = null;
        // Only role 0 is used, and its OID is the base to which an instance suffix is appended.
        RoleInfo roleInfo = paramInfo.getRole(0);
        String oid = roleInfo.getValue();
        byte[] oidBytesValue = null;
        if (roleInfo.isTable()) {
            // テーブルの場合
            // optionalInfoの型がOperationTableOptionもしくはbyte[]でなければエラー扱い
            if (optionalInfo instanceof OperationTableOption) {
                OperationTableOption tableOption = (OperationTableOption)optionalInfo;
                Object oidValue = tableOption.getOidValue();
                if (oidValue instanceof byte[]) {
                    // The value taken from the option must itself be a byte[]; any other value
                    // type, null included, fails the instanceof check and returns WRONG_TYPE.
                    oidBytesValue = (byte[])tableOption.getOidValue();
                } else {
                    // OperationTableOptionに設定されているOIDの型がSnmpType.OCTETSTRING以外の場合も、
                    // 設定値エラーとして処理する
                    String message = "Parameter on OperationBinaryParamController is invalid.";
                    SNMPServiceException se = new SNMPServiceException(SnmpProtocolErrorCode.WRONG_TYPE, message);
                    String paramName = paramInfo.getName();
                    ParamControllerResult ret = new ParamControllerResult(paramName);
                    ret.setError(se);
                    ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
                    ret.add(managedProperty);
                    return ret;
                }
                // oid is a String, so '.' and the index are appended as text rather than added
                // numerically. Table roles accept any index value here.
                oid = oid + '.' + tableOption.getOidIndex();
            } else if (optionalInfo instanceof byte[]) {
                oidBytesValue = (byte[]) optionalInfo;
                // A bare byte[] on a table role always targets row 1.
                oid = oid + ".1";
            } else {
                // optionalInfoがその他の型の場合、設定値エラーとして処理する
                String message = "Parameter on OperationBinaryParamController is invalid.";
                // A null optionalInfo fails both instanceof checks and also lands here as a
                // WRONG_TYPE result.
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
            // optionalInfoの型がbyte[]もしくはOperationTableOptionのインデックスが0or1でなければエラー扱い
            if (optionalInfo instanceof byte[]) {
                oidBytesValue = (byte[]) optionalInfo;
                // Non-table values are addressed with the scalar instance suffix .0.
                oid = oid + ".0";
            } else if (optionalInfo instanceof OperationTableOption) {
                if (((OperationTableOption)optionalInfo).getOidIndex() == 0
                        || ((OperationTableOption)optionalInfo).getOidIndex() == 1) {
                    OperationTableOption tableOption = (OperationTableOption)optionalInfo;
                    Object oidValue = tableOption.getOidValue();
                    if (oidValue instanceof byte[]) {
                        oidBytesValue = (byte[])tableOption.getOidValue();
                    } else {
                        // OperationTableOptionに設定されているOIDの型がSnmpType.OCTETSTRING以外の場合も、
                        // 設定値エラーとして処理する
                        String message = "Parameter on OperationBinaryParamController is invalid.";
                        SNMPServiceException se = new SNMPServiceException(SnmpProtocolErrorCode.WRONG_TYPE, message);
                        String paramName = paramInfo.getName();
                        ParamControllerResult ret = new ParamControllerResult(paramName);
                        ret.setError(se);
                        ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
                        ret.add(managedProperty);
                        return ret;
                    }
                    // The option's index does not appear in the OID; it only had to be 0 or 1 to
                    // reach this line.
                    oid = oid + ".0";
                } else {
                    // OperationTableOptionに設定されているOIDIndexが0or1以外の場合、
                    // 設定値エラーとして処理する
                    String message = "Parameter on OperationBinaryParamController is invalid.";
                    // For example, an option with index 2 on a non-table role is rejected here
                    // before any SNMP traffic.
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
                String message = "Parameter on OperationBinaryParamController is invalid.";
                SNMPServiceException se = new SNMPServiceException(SnmpProtocolErrorCode.WRONG_TYPE, message);
                String paramName = paramInfo.getName();
                ParamControllerResult ret = new ParamControllerResult(paramName);
                ret.setError(se);
                ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
                ret.add(managedProperty);
                return ret;
            }
        }

        // Every path that reaches this line has set oidBytesValue from a non-null byte[], because
        // instanceof rejects null.
        SnmpType oidValueType = SnmpType.OCTETSTRING;
        SnmpSetParameter setParameter = new SnmpSetParameter(oid, oidBytesValue, oidValueType);
        // Network and encryption exceptions are not caught here and propagate to the caller; only
        // invalid input is turned into a result.
        mibResponse = this.utilizedSnmp.setClassically(option, setParameter);

        // The SET response is handed to the shared conversion without any status check in this
        // method.
        ParamControllerResult ret = ParamController.createResultFromSingleMIBObject(mibResponse, paramInfo.getName());
        return ret;
    }
}
