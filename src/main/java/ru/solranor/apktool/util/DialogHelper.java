/*
 * Builds and shows an AlertDialog through chained setters that forward to one AlertDialog.Builder
 * and return this. The dialog is created lazily by the first call to getDialog, show or a button
 * getter, and is then reused. Setters called after that change only the builder and no longer
 * affect what is shown. Button callbacks are plain Runnables wrapped in RunnableClickListener. Two
 * flags hold message options that can only be applied to the message view once show has run.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class DialogHelper {
	private Context context;
	private AlertDialog dialog;
	private AlertDialog.Builder builder;
	private boolean linkifyMessage;
	private boolean textSelectable;
	
	public DialogHelper(Context context) {
		this.context = context;
		dialog = null;
		linkifyMessage = false;
		textSelectable = false;
		builder = new AlertDialog.Builder(context);
	}
	
	/**
	 * A null runnable gives a null listener, so that button just closes the dialog without a
	 * callback.
	 */
	private DialogInterface.OnClickListener wrapListener(Runnable runnable) {
		return runnable == null ? null : new RunnableClickListener(runnable);
	}
	
	public DialogHelper setTitle(int id) {
		builder.setTitle(id);
		return this;
	}
	
	public DialogHelper setPositiveButton(int id, Runnable runnable) {
		builder.setPositiveButton(id, wrapListener(runnable));
		return this;
	}
	
	public DialogHelper setMessage(String text) {
		builder.setMessage(text);
		return this;
	}
	
	public DialogHelper setTextSelectable(boolean selectable) {
		textSelectable = selectable;
		return this;
	}
	
	public void dismiss() {
		if(dialog != null) dialog.cancel();
	}
	
	public AlertDialog getDialog() {
		if(dialog == null) dialog = builder.create();
		return dialog;
	}
	
	public DialogHelper setMessageRes(int id) {
		builder.setMessage(id);
		return this;
	}
	
	public DialogHelper setNegativeButton(int id, Runnable runnable) {
		builder.setNegativeButton(id, wrapListener(runnable));
		return this;
	}
	
	public DialogHelper setCancelable(boolean flag) {
		builder.setCancelable(flag);
		return this;
	}
	
	/**
	 * getButton returns null until the dialog has been shown, so this is useful only after show.
	 */
	public Button getPositiveButton() {
		if(dialog == null) dialog = getDialog();
		return dialog.getButton(DialogInterface.BUTTON_POSITIVE);
	}
	
	public DialogHelper setLinkableMessageRes(int id) {
		String text = context.getText(id).toString();
		return setLinkableMessage(text);
	}
	
	public DialogHelper setNeutralButton(int id, Runnable runnable) {
		builder.setNeutralButton(id, wrapListener(runnable));
		return this;
	}
	
	public Button getNeutralButton() {
		if(dialog == null) dialog = getDialog();
		return dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
	}
	
	public DialogHelper setPositiveButtonOnly(int id) {
		return setPositiveButton(id, null);
	}
	
	/**
	 * Setting linkifyMessage makes show turn the link spans in the converted message into
	 * clickable links.
	 */
	public DialogHelper setLinkableMessage(String text){
		linkifyMessage = true;
		builder.setMessage(Toaster.fromHtml(text));
		return this;
	}
	
	public DialogHelper setNegativeButtonOnly(int id) {
		return setNegativeButton(id, null);
	}
	
	/**
	 * The movement method and selectability are set after dialog.show because the message TextView
	 * is found only once the dialog has built its content.
	 */
	public void show() {
		if(dialog == null) dialog = getDialog();
		dialog.show();
		if(linkifyMessage) ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		if(textSelectable) ((TextView) dialog.findViewById(android.R.id.message)).setTextIsSelectable(true);
	}
	
	/**
	 * Runs the callback when one was given, then dismisses the dialog, so every wrapped button
	 * closes it after acting.
	 */
	class RunnableClickListener implements DialogInterface.OnClickListener {
		private final Runnable runnable;
		
		RunnableClickListener(Runnable runnable) {
			this.runnable = runnable;
		}
		
		@Override
		public void onClick(DialogInterface di, int which) {
			if(runnable instanceof Runnable) runnable.run();
			di.dismiss();
		}
	}
}
