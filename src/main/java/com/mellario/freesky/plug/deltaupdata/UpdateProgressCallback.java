/*
 * Gets doUpdate's steps; Prog_Running passes bytes done, then total; other steps pass zeros.
 */
package com.mellario.freesky.plug.deltaupdata;

public interface UpdateProgressCallback {
	void onProgress(UpdateProgressState state, int arg1, int arg2);
}
