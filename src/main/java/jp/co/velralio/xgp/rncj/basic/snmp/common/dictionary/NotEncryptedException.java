package jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary;

import jp.co.velralio.xgp.rncj.common.RNCCommonErrorCode;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPServiceException;

/**
 * Thrown when a parameter value that must be encrypted is not. It is an SNMPServiceException, so a
 * method that declares that covers it too. No value of the plug-ins is encrypted, so nothing throws
 * it here; ManagedProperty's constructor declares it.
 */
public class NotEncryptedException extends SNMPServiceException {

    /**
     * Uses the code UNEXPECTED, so a check on the code alone cannot tell this apart from other
     * unexpected errors.
     */
    public NotEncryptedException() {
        super(RNCCommonErrorCode.UNEXPECTED, "The value is not encrypted.");
    }
}
