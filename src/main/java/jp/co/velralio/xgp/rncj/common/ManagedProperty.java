package jp.co.velralio.xgp.rncj.common;

import jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary.NotEncryptedException;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPServiceException;

/**
 * One value of a plug-in parameter: its name, the instance identifier, the value and the error of
 * that value (SUCCESS when it was read).
 */
public class ManagedProperty {

    private final String name;

    private final String identifier;

    private final Object value;

    private final SNMPServiceException error;

    /**
     * Constructor.
     *
     * @param name parameter name
     * @param identifier instance identifier, "" for an error
     * @param value the value
     * @param error error of the value
     * @throws NotEncryptedException if the value must be encrypted and is not; no value is here
     */
    public ManagedProperty(String name, String identifier, Object value, SNMPServiceException error)
        throws NotEncryptedException {
        // Nothing here throws, but callers must still catch or declare NotEncryptedException. The
        // value is kept by reference, so a byte array read through getValue is the same array.
        this.name = name;
        this.identifier = identifier;
        this.value = value;
        this.error = error;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Object getValue() {
        return value;
    }

    public SNMPServiceException getError() {
        return error;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return name + "[" + identifier + "] = " + value + " (" + error + ")";
    }
}
