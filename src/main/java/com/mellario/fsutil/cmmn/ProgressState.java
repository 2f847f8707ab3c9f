/*
 * States a ProgressCallback receives; unlike UpdateProgressState it has no Idle or Install step.
 */
package com.mellario.fsutil.cmmn;

public enum ProgressState {
	Prog_Start, Prog_Running, Prog_Finish, Prog_Error
}
