/*
 * Sends one SNMP SET of an UNSIGNED32 value supplied as a Long. The target OID is built at runtime
 * from the first role's base OID, plus a suffix chosen by the role's table flag and the runtime
 * type of optionalInfo. Only processSet does work; processDefault always throws. A table role
 * takes an OperationTableOption holding a Long (suffix .Index) or a bare Long (.1); a non-table
 * role takes a bare Long (.0) or an OperationTableOption holding a Long whose index is 0 or 1
 * (.0). Anything else, null included, returns a WRONG_TYPE error result with no network call.
 */
package jp.co.velralio.xgp.rncj.extension.im.snmp.controller;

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
 * ifIndex が可変の場合にはOIDの不定部分を runtime で判断
 * そのoption が Long or OperationTableOption を判定する必要
 * があるAdapter
 * 固定情報のOID suffix 規定は、 Long : .0 <br>
 * ，OperationTableOpiton: .0
 */
public class OperationUnsigned32ParamController extends ParamController{

	/**
	 * オブジェクト
	 */
	private final UtilizedSnmp utilizedSnmp = UtilizedSnmpFactory
			.getUtilizedSnmp();




      /**
	 * コンストラクタ<br>
	 * <br>
	 * 疎結合処理用のオブジェクト作成を行います。<br>
	 * <br>
	 *
	 * @throws SnmpNetworkException SnmpNetworkException
	 */
	public OperationUnsigned32ParamController() throws SnmpNetworkException  {
		// The utilizedSnmp field initializer runs right after this super() call, so the SNMP
		// helper exists before either process method can be called.
		super();
	}

      /**
	 *
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException SetかGet実装前提
	 */
	@Override
	public ParamControllerResult processDefault(SnmpProtocolOption option, TargetDeviceInfo targetDeviceInfo, ParamInfo paramInfo, Object optionalInfo) {
		String message = "This operation is not supported in OperationUnsigned32ParamController.";
		// Every call fails here, so this controller can only be driven through processSet.
		throw new UnsupportedOperationException(message);
	}

      /**
	 *
	 *{@inheritDoc}
	 *
	 * @throws SnmpNetworkException SnmpNetworkException
	 * @throws NotEncryptedException NotEncryptedException
	 */
	@Override
	public ParamControllerResult processSet(SnmpProtocolOption option, TargetDeviceInfo targetDeviceInfo, ParamInfo paramInfo, Object optionalInfo) throws SnmpNetworkException, NotEncryptedException {
		MIBResponse mibResponse = null;
		// Only the first role is read; its value is the base OID that each accepted branch
		// extends.
		RoleInfo roleInfo = paramInfo.getRole(0);
		String oid = roleInfo.getValue();
		// Every accepted branch sets this to a non-null Long, since instanceof rejects null; every
		// other branch returns early.
		Long oidLongValue = null;

		if (roleInfo.isTable()) {
			if (optionalInfo instanceof OperationTableOption) {
			OperationTableOption tableOption = (OperationTableOption) optionalInfo;
			Object oidValue = tableOption.getOidValue();

			if (oidValue instanceof Long) {
				oidLongValue = (Long) tableOption.getOidValue();
				// No trailing component follows the index here, unlike the byte[] controller: base
				// 1.3.6.1.4.1.9 with index 4 becomes 1.3.6.1.4.1.9.4.
				oid = oid + '.' + tableOption.getOidIndex();
			} else {
				// Input errors are reported inside the result rather than thrown: the WRONG_TYPE
				// exception is set on the result and on one property entry named after the
				// parameter.
				String message = "Parameter on OperationUnsigned32ParamController is invalid.";
				SNMPServiceException se = new SNMPServiceException(
						SnmpProtocolErrorCode.WRONG_TYPE, message);
				String paramName = paramInfo.getName();
				ParamControllerResult ret = new ParamControllerResult(paramName);
				ret.setError(se);
				ManagedProperty managedProperty = new ManagedProperty(
						paramName, "", null, se);
				ret.add(managedProperty);
				return ret;
			}


			} else {

			if (optionalInfo instanceof Long) {
				oidLongValue = (Long) optionalInfo;
				// With no table option there is no index, so a bare Long on a table role always
				// addresses row 1, e.g. base.1.
				oid = oid + ".1";
			} else {
				String message = "Parameter on OperationUnsigned32ParamController is invalid.";
				SNMPServiceException se = new SNMPServiceException(
						SnmpProtocolErrorCode.WRONG_TYPE, message);
				String paramName = paramInfo.getName();
				ParamControllerResult ret = new ParamControllerResult(paramName);
				ret.setError(se);
				ManagedProperty managedProperty = new ManagedProperty(
						paramName, "", null, se);
				ret.add(managedProperty);
				return ret;
			}
			}
		} else
		{
			if (optionalInfo instanceof Long) {
			// .0
				oidLongValue = (Long) optionalInfo;
				// A bare Long on a scalar role targets the .0 instance, e.g. base 1.3.6.1.4.1.9
				// becomes 1.3.6.1.4.1.9.0.
				oid = oid + ".0";
			}else
			{

                  // .0  only Index in [0, 1]
                  if (optionalInfo instanceof OperationTableOption && (((OperationTableOption) optionalInfo).getOidIndex() == 0 ||

                		  ((OperationTableOption) optionalInfo).getOidIndex() == 1)) {
                  // Only indexes 0 and 1 pass the guard above, and the index is not used in the
                  // OID, so both map to the same .0 instance; index 2, for example, falls to the
                  // error branch below.
                  OperationTableOption tableOption = (OperationTableOption) optionalInfo;
				  Object oidValue = tableOption.getOidValue();

				  if (oidValue instanceof Long) {
				  	  oidLongValue = (Long) tableOption.getOidValue();
				  	 oid = oid + ".0";
				  	 }else
				  	 {
				  		String message = "Parameter on OperationUnsigned32ParamController is invalid.";
						SNMPServiceException se = new SNMPServiceException(
								SnmpProtocolErrorCode.WRONG_TYPE, message);
						String paramName = paramInfo.getName();
						ParamControllerResult ret = new ParamControllerResult(paramName);
						ret.setError(se);
						ManagedProperty managedProperty = new ManagedProperty(
								paramName, "", null, se);
						ret.add(managedProperty);
						return ret;
				  	 }
                  }
                  else
                  {
                	  // Reached for null, any other type, or an OperationTableOption whose index
                	  // is neither 0 nor 1.
                	  String message = "Parameter on OperationUnsigned32ParamController is invalid.";
						SNMPServiceException se = new SNMPServiceException(
								SnmpProtocolErrorCode.WRONG_TYPE, message);
						String paramName = paramInfo.getName();
						ParamControllerResult ret = new ParamControllerResult(paramName);
						ret.setError(se);
						ManagedProperty managedProperty = new ManagedProperty(
								paramName, "", null, se);
						ret.add(managedProperty);
						return ret;
                  }
			}
		}

		// The value type is UNSIGNED32 for every accepted branch, and the Long is handed to the
		// SET parameter as it is.
		SnmpType oidValueType = SnmpType.UNSIGNED32;
		SnmpSetParameter setParameter = new SnmpSetParameter(oid, oidLongValue,
				oidValueType);
		//SNMP通信を行う
		mibResponse = this.utilizedSnmp.setClassically(option,
				setParameter);
		// An SnmpNetworkException from the SET is not caught and reaches the caller; otherwise the
		// response's single MIB object becomes the result under the parameter name.
		ParamControllerResult ret = ParamController.createResultFromSingleMIBObject(
				mibResponse, paramInfo.getName());
		return ret;
	}

}
