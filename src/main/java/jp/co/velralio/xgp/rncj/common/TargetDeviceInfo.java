package jp.co.velralio.xgp.rncj.common;

import java.net.InetAddress;

/**
 * The device a plug-in works on, as the service knows it. The controllers hand it through and print
 * it in their traces.
 */
public class TargetDeviceInfo {

    /** address of the device */
    private final InetAddress address;

    public TargetDeviceInfo(InetAddress address) {
        // Only toString reads the address. With no getter, it serves traces only.
        this.address = address;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return "TargetDeviceInfo: " + address;
    }
}
