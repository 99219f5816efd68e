package jp.co.velralio.xgp.rncj.basic.snmp.common.controller;

/**
 * An asynchronous operation that the service ends once its time is up.
 */
public interface Cancellable {

    /**
     * Ends the operation and tells its listener that it has finished.
     *
     * @return true if the listener was told, false if the operation had already ended
     */
    boolean cancel();
}
