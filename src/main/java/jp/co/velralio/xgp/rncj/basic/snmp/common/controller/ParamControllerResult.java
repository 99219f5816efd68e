/*
 * Holds the outcome of one controller operation: the parameter name, the properties in the order
 * they were added, and an overall error. A controller builds it by calling add and setError, and a
 * caller reads it through size and get(i) with 0 <= i < size().
 */
package jp.co.velralio.xgp.rncj.basic.snmp.common.controller;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.xgp.rncj.common.ManagedProperty;
import jp.co.velralio.xgp.rncj.common.snmp.SNMPServiceException;

/**
 * The result of a controller operation: the properties read or written, and the error of the whole
 * operation (null when it succeeded).
 */
public class ParamControllerResult {

    private final String propertyName;

    private final List<ManagedProperty> properties = new ArrayList<ManagedProperty>();

    /**
     * Stays null unless setError is called, and null means success.
     */
    private SNMPServiceException error = null;

    public ParamControllerResult(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public SNMPServiceException getError() {
        return error;
    }

    public void setError(SNMPServiceException error) {
        this.error = error;
    }

    public void add(ManagedProperty property) {
        properties.add(property);
    }

    public ManagedProperty get(int index) {
        return properties.get(index);
    }

    public int size() {
        return properties.size();
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return "[ParamControllerResult] propertyName: " + propertyName + ", error: " + error + ", properties: " + properties;
    }
}
