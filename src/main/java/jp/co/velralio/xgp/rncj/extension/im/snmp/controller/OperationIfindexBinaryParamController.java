/*
 * Sends one SNMP SET of an OCTETSTRING value. The target OID is built at runtime from the first
 * role's base OID, plus a suffix picked by whether that role is a table and by the runtime type of
 * optionalInfo. Only processSet does work; processDefault always throws. A table role takes an
 * OperationTableOption holding a byte[] (suffix .Index.1) or a bare byte[] (.1.1); a non-table
 * role takes a bare byte[] (.1.0) or an OperationTableOption holding a byte[] (.Index.0). Any
 * other input, null included, returns a WRONG_TYPE error result without touching the network.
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
 * そのoption が byte[] or OperationTableOption を判定する必要
 * があるAdapter
 * 固定情報のOID suffix 規定は、byte[] : .1.0 <br>
 * ，OperationTableOpiton: .Index.0
 */
public class OperationIfindexBinaryParamController extends ParamController{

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
	public OperationIfindexBinaryParamController() throws SnmpNetworkException{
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
		// Every call fails here, so this controller can only be driven through processSet.
		String message = "This operation is not supported in OperationBinaryParamController.";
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
	public ParamControllerResult processSet(SnmpProtocolOption option,
			TargetDeviceInfo targetDeviceInfo, ParamInfo paramInfo,
			Object optionalInfo) throws SnmpNetworkException,
			NotEncryptedException {
		MIBResponse mibResponse = null;



	
		// Only the first role is read; its value is the base OID that each accepted branch extends
		// with a suffix.
		RoleInfo roleInfo = paramInfo.getRole(0);
		String oid = roleInfo.getValue();
		// Each branch below either fills this with a non-null array (instanceof rejects null) or
		// returns early, so the SET never sends a null value.
		byte[] oidBytesValue = null;

		// The role's table flag is checked first, then the runtime type of optionalInfo; each of
		// the four accepted combinations appends a different suffix.
		if (roleInfo.isTable()) {
			if (optionalInfo instanceof OperationTableOption) {
			OperationTableOption tableOption = (OperationTableOption) optionalInfo;
			Object oidValue = tableOption.getOidValue();

			if (oidValue instanceof byte[]) {
				// .Index.1
				oidBytesValue = (byte[]) tableOption.getOidValue();
				// For a base OID of 1.3.6.1.4.1.9 and index 3 this yields 1.3.6.1.4.1.9.3.1; the
				// char '.' is appended as a character, not as its numeric code.
				oid = oid + '.' + tableOption.getOidIndex() + ".1";
			} else {
				// Input errors are reported inside the result rather than thrown: the WRONG_TYPE
				// exception is set on the result and also carried by one property entry named
				// after the parameter.
				String message = "Parameter on OperationBinaryParamController is invalid.";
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
			// .1.1
			if (optionalInfo instanceof byte[]) {
				// With no table option there is no index to use, so a bare byte[] on a table role
				// always addresses row 1.
				oidBytesValue = (byte[]) optionalInfo;
				oid = oid + ".1.1";
			} else {
				String message = "Parameter on OperationBinaryParamController is invalid.";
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
			if (optionalInfo instanceof byte[]) {
			// .1.0
			oidBytesValue = (byte[]) optionalInfo;
			// A bare byte[] on a scalar role goes to instance .1.0, e.g. base 1.3.6.1.4.1.9
			// becomes 1.3.6.1.4.1.9.1.0.
			oid = oid + ".1.0";
			}else
			{
                  // .Index.0
                  if (optionalInfo instanceof OperationTableOption) {
                  OperationTableOption tableOption = (OperationTableOption) optionalInfo;
				  Object oidValue = tableOption.getOidValue();

				  if (oidValue instanceof byte[]) {
				  	 oidBytesValue = (byte[]) tableOption.getOidValue();
				  	 // Here the caller's index replaces the fixed 1 of the bare byte[] case: index
				  	 // 3 gives base.3.0.
				  	 oid = oid + '.' + tableOption.getOidIndex() + ".0";
				  	 }else
				  	 {
				  		String message = "Parameter on OperationBinaryParamController is invalid.";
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
                  	// Reached for any other type, including null, since instanceof is false for
                  	// null.
                  	String message = "Parameter on OperationBinaryParamController is invalid.";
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

		// The value type is OCTETSTRING whichever branch built the OID.
		SnmpType oidValueType = SnmpType.OCTETSTRING;
		SnmpSetParameter setParameter = new SnmpSetParameter(oid, oidBytesValue,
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
