/*
 * Reads a model name over SNMP by trying the parameter's roles in order until one returns a
 * successful response whose first instance holds a non-empty byte[]. Each role is read as an
 * indexed instance, a table or a scalar, depending on its index and table flag. Network errors on
 * all but the last role are skipped; the last role's is rethrown. Every OCTETSTRING instance in
 * the kept response is then turned into a US-ASCII String. An SnmpWrapperException anywhere in
 * this work becomes an error result instead of an exception.
 */
package jp.co.velralio.xgp.rncj.extension.im.snmp.controller;

import java.nio.charset.StandardCharsets;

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
 * 機種の Model名を取得するAdapter<br>
 */

public class VJModelNameParamController extends ParamController {

	/**
	 * オブジェクト
	 */
	private final UtilizedSnmp snmpUtility = UtilizedSnmpFactory.getUtilizedSnmp();

	/**
	 * コンストラクタ<br>
	 * <br>
	 * 疎結合処理用のオブジェクト作成を行います。<br>
	 * <br>
	 *
	 * @throws SnmpNetworkException SnmpNetworkException
	 */
	public VJModelNameParamController() throws SnmpNetworkException {
		// The snmpUtility field initializer runs right after this super() call, so the helper is
		// ready before processDefault.
		super();
	}

	/**
	 *
	 * {@inheritDoc}
	 *
	 */
	@Override
	public ParamControllerResult processDefault(SnmpProtocolOption option,
			TargetDeviceInfo targetDeviceInfo, ParamInfo paramInfo,
			Object optionalInfo) throws SnmpNetworkException,
			NotEncryptedException {

		// Holds the response of the latest role that answered; if no role meets the stop test,
		// this last response, or one kept from an earlier role when later ones failed, is what
		// gets converted and returned.
		MIBResponse mibResponse = null;
        try {
			// モデル名を取得

			for (int i = 0; i < paramInfo.getRoleSize(); i++) {
				RoleInfo currentRoleInfo = paramInfo.getRole(i);
				try {
					// Indexが-1の場合は、インデックス無しと判断する
					if (currentRoleInfo.getIndex() != -1) {

						// An index other than -1 is appended to the role's OID, e.g. value
						// 1.3.6.1.4.1.9 with index 2 reads 1.3.6.1.4.1.9.2.
						String instanceId = currentRoleInfo.getValue() + '.' + currentRoleInfo.getIndex();
        				mibResponse = this.snmpUtility.getClassically(option, instanceId, true);

					} else if(currentRoleInfo.isTable()) {

						mibResponse = snmpUtility.get(option,currentRoleInfo.getValue());

					}else {
						mibResponse = snmpUtility.getNonTable(option, currentRoleInfo.getValue());
					}
					// エラーは発生しているが、オフラインの場合でも発生しうるため、最後でなければループ継続
				} catch (SnmpNetworkException sne) {

					// Only the last role's failure escapes; earlier failures move on to the next
					// role and leave mibResponse as it was.
					if (i == paramInfo.getRoleSize() - 1) {
						throw sne;
					}
					continue;
				}

				// 空でないbyte[]値を取得できた時点で終了
				if (mibResponse != null && mibResponse.getError().getErrorCode() == SnmpProtocolErrorCode.SUCCESS
						&& mibResponse.getMIBObjectSize() > 0) {
					// The stop test looks only at the first object's first instance; a non-byte[]
					// value or an empty array there lets the loop try the next role.
					MIBObject mibObject = mibResponse.getMIBObject(0);
					if (mibObject.getMIBInstanceSize() > 0) {
						MIBInstance mibInstance = mibObject.getMIBInstance(0);
						if (mibInstance.getValue() instanceof byte[]) {
							if (((byte[]) mibInstance.getValue()).length > 0) {
								break;
							}
						}
					}
				}
			}

			// If the role list is empty, mibResponse is still null here: nothing is converted and
			// the result below carries UNEXPECTED.
			for (int i = 0; mibResponse != null && i < mibResponse.getMIBObjectSize(); i++) {
				// 現在のMIBObjectを取得
				MIBObject currentMibObject = mibResponse.getMIBObject(i);

				for (int k = 0; k < currentMibObject.getMIBInstanceSize(); k++) {
					// 現在のMIBInstanceを取得
					MIBInstance currentMibInstance = currentMibObject
							.getMIBInstance(k);

					// Only OCTETSTRING values are replaced in place by a String decoded as
					// US-ASCII; other types keep their raw value.
					if (currentMibInstance.getValueType() == SnmpType.OCTETSTRING) {
						currentMibInstance.setValue(new String((byte[]) currentMibInstance.getValue(), StandardCharsets.US_ASCII));
					}
				}
			}

		} catch (SnmpWrapperException swe) {
			//SnmpWrapperExceptionが発生した場合はSNMPServiceExceptionに変換する。
			String message = new StringBuilder("SnmpWrapperException in VJModelNameParamController::processDefault.")
					.append(swe.getMessage()).toString();
			// The wrapper's own error code is kept, and the failure is set both on the result and
			// on one property entry named after the parameter.
			SNMPServiceException se = new SNMPServiceException(
					swe.getErrorCode(), message);
			String paramName = paramInfo.getName();
			ParamControllerResult ret = new ParamControllerResult(paramName);
			ret.setError(se);
			ManagedProperty managedProperty = new ManagedProperty(paramName, "",
					null, se);
			ret.add(managedProperty);
			return ret;
		}

		// When no role met the stop test, this still builds the result from whatever response was
		// kept, including one whose error code is not SUCCESS.
		ParamControllerResult ret = ParamController
				.createResultFromSingleMIBObject(mibResponse,
						paramInfo.getName());
		return ret;
	}
}
