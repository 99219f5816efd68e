/*
 * Reads one parameter by trying the OID of each role in turn with a single-OID classic GETBULK
 * request, and stops at the first response whose error code is SUCCESS. The instances in the first
 * MIBObject of that response are collected into a map keyed by OID and returned as one managed
 * property with identifier "0". If the last attempt failed, its error code goes on both the result
 * and an empty property. If the response has no MIBObject, the result carries UNEXPECTED.
 */
package jp.co.velralio.xgp.rncj.extension.im.snmp.controller;

import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamControllerResult;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.NotEncryptedException;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.ParamInfo;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.RoleInfo;
import jp.co.velralio.xgp.rncj.common.ManagedProperty;
import jp.co.velralio.xgp.rncj.common.RNCCommonErrorCode;
import jp.co.velralio.xgp.rncj.common.TargetDeviceInfo;
import jp.co.velralio.xgp.rncj.common.log.RNCLogger;
import jp.co.velralio.xgp.rncj.common.log.RNCLoggerFactory;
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
 * getBulkClassicallyメソッドにより取得する拡張フレームワーク用のパラメーターコントローラクラスです。
 *
 */
public class BulkRequestOnlyParamController extends ParamController {

    /** UtilizedSnmpオブジェクト */
    private final UtilizedSnmp utilizedSnmp;
    
    /** ロガーオブジェクト */
    private static RNCLogger logger = RNCLoggerFactory.getLogger
    (BulkRequestOnlyParamController.class, "rncj_extension_im");

    /**
     * BulkRequestOnlyParamControllerクラスのコンストラクタです。
     * UtilizedSnmpオブジェクトを取得します。
     * @throws SnmpNetworkException UtilizedSnmpの取得でスローされた例外をそのままスローします。
     */
    public BulkRequestOnlyParamController() throws SnmpNetworkException {
        
        // 開始ログ
        if (logger.isTraceEnabled()) {
            logger.trace("[start] BulkRequestOnlyParamController()");
        }
        // A failure from the factory stops construction, so any instance that exists has a
        // UtilizedSnmp.
        utilizedSnmp = UtilizedSnmpFactory.getUtilizedSnmp();
        
        // 終了ログ
        if (logger.isTraceEnabled()) {
            logger.trace("[end] BulkRequestOnlyParamController()");
        }
    }

