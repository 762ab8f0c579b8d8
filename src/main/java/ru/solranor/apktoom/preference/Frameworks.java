/*
 * Lists the files in the app's "framework" directory and lets the user delete some or all of them.
 * onClick builds a multi-choice dialog from the names. The show listener disables the delete
 * button until at least one row is checked. One listener deletes the checked entries, and another
 * deletes the whole directory and reloads assets.
 */
package ru.solranor.apktoom.preference;

import lib.io.DirectoryUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.Toaster;

public class Frameworks extends CustomPreference {

	/**
	 * Set on each click and read later by the listeners when they show toasts.
	 */
	private Context context;
	
	public Frameworks(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
	protected void onClick() {
		context = getContext();
		File dir = new File(context.getFilesDir(), "framework");
		// If the directory does not exist, only a toast is shown and no dialog opens.
		if (!dir.isDirectory()) {
			Toaster.showToast(context, R.string.not_found);
			return;
		}
		String[] frames = dir.list();
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				 .setTitle(R.string.man_frame)
				 .setPositiveButton(R.string.close_cur, (DialogInterface.OnClickListener) null)
				 .setNeutralButton(R.string.search_reset, new DeleteAllFrameworksListener(dir));
		// When there are no entries, the dialog shows only a message, with no list or delete
		// button.
		if (frames == null || frames.length == 0) {
			builder.setMessage(R.string.not_found);
		} else {
			builder.setMultiChoiceItems(frames, (boolean[]) null, (DialogInterface.OnMultiChoiceClickListener) null)
				   .setNegativeButton(R.string.delete, new DeleteSelectedFrameworksListener(frames, dir));
		}
		AlertDialog dia = builder.create();
		dia.setOnShowListener(new FrameworkListShowListener(frames, dia));
		dia.show();
	}
	
	class DeleteAllFrameworksListener implements DialogInterface.OnClickListener
	{
		private final Frameworks this$0 = Frameworks.this;
		private final File val$dir;

		DeleteAllFrameworksListener(File d) {
			val$dir = d;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The whole directory is removed, not just the listed entries. Assets are then
			// reloaded, which going by the name picks up the change.
			DirectoryUtils.deleteRecursively(val$dir);
			AppSettings.reloadAssets();
			Toaster.showToast(context, R.string.complete);
			dialog.dismiss();
		}
		
	}

	class DeleteSelectedFrameworksListener implements DialogInterface.OnClickListener
	{
		private final Frameworks this$0 = Frameworks.this;
		private final String[] val$frames;
		private final File val$dir;

		DeleteSelectedFrameworksListener(String[] f, File d) {
			val$frames = f;
			val$dir = d;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			List<File> history = new ArrayList<>();
			AlertDialog aDialog = (AlertDialog) dialog;
			ListView lv = aDialog.getListView();
			// Checked rows are matched to names by comparing their text, and each match becomes a
			// File in the framework directory.
			for (int i = 0; i < lv.getCount(); i++)
				if (lv.isItemChecked(i)) {
					for (int j = 0; j < val$frames.length; j++)
						if (val$frames[j].equals((String) lv.getItemAtPosition(i))) {
							File file = new File(val$dir, val$frames[j]);
							history.add(file);
						}
				}
			// The completion toast appears only if something was deleted, but the dialog is closed
			// either way.
			if (!history.isEmpty()) {
				for (File file: history) {
					file.delete();
				}
				Toaster.showToast(context, R.string.complete);
				dialog.dismiss();
			} else {
				dialog.dismiss();
			}
		}
		
	}
	
	class FrameworkListShowListener implements DialogInterface.OnShowListener
	{
		private final Frameworks this$0 = Frameworks.this;
		private final String[] val$frames;
		private final AlertDialog val$dia;

		FrameworkListShowListener(String[] f, AlertDialog d) {
			val$frames = f;
			val$dia = d;
		}

		@Override
		public void onShow(DialogInterface dialog) {
			// Returns early because the empty case set up no delete button and no list.
			if (val$frames == null || val$frames.length == 0) return;
			// The delete button stays disabled until an item is checked
			Button deleteButton = val$dia.getButton(AlertDialog.BUTTON_NEGATIVE);
			deleteButton.setEnabled(false);
			ListView lv = val$dia.getListView();
			lv.setOnItemClickListener(new FrameworkItemClickListener(lv, deleteButton));
		}

		class FrameworkItemClickListener implements AdapterView.OnItemClickListener
		{
			private final Frameworks.FrameworkListShowListener this$1 = FrameworkListShowListener.this;
			private final ListView val$lv;
			private final Button val$nbutton;

			FrameworkItemClickListener(ListView l, Button b) {
				val$lv = l;
				val$nbutton = b;
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// After every tap all rows are scanned, so unchecking the last checked row turns
				// the delete button off again.
				for (int i = 0; i < val$lv.getCount(); i++) {
					if (val$lv.isItemChecked(i)) {
						val$nbutton.setEnabled(true);
						return;
					}
				}
				val$nbutton.setEnabled(false);
			}
				
		}
		
	}
	
}
