package com.mellario.freesky.plug.action;

/**
 * Called once per getGsmLbs call that had a non-null context, whether or not the location was
 * found.
 */
public interface LbsListener {
    void onLbsResult(BasicLBS lbs);
}
