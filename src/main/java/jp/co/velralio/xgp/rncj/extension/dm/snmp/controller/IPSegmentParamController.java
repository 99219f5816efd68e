/*
 * Reads one IP-related SNMP table from a device and turns each matching row into a network segment
 * property. processDefault sends a single get for the OID in the parameter's first role. It
 * returns an error result when the response is null, carries no error object, or reports a
 * non-SUCCESS code. Otherwise it passes the response to setResult, with the property name chosen
 * by that OID. setResult filters instances by OID prefix, reads an IPv4 address from each OID
 * suffix, masks it with the instance value, and adds one SegmentInfo property per row to the
 * shared result.
 */
package jp.co.velralio.xgp.rncj.extension.dm.snmp.controller;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamControllerResult;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.NotEncryptedException;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.ParamInfo;
import jp.co.velralio.xgp.rncj.common.ManagedProperty;
import jp.co.velralio.xgp.rncj.common.RNCCommonErrorCode;
import jp.co.velralio.xgp.rncj.common.TargetDeviceInfo;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPServiceException;
import jp.co.velralio.xgp.rncj.extension.dm.snmp.SegmentInfo;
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
 * IPSegmentのModelServiceを実装したController。
 * 
 */
public class IPSegmentParamController extends ParamController {
    /**
     * SNMP実行系コンポーネントを提供するクラスの参照。
     */
    private final UtilizedSnmp utilizedSnmp = UtilizedSnmpFactory.getUtilizedSnmp();

    /**
     * ネットワークアドレスを取得するMIBの定数。
     */
    private static final String ROLEVALUE_IPADDR = "1.3.6.1.2.1.4.20.1.3";

    /**
     * デバイスが所属するサブネットを取得するMIBの定数。
     */
    private static final String ROLEVALUE_IPROUTE = "1.3.6.1.2.1.4.21.1.11";

    /**
     * デバイスが所属するネットワークアドレスのプロパティ名。
     */
    private static final String PROPERTYNAME_OWNSEGMENT = "OwnSegment";
    /**
     * デバイスが所属するサブネットセグメントのプロパティ名。
     */
    private static final String PROPERTYNAME_ROUTINGSEGMENT = "RoutingSegment";

    /**
     * コンストラクタ。
     * 
     * @throws SnmpNetworkException SnmpNetworkException 例外。
     */
    public IPSegmentParamController() throws SnmpNetworkException {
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
     * @throws UnsupportedOperationException 本メソッドがサポートされない場合
     */
    public ParamControllerResult processDefault(SnmpProtocolOption option, TargetDeviceInfo targetDeviceInfo,
            ParamInfo paramInfo, Object optionalInfo) throws SnmpNetworkException, NotEncryptedException,
            UnsupportedOperationException {

        MIBResponse mibResponse = null;

        String paramName = paramInfo.getName();

        // Only role 0 is queried, and its OID also chooses the branch below. A role value equal to
        // neither constant leaves the result with no properties and no error.
        mibResponse = utilizedSnmp.get(option, paramInfo.getRole(0).getValue());

        // SNMP通信に失敗した場合。
        if (mibResponse == null) {
            // エラーのトレースを返す。
            String message = "The MIBObject in IPSegmentParamController::processDefault is null.";
            // 結果を返す。
            ParamControllerResult paramControllerResult = new ParamControllerResult(paramName);
            // エラーを結果にセット。
            SNMPServiceException error = new SNMPServiceException(RNCCommonErrorCode.UNEXPECTED, message);
            // Every early return in this method puts the error in two places: on the result
            // itself, and on a single property named after the parameter with index "" and a null
            // value.
            paramControllerResult.setError(error);
            // プロパティにもセットする。
            ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, error);
            // 登録。
            paramControllerResult.add(managedProperty);

            return paramControllerResult;
        }

        // 結果を返す。
        ParamControllerResult paramControllerResult = new ParamControllerResult(paramName);

        // 通信に成功したが、エラー情報がない場合
        if (mibResponse.getError() == null) {
            // エラーのトレースを返す。
            String message = "MibResponse'ErrorCode in IPSegmentParamController::processDefault is null.";
            // エラーを結果にセット。
            SNMPServiceException error = new SNMPServiceException(RNCCommonErrorCode.UNEXPECTED, message);
            // A response without an error object counts as unexpected rather than as success,
            // because the SUCCESS check below has nothing to read.
            paramControllerResult.setError(error);
            // プロパティにもセットする。
            ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, error);
            // 登録。
            paramControllerResult.add(managedProperty);

            return paramControllerResult;
        }

