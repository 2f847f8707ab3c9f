/*
 * Callback that receives the integer result of a data submission.
 */
package com.mellario.freesky.basic;

public interface IDataSubmitCb {
	void submitResult(int result);
}