    /**
     * 指定された装置に対するMIB情報を取得し、結果をManagedPropertyオブジェクトのValueに格納します。<br>
     * 定義されたロールを順に試し、最初に成功した取得結果を使用します。<br>
     * <br>
     * 
     * @param targetDeviceInfo 対象機
     * @param paramInfo プロパティ定義情報
     * @param optionalInfo 固有情報
     * @param option SNMPオプション
     * @return 取得結果
     * @throws SnmpNetworkException MIBの取得でエラーになった
     * @throws NotEncryptedException 暗号化エラー
     */
    public ParamControllerResult processDefault(
            SnmpProtocolOption option,
            TargetDeviceInfo targetDeviceInfo, 
            ParamInfo paramInfo, 
            Object optionalInfo)
                throws SnmpNetworkException, NotEncryptedException {
        // 開始ログ
        if (logger.isTraceEnabled()) {
            // The argument dump is built only when trace is enabled.
            StringBuilder sb = new StringBuilder();
            sb.append("[start] processDefault(SnmpProtocolOption, TargetDeviceInfo, ParamInfo, Object): ");
            sb.append("<option>=");
            sb.append(option);
            sb.append(", <targetDeviceInfo>=");
            sb.append(targetDeviceInfo);
            sb.append(", <paramInfo>=");
            sb.append(paramInfo);
            sb.append(", <optionalInfo>=");
            sb.append(optionalInfo);
            logger.trace(sb.toString());
        }
        
        MIBResponse mibResponse = null;
        
        // Roles are tried in index order, each with the caller's option unchanged and exactly one
        // OID.
        for (int i = 0; i < paramInfo.getRoleSize(); i++) {
            RoleInfo currentRoleInfo = paramInfo.getRole(i);
            mibResponse = 
                utilizedSnmp.getBulkClassically(
                    option, new String[]{currentRoleInfo.getValue()});
            // A null response or a non-SUCCESS code moves on to the next role, so after the loop
            // mibResponse holds the first successful response, or else the one from the last role.
            if ((mibResponse != null) && mibResponse.getError().
                    getErrorCode() == SnmpProtocolErrorCode.SUCCESS) {
                break;
            }
        }
        
        ParamControllerResult retResult;
        retResult = new ParamControllerResult(paramInfo.getName());
        // From here on, mibResponse holds the result of the final attempt, which may be a failed
        // one. A null mibResponse, when no role is defined, gives UNEXPECTED.
        if (mibResponse == null) {
            return ParamController.createResultFromSingleMIBObject(mibResponse, paramInfo.getName());
        }
        if (mibResponse.getError() == null) {
            // 当メソッドでは mibResponse.getError() が null の場合は想定していない。
            logger.error("Do not come here. (mibResponse.getError() is null)");
        } else if (mibResponse.getError().
                getErrorCode() != SnmpProtocolErrorCode.SUCCESS) {
            // 取得が失敗した
            SNMPServiceException error = new SNMPServiceException(
                                        mibResponse.getError().getErrorCode());
            // The device's error code is copied into one SNMPServiceException, which both the
            // result and the placeholder property carry; the property has identifier "" and a null
            // value.
            retResult.setError(error);
            ManagedProperty managedProperty = 
                new ManagedProperty( paramInfo.getName(), "", null, error);
            retResult.add(managedProperty);
            
            // 終了ログ
            if (logger.isTraceEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("[end] processDefault(SnmpProtocolOption, ");
                sb.append("TargetDeviceInfo, ParamInfo, Object): ");
                sb.append("ret=");
                sb.append(retResult);
                logger.trace(sb.toString());
            }
            return retResult;
        }
        MIBObject mibObject = null;
        try {
            // Only index 0 is read, since each request above carries a single OID.
            mibObject = mibResponse.getMIBObject(0);
        } catch (SnmpWrapperException swe) {
            // MIBObjectが取得できない場合はエラーとして返す
            // ログを吐いておく
            String message = "No MIBObject in mibResponse.";
            logger.error(message, swe);
            // This path sets UNEXPECTED on the result but adds no ManagedProperty.
            retResult.setError(new SNMPServiceException(
                RNCCommonErrorCode.UNEXPECTED, message));
            
            
            // 終了ログ
            if (logger.isTraceEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("[end] processDefault(SnmpProtocolOption, TargetDeviceInfo, ParamInfo, Object): ");
                sb.append("ret=");
                sb.append(retResult);
                logger.trace(sb.toString());
            }
            return retResult;
        }
        
        Map managedPropertyValue = new HashMap();
        int mibInstanceSize = mibObject.getMIBInstanceSize();
        for (int i = 0; i < mibInstanceSize; i++) {
            MIBInstance currentMIBInstance;
            try {
                currentMIBInstance = mibObject.getMIBInstance(i);
            } catch (SnmpWrapperException swe) {
                // MIBInstance indexが不正である場合のみSnmpWrapperExceptionが発行するが,
                // indexが不正になるパターンがなく,起こり得ないため.
                logger.warn("Will not come here.", swe);
                
                // 終了ログ
                if (logger.isTraceEnabled()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("[end] processDefault(SnmpProtocolOption, TargetDeviceInfo, ParamInfo, Object): ");
                    sb.append("ret=");
                    sb.append(retResult);
                    logger.trace(sb.toString());
                }
                // This return gives the result as it is at this point, with no error set and no
                // property added.
                return retResult;
            }
            // Unlike AllStatusesParamController, instances are not filtered by OID, so a null OID
            // becomes a HashMap key; a repeated OID keeps the later value.
            managedPropertyValue.put(
                    currentMIBInstance.getOID(), currentMIBInstance.getValue());
        }
        
        SNMPServiceException se =
            new SNMPServiceException(RNCCommonErrorCode.SUCCESS);
        // A success gives one property with identifier "0", which holds the whole OID-to-value
        // map, even when the map is empty.
        String identifier = "0";
        ManagedProperty addedManagedProperty =
            new ManagedProperty(
                paramInfo.getName(), identifier, managedPropertyValue, se);
        retResult.add(addedManagedProperty);
        
        // 終了ログ
        if (logger.isTraceEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("[end] processDefault(SnmpProtocolOption, TargetDeviceInfo, ParamInfo, Object): ");
            sb.append("ret=");
            sb.append(retResult);
            logger.trace(sb.toString());
        }
        return retResult;
    }
}
