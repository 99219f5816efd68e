/*
 * Fetches one parameter over SNMP without converting its values. It tries the roles of the
 * ParamInfo in order until a response reports SUCCESS, and passes that response, or the last one
 * tried, unchanged to ParamController.createResultFromSingleMIBObject. The SNMP helper is created
 * once in the constructor.
 */
package jp.co.velralio.xgp.rncj.extension.dm.snmp.controller;

import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamController;
import jp.co.velralio.xgp.rncj.basic.snmp.common.controller.ParamControllerResult;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.NotEncryptedException;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.ParamInfo;
import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.RoleInfo;
import jp.co.velralio.xgp.rncj.common.TargetDeviceInfo;
import jp.co.velralio.xgp.rncj.network.snmp.SnmpNetworkException;
import jp.co.velralio.xgp.rncj.network.snmp.UtilizedSnmp;
import jp.co.velralio.xgp.rncj.network.snmp.UtilizedSnmpFactory;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolErrorCode;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolOption;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponse;

/**
* バイナリデータのパラメータコントロールクラスです。<br>
* SNMPのRAWデータに対するGet処理を行う際はこのクラスを継承します。<br>
* 取得したSNMPデータをRAWデータとして取得したい場合に使用します。
* 取得した値は変換されずにそのまま返されます。<br>
* 
*/
public class BinaryParamController extends ParamController {

	/**
	 * Taken from the factory once and reused by every processDefault call on this instance.
	 */
	private final UtilizedSnmp snmpUtility;

	/**
	 * コンストラクタです。
	 * @throws SnmpNetworkException ネットワークエラーが発生した場合
	 */
	public BinaryParamController() throws SnmpNetworkException {

		this.snmpUtility = UtilizedSnmpFactory.getUtilizedSnmp();
	}

	/**
	 * 同期メソッド(Get)を実行します。
	 * SNMPのRAWデータに対するGet処理を行う際はこのメソッドを実装します。<br>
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

		// Stays null when paramInfo has no roles, and that null is passed on to
		// createResultFromSingleMIBObject.
		MIBResponse mibResponse = null;

		for (int i = 0; i < paramInfo.getRoleSize(); i++) {
			RoleInfo currentRoleInfo = paramInfo.getRole(i);
			// An index other than -1 selects one instance: a role value "1.3.6.1.2.1.1.1" with
			// index 0 is fetched as "1.3.6.1.2.1.1.1.0" with getClassically.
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

			// Stops at the first SUCCESS response; otherwise the last role's failed response is
			// kept.
			if (mibResponse != null && mibResponse.getError().getErrorCode() ==
				SnmpProtocolErrorCode.SUCCESS) {
				break;
			}
		}
		// Instance values reach the result exactly as the SNMP helper returned them.
		ParamControllerResult ret = ParamController.
			createResultFromSingleMIBObject(mibResponse, paramInfo.getName());

		return ret;
	}
}
