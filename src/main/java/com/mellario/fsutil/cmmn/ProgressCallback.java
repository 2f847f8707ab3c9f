/*
 * Progress sink with a state and two int arguments whose meaning depends on the state.
 */
package com.mellario.fsutil.cmmn;

public interface ProgressCallback {
	void onProgress(ProgressState state, int arg1, int arg2);
}
