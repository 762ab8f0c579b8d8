/*
 * Loads an icon from an ApkIconReader off the UI thread and shows it in a zoomable preview dialog,
 * where the user can change the background, export a PNG at a chosen size, or save the vector
 * source as SVG or XML. An optional setSource call must come before execute. onPreExecute then
 * shows a progress dialog, doInBackground renders a bitmap through loadImage, and onPostExecute
 * hands the result to showResult. The fields filled in by loadImage (file, width, height,
 * imagePath, xmlContent, bitmap) are read later by the dialogs and the save methods. The chosen
 * background index is held in a one-element array that all the background listeners share.
 */
package ru.solranor.apktoom.task;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import ru.solranor.apktoom.MainActivity;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.ApkIconReader;
import ru.solranor.apktoom.util.BitmapUtils;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.util.files.ResourceUtils;
import ru.solranor.apktoom.view.AnimatedGifView;

public class PreviewTask extends AsyncTask<ApkIconReader, Void, Boolean>  {

	private Context context;

	private AlertDialog progressDialog;

	private File file;

	private String errorMessage;

	private Drawable drawable;

	private ApkIconReader source;

	private int width;

	private String xmlContent;

	private int height;

	/**
	 * Length in pixels of the longer side of the preview bitmap; the shorter side is scaled in
	 * proportion.
	 */
	private final int maxSize = 2000;

	private Bitmap bitmap;

	private String imagePath;

	public PreviewTask(Context context) {
		this.context = context;
		this.errorMessage = "unknown";
	}

	/**
	 * Prefills the field with the source's longer side, so accepting it unchanged exports at the
	 * original scale. Confirming starts a ThumbnailTask through SaveClickListener.
	 */
	private void showCustomSizeDialog() {
		View v = LayoutInflater.from(context).inflate(R.layout.mdialog, null);

		TextView textInfo = (TextView)v.findViewById(R.id.mdialogTextView1);
		textInfo.setText(context.getString(R.string.custom_size_info, width + "×" + height));

		final EditText editText = (EditText)v.findViewById(R.id.mdialogEditText1);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		editText.setText(String.valueOf(Math.max(width, height)));
		editText.setHint(R.string.custom_size);
		editText.addTextChangedListener(new SizeTextWatcher(textInfo));

		final AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle("PNG - " + context.getString(R.string.custom_size))
			.setView(v)
			.setPositiveButton(R.string.ok, new SaveClickListener(editText))
			.setNegativeButton(R.string.cancel, null)
			.create();

		Window window = dialog.getWindow();
		// Opens the keyboard together with the dialog; FocusShowListener then focuses the field
		// and selects its text.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		dialog.setOnShowListener(new FocusShowListener(editText));
		dialog.show();
	}

	/**
	 * Runs on the worker thread. Vector sources, and any call made without a drawable from
	 * setSource, are rendered from the reader's data; otherwise the supplied drawable is drawn.
	 * Any exception or OutOfMemoryError is caught, and its message is kept for showResult.
	 */
	protected Boolean loadImage(ApkIconReader... file) {
		try {
			source = file[0];

			if ((source != null && source.isVector()) || drawable == null) {
				// Overwrites the file passed to setSource, so the dialog title and save names come
				// from the reader on this path.
				this.file = source.getFile();
				imagePath = source.getImagePath();
				xmlContent = source.getXmlContent();
				width = source.getWidth();
				height = source.getHeight();

				// Calculate the output size while preserving aspect ratio
				int targetWidth = maxSize;
				int targetHeight = maxSize;

				// For example, 512×256 gives 2000×1000, 48×48 takes the else branch and gives
				// 2000×2000, and 100×300 gives 666×2000 because integer division truncates. If
				// both sides are 0, the else branch divides by zero and the ArithmeticException
				// ends up as the error message.
				if (width > height) {
					// Landscape: scale to maxSize width
					targetWidth = maxSize;
					targetHeight = (height * maxSize) / width;
				} else {
					// Portrait: scale to maxSize height
					targetHeight = maxSize;
					targetWidth = (width * maxSize) / height;
				}

				bitmap = BitmapUtils.renderSvgBitmap(imagePath, targetWidth, targetHeight);
			} else {
				// Render the supplied drawable for non-vector sources
				width = drawable.getIntrinsicWidth();
				height = drawable.getIntrinsicHeight();

				int targetWidth = maxSize;
				int targetHeight = maxSize;

				if (width > height) {
					targetWidth = maxSize;
					targetHeight = (height * maxSize) / width;
				} else {
					targetHeight = maxSize;
					targetWidth = (width * maxSize) / height;
				}

				bitmap = BitmapUtils.drawableToBitmap(drawable, targetWidth, targetHeight);
			}
			return true;
		} catch (OutOfMemoryError|Exception e) {
			this.errorMessage = e.getMessage();
			return false;
		}
	}

