package jp.co.velralio.xgp.rncj.protocol.snmp.response;

import java.util.List;

import jp.co.velralio.xgp.rncj.common.RNCCommonErrorCode;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpWrapperException;

/**
 * The instances found for one requested OID, and the error of that OID.
 */
public class MIBObject {

    private final SnmpWrapperException error;

    private final List<MIBInstance> instances;

    /**
     * The error is set even on success. The list is kept by reference and must not be null, since
     * size and get use it directly.
     */
    public MIBObject(SnmpWrapperException error, List<MIBInstance> instances) {
        this.error = error;
        this.instances = instances;
    }

    public SnmpWrapperException getError() {
        return error;
    }

    public int getMIBInstanceSize() {
        return instances.size();
    }

    /**
     * Return one instance.
     *
     * @param index position of the instance
     * @return the instance
     * @throws SnmpWrapperException if the index is out of range
     */
    public MIBInstance getMIBInstance(int index) throws SnmpWrapperException {
        // An out-of-range index gives a checked SnmpWrapperException with UNEXPECTED, not
        // IndexOutOfBoundsException. Callers therefore catch the same type as for device errors.
        // Any index on an empty list throws.
        if (index < 0 || index >= instances.size()) {
            throw new SnmpWrapperException(RNCCommonErrorCode.UNEXPECTED, "No MIBInstance at index " + index + ".");
        }
        return instances.get(index);
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return "[MIBObject] error: " + error + ", instances: " + instances;
    }
}
