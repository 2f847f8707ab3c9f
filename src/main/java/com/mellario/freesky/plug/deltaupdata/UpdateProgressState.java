/*
 * Steps doUpdate reports in order; doUpdate itself sends neither Prog_Idle nor Prog_Error.
 */
package com.mellario.freesky.plug.deltaupdata;

public enum UpdateProgressState {
	Prog_Idle, Prog_Start, Prog_Running, Prog_Finish, Prog_Install, Prog_Error
}