        // 通信に成功したが、エラーが返った場合
        if (mibResponse.getError().getErrorCode() != SnmpProtocolErrorCode.SUCCESS) {
            // エラーのトレースを返す。
            String message = "MibResponse'ErrorCode in IPSegmentParamController::processDefault is not SUCCESS.";
            // Unlike the two checks above, this one keeps the device's own error code instead of
            // UNEXPECTED, so a caller can tell a protocol error from an internal one.
            SNMPServiceException error = new SNMPServiceException(mibResponse.getError().getErrorCode(), message);
            paramControllerResult.setError(error);
            // プロパティにもセットする。
            ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, error);
            // 登録。
            paramControllerResult.add(managedProperty);

            return paramControllerResult;
        }

        // 下位の通信が成功した場合。
        // IPADDR である場合。
        // サブネットから算出したネットワークアドレスとサブネットを返す。
        if (paramInfo.getRole(0).getValue().equals(ROLEVALUE_IPADDR)) {
            // Table であることが確定しているので、その場合で共通処理。
            try {
                // For this OID, setResult treats each instance OID suffix as an interface address
                // and the instance value as its mask.
                setResult(mibResponse, paramControllerResult, PROPERTYNAME_OWNSEGMENT, ROLEVALUE_IPADDR);
            } catch (SNMPServiceException se) {
                // A new result is built instead of reusing paramControllerResult, because
                // setResult may already have added properties for earlier rows before it threw.
                ParamControllerResult ret = new ParamControllerResult(paramName);
                ret.setError(se);
                // プロパティにもセット。
                ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
                // 登録。
                ret.add(managedProperty);
                return ret;
            }
        } else if (paramInfo.getRole(0).getValue().equals(ROLEVALUE_IPROUTE)) {
            // IPROUTE である場合
            // 11列はsubnetである。

            try {
                // The same suffix-and-mask reading is applied here; only the property name
                // differs, so these segments come out as RoutingSegment.
                setResult(mibResponse, paramControllerResult, PROPERTYNAME_ROUTINGSEGMENT, ROLEVALUE_IPROUTE);

            } catch (SNMPServiceException se) {
                ParamControllerResult ret = new ParamControllerResult(paramName);
                ret.setError(se);
                // プロパティにもセット。
                ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
                // 登録。
                ret.add(managedProperty);
                return ret;
            }
        }

        // On success the result holds one property per matched row, or none when no instance
        // matched the prefix.
        return paramControllerResult;
    }

    /**
     * ParamControllerResultに結果をセットする。<br>
     * mibResponseからroleValueに一致するMIBインスタンスのみをresultInfoにセットする。<br>
     * private関数とする。
     * 
     * @param mibResponse MIBResponse型の値
     * @param resultInfo ParamControllerResult型の値
     * @param roleName Role名
     * @param roleValue Role名に対応したSNMP命令コード
     * @throws SNMPServiceException MIBインスタンスの取得またはアドレスの変換に失敗した場合
     */
    private void setResult(MIBResponse mibResponse, ParamControllerResult resultInfo, String roleName,
            String roleValue) throws SNMPServiceException {
        // MIBオブジェクトからTableの最後までを抽出するために作成するリスト
        List mibInstanceList = new ArrayList();
        // First pass: walk every instance of every MIB object and keep only those under roleValue.
        // A wrapper error on any lookup aborts the whole call and is rethrown as
        // SNMPServiceException with the same error code.
        for (int i = 0; i < mibResponse.getMIBObjectSize(); i++) {
            MIBObject currentMibObject = null;
            try {
                currentMibObject = mibResponse.getMIBObject(i);
            } catch (SnmpWrapperException swe) {
                String message = "SnmpWrapperException in IPSegmentParamController::setResult.";
                throw new SNMPServiceException(swe.getErrorCode(), message);
            }
            for (int j = 0; j < currentMibObject.getMIBInstanceSize(); j++) {

                MIBInstance currentMibInstance = null;

                try {
                    currentMibInstance = currentMibObject.getMIBInstance(j);
                } catch (SnmpWrapperException swe) {
                    String message = "SnmpWrapperException in IPSegmentParamController::setResult.";
                    throw new SNMPServiceException(swe.getErrorCode(), message);
                }

                // MIBインスタンスのOIDが指定したOIDで始まるかどうか判定
                // 指定したOIDで始まっている場合、OIDにネットのアドレスとサブネットだけが並ぶ
                String responseOID = currentMibInstance.getOID();

                // This is a plain string prefix test on the dotted OID text.
                if (responseOID.startsWith(roleValue)) {
                    // 指定したOIDで始まるインスタンスのみをリストに追加する。
                    mibInstanceList.add(currentMibInstance);
                }

            }
        }

        // subnetをloadし、ネットのアドレスに変換する。
        for (int i = 0; i < mibInstanceList.size(); i++) {
            MIBInstance netMaskMIB = (MIBInstance) mibInstanceList.get(i);
            String segment = netMaskMIB.getOID().substring(roleValue.length() + 1);
            Inet4Address ipAddress = null;
            Inet4Address networkAddress = null;
            // The instance value is cast straight to Inet4Address and used as the mask for this
            // row.
            Inet4Address subnetAddress = (Inet4Address) netMaskMIB.getValue();
            // 文字列からアドレスを生成する。
            try {
                // A dotted numeric string like the example above is parsed as a literal by
                // InetAddress.getByName. A parse failure is reported as UNEXPECTED.
                ipAddress = (Inet4Address) Inet4Address.getByName(segment);
            } catch (UnknownHostException uhe) {
                String message = "UnknownHostException in IPSegmentParamController::setResult.";
                throw new SNMPServiceException(RNCCommonErrorCode.UNEXPECTED, message);
            }
            // ネットワークアドレスを算出。
            byte[] addr = new byte[4];
            // IPアドレスとサブネットマスクの論理積をとる。
            for (int j = 0; j < addr.length; j++) {
                addr[j] = (byte) (ipAddress.getAddress()[j] & subnetAddress.getAddress()[j]);

            }

            try {
                // InetAddress.getByAddress returns an Inet4Address for a four-byte array, and addr
                // always has four bytes here.
                networkAddress = (Inet4Address) Inet4Address.getByAddress(addr);
            } catch (UnknownHostException uhe) {
                String message = "UnknownHostException in IPSegmentParamController::setResult.";
                throw new SNMPServiceException(RNCCommonErrorCode.UNEXPECTED, message);
            }

            // アドレスを IPSegmentInfoで囲う
            SegmentInfo segmentInfo = new SegmentInfo(networkAddress, subnetAddress);
            // エラーはSUCCESSとする。
            SNMPServiceException se = new SNMPServiceException(RNCCommonErrorCode.SUCCESS);

            // 結果に追加する。インデックスは"0"とする。
            ManagedProperty addedManagedProperty = new ManagedProperty(roleName, "0", segmentInfo, se);

            // Properties accumulate in resultInfo in row order under the same roleName. A table
            // with several rows therefore yields several properties that share one name and one
            // index.
            resultInfo.add(addedManagedProperty);

        }

    }

}
