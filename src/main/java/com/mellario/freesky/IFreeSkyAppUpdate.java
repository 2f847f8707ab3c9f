/*
 * Callback that receives the result of an update check.
 */
package com.mellario.freesky;

public interface IFreeSkyAppUpdate {
	void onAppUpdate(BasicAppUpdateInfo info);
}