	/**
	 * Must be called before execute so that loadImage can see the drawable.
	 */
	public void setSource(Drawable drawable, File file) {
		this.drawable = drawable;
		this.file = file;
	}

	/**
	 * Runs on the UI thread once loading has finished.
	 */
	protected void showResult(Boolean success) {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		} catch (Exception e) {}
		
		if (!success) {
			Toaster.showMessage(context, context.getString(R.string.errorf, errorMessage));
		} else {
			try {
				// The stored index is capped at 7; negative values fall through to the transparent
				// default in applyBackground. The one-element array lets the listeners change the
				// value they share.
				final int[] background = {Math.min(7, AppSettings.getPrefInt(context, "vector_preview_background", 0))};

				ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				final AnimatedGifView preview = new AnimatedGifView(context);
				preview.setZoomable(true);
				preview.setMaximumScale(10);
				preview.setBackgroundColor(0);
				preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
				preview.setImageBitmap(bitmap);
				preview.setLayoutParams(layout);

				// The Save and Background buttons get their real click handlers in
				// PreviewShowListener.onShow, once the dialog's buttons exist.
				final AlertDialog dialog = new AlertDialog.Builder(context)
					.setTitle(context.getString(R.string.previewf, file.getName() + " (" + width + "×" + height + ")"))
					.setView(preview)
					.setPositiveButton(R.string.close_cur, null)
					.setNegativeButton(R.string.save, null)
					.setNeutralButton(R.string.background, null)
					.create();
				dialog.setOnShowListener(new PreviewShowListener(dialog, background, preview));
				// The Handler is created on the UI thread, so the dialog appears there about 100
				// ms later.
				new Handler().postDelayed(new ShowDialogRunnable(dialog), 100);
			} catch (Exception e) {
				Toaster.showMessage(context, context.getString(R.string.errorf, e.getMessage()));
			}
		}
	}

	/**
	 * Maps an index from 0 to 7 to a background, redraws the preview, and saves the index so the
	 * next preview starts with the same background.
	 */
	private void applyBackground(AnimatedGifView preview, int id) {
		switch (id) {
			case 1:
				preview.setBackgroundResource(R.drawable.solranor_picker_alpha_repeat);
				break;
			case 2:
				preview.setBackgroundColor(Color.WHITE);
				break;
			case 3:
				preview.setBackgroundColor(Color.GRAY);
				break;
			case 4:
				preview.setBackgroundColor(Color.BLACK);
				break;
			case 5:
				preview.setBackgroundColor(Color.RED);
				break;
			case 6:
				preview.setBackgroundColor(Color.GREEN);
				break;
			case 7:
				preview.setBackgroundColor(Color.BLUE);
				break;
			default :
				preview.setBackgroundColor(Color.TRANSPARENT);
				break;
		}
		preview.invalidate();
		AppSettings.setPrefInt(context, "vector_preview_background", id);
	}

	/**
	 * Returns false, after showing a message, when no usable output directory exists. The return
	 * value is also the menu item's result.
	 */
	private boolean saveSvg() {
		String name;

		// A dot at index 0 is not treated as an extension, so ".icon" keeps its whole name, while
		// "icon.svg" becomes "icon".
		int lastDot = file.getName().lastIndexOf('.');

		if (lastDot > 0) {
			name = file.getName().substring(0, lastDot);
		} else {
			name = file.getName();
		}

		String dst;

		// Writes next to the source when its folder can be changed and "all_to_out_dir" is off;
		// otherwise it writes to the configured output directory, creating it if needed.
		if (FileUtils.canModifyFile(context, file.getParentFile()) && !AppSettings.getPrefBoolean(context, "all_to_out_dir", false)) {
			dst = file.getParent();
		} else {
			dst = AppSettings.outputDirectory;
			if (dst == null) {
				Toaster.showMessage(context, context.getString(R.string.output_directory_not_set));
				return false;
			}
			File out = new File(dst);
			if (!out.exists() && !out.mkdirs()) {
				Toaster.showMessage(context, context.getString(R.string.output_directory_not_extsts, dst));
				return false;
			}

			if (!out.isDirectory()) {
				Toaster.showMessage(context, context.getString(R.string.not_directory, dst));
				return false;
			}
		}

		// The last argument of getUniqueName is passed as 0.
		File to = new File(dst, FileUtils.getUniqueName(context, dst, name, ".svg", 0));

		// The file is the SVG text in imagePath with a header comment at its start, or just after
		// its XML declaration, which must stay first.
		String content = "<!-- " + new StringBuffer().append("Created by Apktool M – ").append("https://tools.example/apktool").toString() + " -->\n";
		// For text starting "<?xml version="1.0"?><svg", declarationEnd points just past "?>", so
		// the header comment is inserted between the declaration and the svg element.
		int declarationEnd = imagePath.startsWith("<?xml") ? imagePath.indexOf("?>") + 2 : 0;
		content = imagePath.substring(0, declarationEnd) + content + imagePath.substring(declarationEnd);
		ResourceUtils.writeFileUtf8(to, content);

		MainActivity.getInstance().restoreTabs();

		Toaster.showMessage(context, context.getString(R.string.extraction, to.getAbsolutePath()));

		return true;
	}

	/**
	 * Uses the same naming and destination rules as saveSvg, but writes the reader's XML text with
	 * an .xml extension.
	 */
	private boolean saveXml() {
		String name;

		int lastDot = file.getName().lastIndexOf('.');

		if (lastDot > 0) {
			name = file.getName().substring(0, lastDot);
		} else {
			name = file.getName();
		}

		String dst;

		if (FileUtils.canModifyFile(context, file.getParentFile()) && !AppSettings.getPrefBoolean(context, "all_to_out_dir", false)) {
			dst = file.getParent();
		} else {
			dst = AppSettings.outputDirectory;
			if (dst == null) {
				Toaster.showMessage(context, context.getString(R.string.output_directory_not_set));
				return false;
			}
			File out = new File(dst);
			if (!out.exists() && !out.mkdirs()) {
				Toaster.showMessage(context, context.getString(R.string.output_directory_not_extsts, dst));
				return false;
			}

			if (!out.isDirectory()) {
				Toaster.showMessage(context, context.getString(R.string.not_directory, dst));
				return false;
			}
		}

		File to = new File(dst, FileUtils.getUniqueName(context, dst, name, ".xml", 0));

		String content = xmlContent;
		// Concatenating with "" writes the text "null" instead of failing when xmlContent is null.
		ResourceUtils.writeFileUtf8(to, "" + content);

		MainActivity.getInstance().restoreTabs();

		Toaster.showMessage(context, context.getString(R.string.extraction, to.getAbsolutePath()));

		return true;
	}

	/**
	 * Updates the info line with the size the export will have while the user types.
	 */
	class SizeTextWatcher implements TextWatcher {

		private final TextView textView;

		SizeTextWatcher(TextView textView) {
			this.textView = textView;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() == 0) {
				textView.setText(context.getString(R.string.custom_size_info, "..."));
			} else {
				try {
					// Negative input is made positive. Text that does not parse, such as a decimal
					// like "1.5", lands in the catch block and shows "...".
					int size = Math.abs(Integer.parseInt(s.toString()));
					int outWidth, outHeight;
					// With a 512×256 source and input 1000, the export size shown is 1000×500.
					if (width > height) {
						// Landscape: scale to size width
						outWidth = size;
						outHeight = (height * size) / width;
					} else {
						// Portrait: scale to size height
						outHeight = size;
						outWidth = (width * size) / height;
					}
					textView.setText(context.getString(R.string.custom_size_info, outWidth + "×" + outHeight));
				} catch (Exception e) {
					textView.setText(context.getString(R.string.custom_size_info, "..."));
				}
			}
		}
	}

	/**
	 * Connects the preview dialog's buttons. Replacing the buttons' View click listeners stops
	 * those buttons from closing the dialog.
	 */
	class PreviewShowListener implements DialogInterface.OnShowListener {

		private final AlertDialog dialog;

		private final AnimatedGifView preview;

		private final int[] background;

		PreviewShowListener(AlertDialog dialog, int[] background, AnimatedGifView preview) {
			this.dialog = dialog;

			this.background = background;

			this.preview = preview;
		}

		class PreviewButtonListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				PopupMenu menu = new PopupMenu(
					context,
					v
				);
				// The menu opens on the left only when the "menu_position" setting is "0"; any
				// other value puts it on the right.
				menu.setGravity(AppSettings.getPrefString(context, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);
				menu.getMenu()
					.add(0, 1010, 0, "PNG")
					.setOnMenuItemClickListener(new PngMenuItemListener());
				// Only vector sources offer a source export, and only one of SVG or XML, both
				// using item id 1011.
				if (source != null && source.isVector()) {
					if (source.isSvg()) {
						menu.getMenu().add(0, 1011, 0, "SVG").setOnMenuItemClickListener(new SvgMenuItemListener());
					} else if (source.isXml()) {
						menu.getMenu().add(0, 1011, 0, "XML").setOnMenuItemClickListener(new XmlMenuItemListener());
					}
				}
				menu.show();
			}

			class SvgMenuItemListener implements MenuItem.OnMenuItemClickListener {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return saveSvg();
				}

			}

			class XmlMenuItemListener implements MenuItem.OnMenuItemClickListener {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return saveXml();
				}

			}

			class PngMenuItemListener implements MenuItem.OnMenuItemClickListener {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					showCustomSizeDialog();
					return true;
				}

			}
		}

		class BackgroundCycleListener implements View.OnClickListener {
			private final int[] background;

			private final AnimatedGifView preview;

			BackgroundCycleListener(int[] background, AnimatedGifView preview) {
				this.background = background;

				this.preview = preview;
			}

			@Override
			public void onClick(View v) {
				// Cycles through the eight backgrounds: 0, 1, …, 7, then back to 0.
				if (background[0] >= 7) {
					background[0] = 0;
				} else {
					background[0]++;
				}

				// Apply the new background through the handler
				new Handler().post(new BackgroundApplyRunnable(preview, background));
			}

			class BackgroundApplyRunnable implements Runnable {

				private final AnimatedGifView preview;

				private final int[] background;

				BackgroundApplyRunnable(AnimatedGifView preview, int[] background) {
					this.preview = preview;
					this.background = background;
				}

				public void run() {

					applyBackground(preview, background[0]);
				}
			}
		}

		/**
		 * Applies the stored background once when the dialog first appears.
		 */
		class BackgroundInitRunnable implements Runnable {

			private final AnimatedGifView preview;

			private final int[] background;

			BackgroundInitRunnable(AnimatedGifView preview, int[] background) {
				this.preview = preview;
				this.background = background;
			}

			public void run() {

				applyBackground(preview, background[0]);
			}
		}

		@Override
		public void onShow(DialogInterface p1) {
			Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new PreviewButtonListener());

			neutralButton.setOnClickListener(new BackgroundCycleListener(background, preview));

			// Posting the call runs it after onShow has returned.
			new Handler().post(new BackgroundInitRunnable(preview, background));
		}
	}

	class SaveClickListener implements DialogInterface.OnClickListener {

		private final EditText input;

		SaveClickListener(EditText input) {
			this.input = input;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// Same parse and scaling as SizeTextWatcher, so the export has the size last shown
				// in the info line. Bad input shows a generic error toast.
				int size = Math.abs(Integer.parseInt(input.getText().toString()));
				int outWidth, outHeight;
				if (width > height) {
					// Landscape: size is the width
					outWidth = size;
					outHeight = (height * size) / width;
				} else {
					// Portrait: size is the height
					outHeight = size;
					outWidth = (width * size) / height;
				}

					// The drawable from setSource and imagePath are passed on, so ThumbnailTask is
					// given the same data the preview used.
					ThumbnailTask worker = new ThumbnailTask(context, PreviewTask.this.file, outWidth, outHeight);
					worker.setDrawable(PreviewTask.this.drawable);
					worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imagePath);
			} catch (Exception e) {
				Toaster.showMessageRes(context, R.string.error);
			}
		}
	}

	class ShowDialogRunnable implements Runnable {

		private final AlertDialog dialog;

		ShowDialogRunnable(AlertDialog dialog) {
			this.dialog = dialog;
		}

		public void run() {
			dialog.show();
		}
	}

	class FocusShowListener implements DialogInterface.OnShowListener {

		private final EditText input;

		FocusShowListener(EditText input) {
			this.input = input;
		}

		@Override
		public void onShow(DialogInterface dialog) {
			input.requestFocus();
			// Selecting all the text lets typing replace the prefilled size.
			input.selectAll();
		}
	}

	@Override
	protected Boolean doInBackground(ApkIconReader... file) {
		return loadImage(file);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		showResult(result);
	}

	@Override
	protected void onPreExecute() {
		View v = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
		
		((TextView) v.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);

		progressDialog = new AlertDialog.Builder(context)
			.setView(v)
			.setCancelable(false)
			.create();
		progressDialog.show();
	}
}
