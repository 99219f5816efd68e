/*
 * Reads one parameter by trying each role in turn until a response reports SUCCESS. It then
 * rewrites the instance values of that response's first MIBObject as Long before building the
 * result with ParamController.createResultFromSingleMIBObject. Integer values and BigInteger
 * values within the long range are converted, and null and Long values are left as they are. Any
 * other value ends the call with a WRONG_TYPE result. The values are replaced through setValue on
 * the response's MIBInstances, and the result is then built from that same response.
 */
package jp.co.velralio.xgp.rncj.extension.im.snmp.controller;

import java.math.BigInteger;

import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamControllerResult;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.NotEncryptedException;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.ParamInfo;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.RoleInfo;
import jp.co.velralio.xgp.rncj.common.ManagedProperty;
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
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBObject;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponse;

/**
 * Int64ビットの値を取得する拡張フレームワーク用のパラメーターコントローラクラスです。
 * 取得値をLong型に変換して返します。
 *
 */
public class LongIntegerParamController extends ParamController {

    /** UtilizedSnmpオブジェクト */
    private final UtilizedSnmp utilizedSnmp;
    
    /** ロガーオブジェクト */
    private static RNCLogger logger = RNCLoggerFactory.getLogger
        (LongIntegerParamController.class, "rncj_extension_im");

    /**
     * LongIntegerParamControllerクラスのコンストラクタです。
     * UtilizedSnmpオブジェクトを取得します。
     * @throws SnmpNetworkException UtilizedSnmpの取得でスローされた例外をそのままスローします。
     */
    public LongIntegerParamController() throws SnmpNetworkException {
        
        // 開始ログ
        if (logger.isTraceEnabled()) {
            logger.trace("[start] LongIntegerParamController()");
        }
        // A failure from the factory stops construction.
        utilizedSnmp = UtilizedSnmpFactory.getUtilizedSnmp();
        
        // 終了ログ
        if (logger.isTraceEnabled()) {
            logger.trace("[end] LongIntegerParamController()");
        }
    }

    /**
     * 指定された装置に対するMIB情報を取得し、結果をManagedPropertyオブジェクトのValueに格納します。<br>
     * 取得値はLong型に変換します。<br>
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
        // Roles are tried in index order with the caller's option; the loop keeps the first
        // SUCCESS response, or otherwise the last one received.
        for (int i = 0; i < paramInfo.getRoleSize(); i++) {
            RoleInfo currentRoleInfo = paramInfo.getRole(i);
            // An index other than -1 selects a read of one instance; otherwise isTable chooses
            // between a table read with get and a non-table read with getNonTable.
            if (currentRoleInfo.getIndex() != -1) {
                // The left operand is a String, so the char and the int are appended as text; for
                // example, value "X" with index 3 gives "X.3".
                String instanceId = currentRoleInfo.getValue() + '.' + currentRoleInfo.getIndex();
                mibResponse =  
                        utilizedSnmp.getClassically(option, instanceId, true);
            } else if (currentRoleInfo.isTable()) {
                // テーブルデータの取得
                mibResponse =  
                        utilizedSnmp.get(option, currentRoleInfo.getValue());
            } else {
                // 単体インスタンスの取得（インデックスなし）
                mibResponse =  
                        utilizedSnmp.getNonTable(option, currentRoleInfo.getValue());
            }
            // A null response or a non-SUCCESS code moves on to the next role.
            if ((mibResponse != null) && mibResponse.getError().getErrorCode() == SnmpProtocolErrorCode.SUCCESS) {
                break;
            }
        }
        
        
        // mibResponseの値をLong型に変換し直す。
        try {
	        // mibResponse is null only when no role is defined; conversion is then skipped and the
	        // null is passed on to createResultFromSingleMIBObject.
	        if (mibResponse != null) {
	        	// Conversion runs even when the last attempt failed; if getMIBObject(0) or
	        	// getMIBInstance throws, the catch below leaves the response unchanged and the
	        	// result is still built from it.
	        	MIBObject mibObject = mibResponse.getMIBObject(0);
	        	for (int i = 0; i<mibObject.getMIBInstanceSize(); i++) {
	        		// Each value is checked in order. Integer 42 becomes Long 42. A BigInteger
	        		// from Long.MIN_VALUE to Long.MAX_VALUE passes the two compareTo checks, so
	        		// longValue loses nothing: 9223372036854775807 converts, but
	        		// 9223372036854775808 goes to the error branch.
	        		Object currValue = mibObject.getMIBInstance(i).getValue();
	        		// Null および Long型の場合はLong型にキャストし直す必要は無い。
	        		if (currValue == null || currValue instanceof Long) {
	        			continue;
	        		} else if (currValue instanceof Integer) { // Integerは内容を変更せずLong型に変換可能
	        			mibObject.getMIBInstance(i).setValue( new Long(((Integer)currValue).longValue()));
	        		} else if (currValue instanceof BigInteger &&
	        			((BigInteger)currValue).compareTo( BigInteger.valueOf(Long.MIN_VALUE))>=0 &&
	        			((BigInteger)currValue).compareTo( BigInteger.valueOf(Long.MAX_VALUE))<=0) {
	        			// BigIntegerで桁あふれしない場合はLong型に変換
	        			mibObject.getMIBInstance(i).setValue( new Long(((BigInteger)currValue).longValue()));
	        		} else {
	        			// Long型で扱える以外の値の場合はエラー返却
	        			String message = "MIBInstance value on LongIntegerParamController is not suitable for Long type.";
	        			// This branch catches BigInteger values outside the range of long, and any
	        			// other value type.
	        			SNMPServiceException se = new SNMPServiceException(SnmpProtocolErrorCode.WRONG_TYPE, message);
	        			String paramName = paramInfo.getName();
	        	        // The method returns at once: later instances are not checked, values
	        	        // already converted stay converted in the response, and the end trace
	        	        // below is not written on this path.
	        	        ParamControllerResult ret = new ParamControllerResult(paramName);
	        	        ret.setError(se);
	        	        ManagedProperty managedProperty =
	        	            new ManagedProperty(paramName, "", null, se);
	        	        ret.add(managedProperty);
	        	        return ret;
	        		}
	        	}
	        }
        } catch (SnmpWrapperException e) {
        	// ここで mibObject が取得できない場合はエラーとしない
        }
        
        // 取得データから結果を作成する
        ParamControllerResult ret =
            ParamController.createResultFromSingleMIBObject(mibResponse, paramInfo.getName());
        
        // 終了ログ
        if (logger.isTraceEnabled()) {
            // The end trace is written only on the path that returns the built result.
            StringBuilder sb = new StringBuilder();
            sb.append("[end] processDefault(SnmpProtocolOption, TargetDeviceInfo, ParamInfo, Object): ");
            sb.append("ret=");
            sb.append(ret);
            logger.trace(sb.toString());
        }
        
        // ret comes from the shared helper, whether or not the last attempt succeeded, with the
        // response's Integer and BigInteger values now stored as Long.
        return ret;
    }

}
