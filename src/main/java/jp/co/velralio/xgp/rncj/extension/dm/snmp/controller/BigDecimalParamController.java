/*
 * Fetches one numeric parameter over SNMP and returns it with INTEGER32 values as BigDecimal. It
 * tries the roles of the ParamInfo in order until a response reports SUCCESS, then converts
 * INTEGER32 instance values to BigDecimal in place, keeps COUNTER64 values as they are, and builds
 * the result with ParamController.createResultFromSingleMIBObject. Any other value type aborts
 * with a WRONG_TYPE error result instead of throwing. Roles are always fetched with get or
 * getNonTable; their index is not consulted. The SNMP helper is created once in the constructor
 * and reused by every call.
 */
package jp.co.velralio.xgp.rncj.extension.dm.snmp.controller;

import java.math.BigDecimal;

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
 * BigDecimal型のテキストパラメータコントロールクラスです<br>
 * SNMPのRAWデータに対するGet処理を行う際はこのクラスを継承します。<br>
 * <br>
 * GetレスポンスでINTEGER型で取得した場合、<br>
 * BigDecimal型に変換します。<br>
 * <br>
 * COUNTER64型で取得した場合、値は変換されません。<br>
 * <br>
 * 本クラスはCOUNTER64, INTEGER32型のOIDに対するパラメータコントローラとして使用可能です。<br>
 * それ以外の型の場合はエラーが発生します。<br>
 * 
 */
public class BigDecimalParamController extends ParamController {

	/**
	 * Taken from the factory once and shared by every processDefault call on this instance.
	 */
	private final UtilizedSnmp utilizedSnmp;

	/**
	 * パラメータコントローラクラス生成です。
	 * @throws SnmpNetworkException ネットワークエラーが発生した場合
	 */
	public BigDecimalParamController() throws SnmpNetworkException {

		utilizedSnmp = UtilizedSnmpFactory.getUtilizedSnmp();
	}

	/**
	 * 同期メソッド(Get)を実行します。
	 * SNMPのRAWデータに対するGet処理を行う際はこのメソッドを実装します。<br>
	 * GetレスポンスでINTEGER型で取得した場合、BigDecimal型に変換します。<br>
	 * COUNTER64型で取得した場合、値は変換されません。<br>
	 *
	 * @param option SNMP通信のタイムアウト・リトライ・プロトコルバージョン・コミュニティ・セキュリティに関するオプション。 
	 * @param targetDeviceInfo 対象のTarget装置情報
	 * @param paramInfo パラメータ情報
	 * @param optionalInfo オプションなパラメータ情報
	 * @return SNMP実行結果ParamControllerResultのインスタンス
	 * @throws SnmpNetworkException ネットワークエラーが発生した場合
	 * @throws NotEncryptedException パラメータ情報の暗号化XML解析に失敗した場合
	 */
	public ParamControllerResult processDefault(SnmpProtocolOption option, TargetDeviceInfo targetDeviceInfo, ParamInfo paramInfo, Object optionalInfo)
	throws SnmpNetworkException, NotEncryptedException {

		// Stays null when paramInfo has no roles; the conversion loop is then skipped and null
		// reaches createResultFromSingleMIBObject.
		MIBResponse mibResponse = null;

		// Table roles are fetched with get and scalar roles with getNonTable; only the latest
		// response is kept.
		for (int i = 0; i < paramInfo.getRoleSize(); i++) {
			RoleInfo currentRoleInfo = paramInfo.getRole(i);
			if (currentRoleInfo.isTable()) {
				mibResponse = utilizedSnmp.get(option, currentRoleInfo.getValue());
			}
			else {
				mibResponse = utilizedSnmp.getNonTable(option, currentRoleInfo.getValue());
			}
			// The first SUCCESS response ends the search; if none succeeds, the last role's failed
			// response is used.
			if (mibResponse != null && mibResponse.getError().getErrorCode() == 
				SnmpProtocolErrorCode.SUCCESS) {
				break;
			}
		}

		try {
			// The null check covers the case where no role was queried.
			for (int i = 0; mibResponse != null && i < mibResponse.getMIBObjectSize(); i++) {
				MIBObject currentMibObject = mibResponse.getMIBObject(i);
				for (int k = 0; k < currentMibObject.getMIBInstanceSize(); k++) {
					MIBInstance currentMibInstance = currentMibObject.getMIBInstance(k);
					// The value is cast to Integer and converted exactly: an INTEGER32 of -5
					// becomes BigDecimal -5 with scale 0, written back onto the same instance.
					if (currentMibInstance.getValueType() == SnmpType.INTEGER32){
						Integer integerValue = (Integer)currentMibInstance.getValue();
						BigDecimal bigDecimalValue = new BigDecimal(integerValue.intValue());
						currentMibInstance.setValue(bigDecimalValue);
					}
					else if (currentMibInstance.getValueType() == SnmpType.COUNTER64){
						// 無変換
					}
					else{
						// The first instance of any other type discards the whole response, even
						// instances already converted, and the result holds one empty property
						// with a WRONG_TYPE error.
						String message = "MIBInstance value on BigDecimalParamController is not suitable for BigDeFcimal type.";
						SNMPServiceException se = new SNMPServiceException(SnmpProtocolErrorCode.WRONG_TYPE, message);
						String paramName = paramInfo.getName();
						ParamControllerResult ret = new ParamControllerResult(paramName);
						ret.setError(se);
						ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
						ret.add(managedProperty);
						return ret;
					}
				}
			}
		}
		catch(SnmpWrapperException swe) {
			// A wrapper failure while reading the response keeps its error code in the returned
			// SNMPServiceException.
			String message = new StringBuilder().append("SnmpWrapperException in BigDecimalParamController::processDefault").
					append(swe.getMessage()).toString();
			SNMPServiceException se = new SNMPServiceException(swe.getErrorCode(), message);
			String paramName = paramInfo.getName();
			ParamControllerResult ret = new ParamControllerResult(paramName);
			ret.setError(se);
			ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
			ret.add(managedProperty);
			return ret;
		}

		// Built from the response after every INTEGER32 value has been replaced by a BigDecimal.
		ParamControllerResult ret =
			ParamController.createResultFromSingleMIBObject(mibResponse, paramInfo.getName());

		return ret;
	}
}
