/*
 * Fetches a parameter over SNMP by trying its roles in order until one succeeds, then checks that
 * every returned value is an IP address before building the result. For each role, processDefault
 * chooses how to get it: an instance get when the role has an index, otherwise a table get or a
 * non-table get. The chosen response is then scanned instance by instance. Any type other than an
 * IP address yields a WRONG_TYPE error result, and a wrapper exception yields an error result with
 * its own code. Only when the scan passes is the response handed to
 * ParamController.createResultFromSingleMIBObject.
 */
package jp.co.velralio.xgp.rncj.extension.dm.snmp.controller;

import java.net.InetAddress;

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
 * InetAddressのModelServiceを実装したController。
 * 
 */
public class InetAddressParamController extends ParamController {
    /**
     * SNMP実行系コンポーネントを提供するクラスの参照。
     */
    private final UtilizedSnmp utilizedSnmp = UtilizedSnmpFactory.getUtilizedSnmp();

    /**
     * コンストラクタ。
     * 
     * @throws SnmpNetworkException SNMP通信基盤の初期化処理でエラーが発生した場合
     */
    public InetAddressParamController() throws SnmpNetworkException {

    }

    /**
     * commonのGetオペを実施してWebService上での戻り値を生成する。<br>
     * 受け取ったMIBResponseを解析し、WebService上での戻り値を生成する。<br>
     * Tableにセットされたものをすべて生成する。
     * 
     * @param option SNMP用のオプション<br>
     *            内部で操作される可能性がある。
     * @param targetDeviceInfo 送信先デバイスの情報を含んだクラス
     * @param paramInfo WebServiceとして登録してある変数情報
     * @param optionalInfo 本メソッドでは利用しない
     * @return WebService上での戻り値
     * @throws SnmpNetworkException 通信に成功しない場合
     * @throws NotEncryptedException 暗号化に失敗した場合
     */
    public ParamControllerResult processDefault(SnmpProtocolOption option, TargetDeviceInfo targetDeviceInfo,
            ParamInfo paramInfo, Object optionalInfo) throws SnmpNetworkException, NotEncryptedException {

        // 取得したMIBResponseを格納する
        MIBResponse mibResponse = null;

        // 上から順にRoleを取得し、成功するまでリクエストを繰り返す。
        for (int i = 0; i < paramInfo.getRoleSize(); i++) {
            // Roles are tried from index 0 upward, and each attempt overwrites mibResponse. After
            // the loop it holds the first successful response, or the last attempt's response if
            // none succeeded.
            RoleInfo currentRoleInfo = paramInfo.getRole(i);
            // Indexが定義されている場合はGetClassic処理
            if (currentRoleInfo.getIndex() != -1) {
                // An index of -1 marks a role with no index. Example: value "1.3.6.1.2.1.1.5" with
                // index 0 gives "1.3.6.1.2.1.1.5.0". The char '.' is joined as text because the
                // left operand is already a String.
                String instanceId = currentRoleInfo.getValue() + '.' + currentRoleInfo.getIndex();
                mibResponse = utilizedSnmp.getClassically(option, instanceId, true);

                // Indexがない場合はIndexを含んでいないRoleを指定
                // tableであったらget、tableでなかったらgetNonTable
            } else {
                // The role's table flag decides between a table get and getNonTable.
                if (currentRoleInfo.isTable()) {
                    mibResponse = utilizedSnmp.get(option, currentRoleInfo.getValue());
                } else {
                    mibResponse = utilizedSnmp.getNonTable(option, currentRoleInfo.getValue());
                }
            }
            // 正常に終了した場合のみループを抜ける
            // エラーだった場合は次のRoleで再度取得を試みる
            if (mibResponse != null
                    && mibResponse.getError().getErrorCode() == SnmpProtocolErrorCode.SUCCESS) {
                // A null response or a non-SUCCESS code falls through to the next role instead of
                // stopping here.
                break;
            }
        }

        try {
            // When every role failed, this loop still runs on the last response, so a failed one
            // is passed on as is; a null response converts nothing and gives UNEXPECTED.
            for (int i = 0; mibResponse != null && i < mibResponse.getMIBObjectSize(); i++) {
                // getMIBObject and getMIBInstance may throw SnmpWrapperException, which the catch
                // below turns into an error result.
                MIBObject currentMibObject = mibResponse.getMIBObject(i);
                for (int k = 0; k < currentMibObject.getMIBInstanceSize(); k++) {
                    MIBInstance currentMibInstance
                            = currentMibObject.getMIBInstance(k);
                    // Only the type reported by the instance is checked. The cast below relies on
                    // IPADDRESS values already being InetAddress objects.
                    if (currentMibInstance.getValueType()
                            == SnmpType.IPADDRESS) {
                        InetAddress value
                                = (InetAddress) (currentMibInstance.getValue());
                        // The value is stored back as the cast InetAddress.
                        currentMibInstance.setValue(value);
                    } else {
                        String message
                                = "MIBInstance value on InetAddressParamController"
                                        + " is not InetAddress type.";
                        // The first instance of another type stops the scan and discards the whole
                        // response.
                        SNMPServiceException se = new SNMPServiceException(
                                SnmpProtocolErrorCode.WRONG_TYPE, message);

                        //結果を返す
                        String paramName = paramInfo.getName();
                        ParamControllerResult ret = new ParamControllerResult(
                                paramName);
                        ret.setError(se);
                        // プロパティにもセット。
                        ManagedProperty managedProperty
                                = new ManagedProperty(paramName, "", null, se);
                        // 登録。
                        ret.add(managedProperty);
                        return ret;
                    }
                }
            }
        } catch (SnmpWrapperException swe) {
            // The wrapper's message is appended right after the fixed text, with no separator.
            String message
                    = "SnmpWrapperException in "
                            + "InetAddressParamController::processDefault."
                            + swe.getMessage();
            // The wrapper's error code is kept, so the caller sees the protocol-level cause.
            SNMPServiceException se
                    = new SNMPServiceException(swe.getErrorCode(), message);
            //結果を返す
            String paramName = paramInfo.getName();
            ParamControllerResult ret = new ParamControllerResult(
                    paramName);
            ret.setError(se);
            // プロパティにもセット。
            ManagedProperty managedProperty
                    = new ManagedProperty(paramName, "", null, se);
            // 登録。
            ret.add(managedProperty);
            return ret;
        }

        // MIBResponseから結果を生成する。
        ParamControllerResult ret = ParamController
                .createResultFromSingleMIBObject(mibResponse
                        , paramInfo.getName());
        // This point is reached only when every scanned instance was an IP address, or when there
        // was no response to scan.
        return ret;
    }

}
