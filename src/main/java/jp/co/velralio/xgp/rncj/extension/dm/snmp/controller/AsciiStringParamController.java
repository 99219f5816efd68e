/*
 * Fetches one parameter over SNMP and returns its OCTET STRING values as text. It tries the roles
 * of the ParamInfo in order until a response reports SUCCESS. It then rewrites every byte-array
 * instance value in that response as a String decoded with the ASCII charset, and hands the
 * response to ParamController.createResultFromSingleMIBObject. The SNMP helper is taken once from
 * UtilizedSnmpFactory in the constructor and reused by every call. A decoding or wrapper failure
 * does not throw: it yields a result carrying an SNMPServiceException and a single ManagedProperty
 * with an empty value.
 */
package jp.co.velralio.xgp.rncj.extension.dm.snmp.controller;

import java.io.UnsupportedEncodingException;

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
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBInstance;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBObject;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponse;

/**
 * ASCIIのテキストパラメータコントローラクラスです。<br>
 * SNMPのOCTET STRING型OIDに対するGet処理を行う際はこのクラスを継承します。<br>
 * <br>
 * 本クラスはOCTET STRING型のOIDに対するパラメータコントローラとして使用可能です。<br>
 * 取得したOCTET STRING型は、byteの配列からASCIIコードに変換され、<br>
 * String型の値に変換されます。<br>
 * 
 */
public class AsciiStringParamController extends ParamController {

	/**
	 * Set once in the constructor and shared by every processDefault call on this instance.
	 */
	private final UtilizedSnmp snmpUtility;

	/**
	 * パラメータコントローラクラス生成です。
	 * @throws SnmpNetworkException ネットワークエラーが発生した場合
	 */
	public AsciiStringParamController() throws SnmpNetworkException {

		this.snmpUtility = UtilizedSnmpFactory.getUtilizedSnmp();
	}

	/**
	 * 同期メソッド(Get)を実行します。
	 * SNMPのOCTET STRING型OIDに対するGet処理を行う際はこのメソッドを実装します。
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

		// Stays null when paramInfo has no roles; the conversion loop then does nothing and null
		// is passed on to createResultFromSingleMIBObject.
		MIBResponse mibResponse = null;

		// Only the latest response is kept, so if no role succeeds the result is built from the
		// last role's failed response.
		for (int i = 0; i < paramInfo.getRoleSize(); i++) {
			RoleInfo currentRoleInfo = paramInfo.getRole(i);
			// An index other than -1 selects one instance: a role value "1.3.6.1.2.1.1.5" with
			// index 0 becomes the instance id "1.3.6.1.2.1.1.5.0", fetched with getClassically.
			if (currentRoleInfo.getIndex() != -1) {
				String instanceId = new StringBuilder().append(currentRoleInfo.
						getValue()).append('.').append(currentRoleInfo.getIndex()).
						toString();
				mibResponse = snmpUtility.getClassically(option, instanceId, true);
			}
			else {
				// Without an index, table roles are fetched with get and scalar roles with
				// getNonTable.
				if (currentRoleInfo.isTable()) {
					mibResponse = snmpUtility.get(option, currentRoleInfo.getValue());
				}
				else {
					mibResponse = snmpUtility.getNonTable(option, currentRoleInfo.getValue());
				}
			}

			// The first role whose response reports SUCCESS wins, and the remaining roles are not
			// queried.
			if (mibResponse != null && mibResponse.getError().getErrorCode() ==
				SnmpProtocolErrorCode.SUCCESS) {
				break;
			}
		}

		try {
			// The null check covers the case where no role was queried at all.
			for (int i = 0; mibResponse != null && i < mibResponse.getMIBObjectSize(); i++) {
				MIBObject currentMibObject = mibResponse.getMIBObject(i);
				for (int k = 0; k < currentMibObject.getMIBInstanceSize(); k++) {
					MIBInstance currentMibInstance = currentMibObject.getMIBInstance(k);
					// Only byte-array values are decoded; values of any other type pass through
					// unchanged.
					if (currentMibInstance.getValue() instanceof byte[]) {
						byte[] binaryValue = (byte[])currentMibInstance.getValue();
						String stringValue = null;
						try {
							// The String(byte[], String) constructor replaces bytes the charset
							// cannot map instead of failing, so only an unknown charset name
							// reaches the catch.
							stringValue = new String(binaryValue, "ASCII");
						} 
						catch (UnsupportedEncodingException uee) {
							String message = new StringBuilder().append("UnsupportedEncodingException in AsciiStringParamController::processDefault.").
									append(uee.getMessage()).toString();
							// The error result carries WRONG_ENCODING and one property with an
							// empty value, in place of any instances already converted.
							SNMPServiceException se = new SNMPServiceException(SnmpProtocolErrorCode.WRONG_ENCODING, message);
							String paramName = paramInfo.getName();
							ParamControllerResult ret = new ParamControllerResult(paramName);
							ret.setError(se);
							ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
							ret.add(managedProperty);
							return ret;
						}
						// The value is replaced in place on the response's own instance, so the
						// result built below sees the String.
						currentMibInstance.setValue(stringValue);
					}
				}
			}
		}
		catch (SnmpWrapperException swe) {
			// A wrapper failure while reading the response keeps its error code in the returned
			// SNMPServiceException.
			String message = new StringBuilder().append("SnmpWrapperException in AsciiStringParamController::processDefault.").
					append(swe.getMessage()).toString();
			SNMPServiceException se = new SNMPServiceException(swe.getErrorCode(), message);
			String paramName = paramInfo.getName();
			ParamControllerResult ret = new ParamControllerResult(paramName);
			ret.setError(se);
			ManagedProperty managedProperty = new ManagedProperty(paramName, "", null, se);
			ret.add(managedProperty);
			return ret;
		}

		// Built from the response whose byte values have now been replaced by Strings.
		ParamControllerResult ret = ParamController.
			createResultFromSingleMIBObject(mibResponse, paramInfo.getName());

		return ret;
	}
}
