package ru.solranor.apktoom.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.util.AlertDialogHelper;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.BitmapVectorConverter;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.ImageQuantizer;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.util.VectorPath;
import ru.solranor.apktoom.util.files.ResourceUtils;

/**
 * Writes a vector copy of each selected bitmap beside it: without tracing, one path of pixel runs
 * per colour (BitmapVectorConverter); with tracing, filled outlines of the quantized colours
 * (ImageQuantizer). The result is a vector drawable XML, or an SVG when setSvg is on.
 */
public class ImageVectorizeTask extends AsyncTask {

	private Context context;
	private FileBrowser callback;
	private AlertDialog dialog;

	private boolean trace, svg;
	private List<String> outputFiles, errors;
	private int successCount, totalCount;
	private boolean hasOutputElsewhere;

	public ImageVectorizeTask(Context context, FileBrowser callback) {
		this.context = context;
		this.callback = callback;
		outputFiles = new ArrayList<>();
		errors = new ArrayList<>();
	}

	public void setTrace(boolean trace) {
		this.trace = trace;
	}

	public void setSvg(boolean svg) {
		this.svg = svg;
	}

	// The same output rules as ImageConvertTask2
	private File resolveOutput(File inputFile, String name, String ext) {
		boolean needExt = !FileUtils.canModifyFile(context, inputFile) || AppSettings.getPrefBoolean(context,
			"all_to_out_dir", false);
		String outDir = inputFile.getParent();
		if (needExt) {
			outDir = AppSettings.outputDirectory;
			if (outDir == null) {
				errors.add(context.getString(R.string.output_directory_not_set));
				return null;
			}
			File dir = new File(outDir);
			if (!dir.exists() && !dir.mkdirs()) {
				errors.add(context.getString(R.string.output_directory_not_extsts, outDir));
				return null;
			}
			if (!dir.isDirectory()) {
				errors.add(context.getString(R.string.not_directory, outDir));
				return null;
			}
			hasOutputElsewhere = !outDir.equals(inputFile.getParent());
		}
		return new File(outDir, FileUtils.getUniqueName(context, outDir, name, ext, 0));
	}

	protected Boolean vectorizeFiles(File[] inputFiles) {
		totalCount = inputFiles.length;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		for (File inputFile : inputFiles) {
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(inputFile.getAbsolutePath(), options);
				if (bitmap == null) {
					errors.add(inputFile.getName() + ": " + context.getString(R.string.image_damage));
					continue;
				}
				String[] fileParts = FileUtils.splitNameAndExtension(inputFile.getName());
				File outputFile = resolveOutput(inputFile, fileParts[0], svg ? ".svg" : ".xml");
				if (outputFile == null) {
					continue;
				}
				String content;
				if (trace) {
					HashMap<String, Float> traceOptions = new HashMap<>();
					traceOptions.put("numberofcolors", new Float(256f));
					List<VectorPath> paths = ImageQuantizer.trace(bitmap, traceOptions, ImageQuantizer.createPalette(256));
					content = svg ? toSvg(paths, bitmap.getWidth(), bitmap.getHeight())
						: toVectorXml(paths, bitmap.getWidth(), bitmap.getHeight());
				} else {
					BitmapVectorConverter converter = new BitmapVectorConverter(bitmap);
					content = svg ? converter.toSvg() : converter.toString();
				}
				ResourceUtils.writeFileUtf8(outputFile, content);
				outputFiles.add(outputFile.getAbsolutePath());
				successCount++;
			} catch (OutOfMemoryError | Exception err) {
				errors.add(inputFile.getName() + ": " + err.toString());
			}
		}
		return errors.isEmpty();
	}

	private static String toVectorXml(List<VectorPath> paths, int width, int height) {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
			.append("\n<vector\n\txmlns:android=\"http://schemas.android.com/apk/res/android\"")
			.append("\n\tandroid:width=\"").append(width).append("dp\"")
			.append("\n\tandroid:height=\"").append(height).append("dp\"")
			.append("\n\tandroid:viewportWidth=\"").append(width).append(".0\"")
			.append("\n\tandroid:viewportHeight=\"").append(height).append(".0\">");
		for (VectorPath path : paths) {
			xml.append("\n\t<path")
				.append("\n\t\tandroid:pathData=\"").append(path.getPathData()).append("\"")
				.append("\n\t\tandroid:fillColor=\"#").append(path.getColor()).append("\" />");
		}
		return xml.append("\n</vector>").toString();
	}

	private static String toSvg(List<VectorPath> paths, int width, int height) {
		StringBuilder xml = new StringBuilder();
		xml.append("<svg")
			.append("\n\txmlns=\"http://www.w3.org/2000/svg\"")
			.append("\n\tversion=\"1.1\"")
			.append("\n\twidth=\"").append(width).append("\"")
			.append("\n\theight=\"").append(height).append("\"")
			.append("\n\tviewBox=\"0 0 ").append(width).append(" ").append(height).append("\">");
		for (VectorPath path : paths) {
			int color = (int) Long.parseLong(path.getColor(), 16);
			xml.append("\n\t<path")
				.append("\n\t\td=\"").append(path.getPathData()).append("\"")
				.append("\n\t\tfill=\"rgb(").append(Color.red(color)).append(",").append(Color.green(color))
				.append(",").append(Color.blue(color)).append(")\"");
			if (Color.alpha(color) < 255) {
				xml.append("\n\t\tfill-opacity=\"").append(Color.alpha(color) / 255f).append("\"");
			}
			xml.append(" />");
		}
		return xml.append("\n</svg>").toString();
	}

	protected void showResult(Boolean result) {
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
		callback.clear();
		callback.setSelection(outputFiles);
		String message = context.getString(R.string.success_of, successCount, totalCount);
		if (!errors.isEmpty()) {
			String error = AppUtils.join(errors, "\n\n");
			new AlertDialogHelper(context)
				.setMessage(context.getString(R.string.errorf, error))
				.setPositiveButton(R.string.copy, new CopyErrorRunnable(error))
				.setNegativeButtonText(R.string.close_cur)
				.show();
		} else if (hasOutputElsewhere) {
			new AlertDialogHelper(context)
				.setMessage(message)
				.setPositiveButton(R.string.go_to, new GoToOutputRunnable())
				.setNegativeButtonText(R.string.close_cur)
				.show();
		} else {
			Toaster.show(context, message);
		}
	}

	@Override
	protected Object doInBackground(Object[] param) {
		return vectorizeFiles((File[]) param);
	}

	@Override
	protected void onPostExecute(Object result) {
		showResult((Boolean) result);
	}

	@Override
	protected void onPreExecute() {
		View view = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
		((TextView) view.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
		dialog = new AlertDialog.Builder(context)
			.setView(view)
			.setCancelable(false)
			.create();
		dialog.show();
	}

	class CopyErrorRunnable implements Runnable {
		private final String message;
		CopyErrorRunnable(String message) {
			this.message = message;
		}
		@Override
		public void run() {
			Toaster.setClipboardText(context, message);
		}
	}

	class GoToOutputRunnable implements Runnable {
		@Override
		public void run() {
			callback.onFileChosen(new File(AppSettings.outputDirectory));
		}
	}
}
