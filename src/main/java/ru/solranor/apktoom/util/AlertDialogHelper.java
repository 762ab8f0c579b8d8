/*
 * Wraps an AppCompat AlertDialog.Builder in a fluent helper whose setters return the helper so
 * calls can be chained, and turns Runnable callbacks into button listeners that also close the
 * dialog. The dialog is built lazily and only once, by create, show or a button getter, and then
 * cached, so builder settings made after that point no longer reach the dialog. Two flags set
 * before showing make show adjust the message view, enabling tappable links or text selection.
 */
package ru.solranor.apktoom.util;

import android.content.Context;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class AlertDialogHelper {
	
	private Context context;
	private AlertDialog dialog;
	private AlertDialog.Builder builder;
	private boolean linkMessage, selectableMessage;
	
	/**
	 * Adapts a Runnable to a dialog button listener: it runs the task when one is present, then
	 * dismisses the dialog whichever button was pressed.
	 */
	class RunnableClickListener implements DialogInterface.OnClickListener {
		private final Runnable task;
		
		RunnableClickListener(Runnable task) {
			this.task = task;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int button) {
			if (task instanceof Runnable)
				task.run();
			dialog.dismiss();
		}
	}
	
	public AlertDialogHelper(Context ctx) {
		context = ctx;
		dialog = null;
		linkMessage = false;
		selectableMessage = false;
		builder = new AlertDialog.Builder(ctx);
	}
	
	private DialogInterface.OnClickListener toClickListener(Runnable runnable) {
		// A null runnable gives a null listener, so the button still appears and closes the dialog
		// by the default AlertDialog behaviour.
		return runnable == null ? null : new RunnableClickListener(runnable);
	}
	
	public AlertDialogHelper setTitle(int titleId) {
		builder.setTitle(titleId);
		return this;
	}
	
	public AlertDialogHelper setPositiveButton(int textId, Runnable runnable) {
		builder.setPositiveButton(textId, toClickListener(runnable));
		return this;
	}
	
	public AlertDialogHelper setMessage(String message) {
		builder.setMessage(message);
		return this;
	}
	
	public AlertDialogHelper setTextSelectable(boolean selectable) {
		selectableMessage = selectable;
		return this;
	}
	
	public void dismiss() {
		if (dialog != null)
			dialog.cancel();
	}
	
	public AlertDialog create() {
		if (dialog == null)
			dialog = builder.create();
		return dialog;
	}
	
	public AlertDialogHelper setMessageResource(int textId) {
		builder.setMessage(textId);
		return this;
	}
	
	public AlertDialogHelper setNegativeButton(int textId, Runnable runnable) {
		builder.setNegativeButton(textId, toClickListener(runnable));
		return this;
	}
	
	/**
	 * Marks the message as holding links so show can make them clickable; the text is converted
	 * through Toaster.fromHtml first.
	 */
	public AlertDialogHelper setLinkifiedMessage(String text) {
		linkMessage = true;
		builder.setMessage(Toaster.fromHtml(text));
		return this;
	}
	
	public AlertDialogHelper setCancelable(boolean state) {
		builder.setCancelable(state);
		return this;
	}
	
	public Button getPositiveButton() {
		if (dialog == null)
			dialog = create();
		return dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	}
	
	public AlertDialogHelper setMessageFromResource(int textId) {
		// Reads the resource text as a plain string, dropping any styling, then sends it down the
		// linkified path.
		return setLinkifiedMessage(context.getText(textId).toString());
	}
	
	public AlertDialogHelper setNeutralButton(int textId, Runnable runnable) {
		builder.setNeutralButton(textId, toClickListener(runnable));
		return this;
	}
	
	public Button getNeutralButton() {
		if (dialog == null)
			dialog = create();
		return dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
	}
	
	public AlertDialogHelper setPositiveButtonText(int textId) {	
		return setPositiveButton(textId, null);
	}
	
	public AlertDialogHelper setNegativeButtonText(int textId) {
		return setNegativeButton(textId, null);
	}
	
	public void show() {
		if (dialog == null)
			dialog = create();
		dialog.show();
		// These lookups run after show because the message TextView is taken from the displayed
		// dialog's views.
		if (linkMessage) {
			((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		}
		if (selectableMessage) {
			((TextView) dialog.findViewById(android.R.id.message)).setTextIsSelectable(true);
		}
	}
	
}
