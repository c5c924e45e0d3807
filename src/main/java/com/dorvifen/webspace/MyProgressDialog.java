/*
 * Builds dialogs in the NewDialog style whose only content is a wrap-content ProgressBar. The
 * shorter build overloads default to not cancelable and no cancel listener, and each one funnels
 * into the six-argument version.
 */
package com.dorvifen.webspace;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class MyProgressDialog extends Dialog
{
	public static MyProgressDialog build(Context context, CharSequence title, CharSequence message)
	{
		return build(context, title, message, false);
	}

	public static MyProgressDialog build(Context context, CharSequence title, CharSequence message, boolean indeterminate)
	{
		return build(context, title, message, indeterminate, false, null);
	}

	public static MyProgressDialog build(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable)
	{
		return build(context, title, message, indeterminate, cancelable, null);
	}

	/**
	 * Applies the title, cancelability and cancel listener, then adds the spinner. The dialog is
	 * returned unshown, so the caller must call show().
	 */
	public static MyProgressDialog build(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		MyProgressDialog dialog = new MyProgressDialog(context);

		dialog.setTitle(title);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);

	    final ProgressBar pBar = new ProgressBar(context);

		dialog.addContentView(pBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		return dialog;
	}

	public MyProgressDialog(Context context)
    {
        // The NewDialog theme supplies the dialog's look in place of the default dialog style.
        super(context, R.style.NewDialog);
    }
}
