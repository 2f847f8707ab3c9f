package com.mellario.freesky.plug.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class BackKeyDialog extends Dialog {

	static final String TAG = BackKeyDialog.class.getName();
	private android.content.DialogInterface.OnKeyListener keyListener;

	/**
	 * The listener is built once here, but it only takes effect after bindKeyListener runs; until
	 * then back and search keep their default dialog behaviour.
	 */
	private BackKeyDialog(Context context) {
		super(context);
		keyListener = new BackKeyListener(this);
	}

	private void bindKeyListener() {
		setOnKeyListener(keyListener);
	}
}
