package jp.co.velralio.xgp.rncj.protocol.snmp.response;

import java.util.List;

import jp.co.velralio.xgp.rncj.common.RNCCommonErrorCode;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpWrapperException;

/**
 * A device's answer to one operation: its error (SUCCESS when it answered without one), one
 * MIBObject per requested OID, and for SNMPv3 the security parameter of the answer.
 */
public class MIBResponse {

    private final SnmpWrapperException error;

    private final List<MIBObject> objects;

    /**
     * Null for SNMPv1 and v2c answers.
     */
    private final SnmpSecurityParameter securityParameter;

    /**
     * objects holds one MIBObject per requested OID, in request order, and is kept by reference. A
     * NO_RESPONSE answer may carry an empty list.
     */
    public MIBResponse(SnmpWrapperException error, List<MIBObject> objects, SnmpSecurityParameter securityParameter) {
        this.error = error;
        this.objects = objects;
        this.securityParameter = securityParameter;
    }

    public SnmpWrapperException getError() {
        return error;
    }

    public int getMIBObjectSize() {
        return objects.size();
    }

    /**
     * Return the instances of one requested OID.
     *
     * @param index position of the OID in the request
     * @return its MIBObject
     * @throws SnmpWrapperException if the index is out of range
     */
    public MIBObject getMIBObject(int index) throws SnmpWrapperException {
        // Same check as in MIBObject: a negative index, or one at or past the size, throws with
        // UNEXPECTED.
        if (index < 0 || index >= objects.size()) {
            throw new SnmpWrapperException(RNCCommonErrorCode.UNEXPECTED, "No MIBObject at index " + index + ".");
        }
        return objects.get(index);
    }

    /**
     * Return the security parameter of an SNMPv3 answer.
     *
     * @return the security parameter, or null for SNMPv1 and v2c
     */
    public SnmpSecurityParameter getSecurityParameter() {
        return securityParameter;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        // The security parameter is left out of the text.
        return "[MIBResponse] error: " + error + ", objects: " + objects;
    }
}
