/*
 * Creates the one ServerConfig when this class is first initialized, which
 * ServerConfig.getInstance triggers.
 */
package com.mellario.freesky.plug.action;

/**
 * 单例持有类
 */
final class ServerConfigHolder {
    static final ServerConfig instance = new ServerConfig();

    private ServerConfigHolder() {
    }
}
