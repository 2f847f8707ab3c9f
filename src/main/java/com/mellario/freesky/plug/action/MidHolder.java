package com.mellario.freesky.plug.action;

/** 
 * Holder for the lazily initialized BasicMid instance.
 */
final class MidHolder {
    /**
     * Never instantiated; it only holds the instance.
     */
    private MidHolder() { }
    /**
     * Created on first access to MidHolder. JVM class initialisation makes this happen once, even
     * across threads.
     */
    static final BasicMid instance = new BasicMid();
}
