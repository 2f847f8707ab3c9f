package com.mellario.freesky.plug.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.mellario.freesky.basic.FsSdkLog;

/**
 * Consumes back and search presses so neither can dismiss or interrupt the dialog.
 */
final class BackKeyListener implements DialogInterface.OnKeyListener {
	
	private BackKeyDialog dialog;
	BackKeyListener(BackKeyDialog dialog) {
		
	}
	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Only ACTION_DOWN is consumed; the matching ACTION_UP and all other keys return false and
		// reach the dialog's default handling.
		if( event.getAction()==KeyEvent.ACTION_DOWN){
			switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				//阻止返回键等操作
				FsSdkLog.e(BackKeyDialog.TAG, "----------KeyEvent.KEYCODE_BACK----------");
				return true;
			case KeyEvent.KEYCODE_SEARCH:
				//阻止搜索键等操作
				FsSdkLog.e(BackKeyDialog.TAG, "----------KeyEvent.KEYCODE_SEARCH----------");
				return true;
			}
		}
		return false;
	}

}
