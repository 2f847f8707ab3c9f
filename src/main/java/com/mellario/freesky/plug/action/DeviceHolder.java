/*
 * Holds the single BasicDevice, created when this class is first initialized.
 */
package com.mellario.freesky.plug.action;

/**
 * BasicDevice 单例持有类
 */
final class DeviceHolder {
    static final BasicDevice instance = new BasicDevice();

    private DeviceHolder() {
    }
}
