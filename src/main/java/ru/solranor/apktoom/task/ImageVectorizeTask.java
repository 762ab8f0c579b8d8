/*
 * Reuses ImageConvertTask's flow: its onPreExecute and onPostExecute stay, while doInBackground is
 * replaced to run vectorizeFiles. vectorizeFiles fills the same outputFiles, errors and counters,
 * and calls resolveOutput for each file. Each bitmap is decoded, turned into text by one of two
 * converters chosen by trace, and written as UTF-8. The parent's format and size fields are not
 * read here.
 */
package ru.solranor.apktoom.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;


import java.io.File;
import java.util.HashMap;
import java.util.List;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.util.BitmapVectorConverter;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.ImageQuantizer;
import ru.solranor.apktoom.util.VectorPath;
import ru.solranor.apktoom.util.files.ResourceUtils;

/**
 * Writes a vector copy of each selected bitmap beside it: without tracing, one path of pixel runs
 * per colour (BitmapVectorConverter); with tracing, filled outlines of the quantized colours
 * (ImageQuantizer). The result is a vector drawable XML, or an SVG when setSvg is on. The output
 * rules, progress and result dialogs are ImageConvertTask's.
 */
public class ImageVectorizeTask extends ImageConvertTask {

	/**
	 * Both default to false, which gives a vector drawable XML of pixel runs.
	 */
	private boolean trace, svg;

	public ImageVectorizeTask(Context context, FileBrowser callback) {
		super(context, callback);
	}

	public void setTrace(boolean trace) {
		this.trace = trace;
	}

	public void setSvg(boolean svg) {
		this.svg = svg;
	}

	@Override
	protected Object doInBackground(Object[] param) {
		return vectorizeFiles((File[]) param);
	}

	protected Boolean vectorizeFiles(File[] inputFiles) {
		totalCount = inputFiles.length;
		// One Options object requests 32-bit ARGB pixels for every file decoded below.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		for (File inputFile : inputFiles) {
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(inputFile.getAbsolutePath(), options);
				// decodeFile returns null for a file it cannot read, which is reported as damaged
				// and skipped.
				if (bitmap == null) {
					errors.add(inputFile.getName() + ": " + context.getString(R.string.image_damage));
					continue;
				}
				String[] fileParts = FileUtils.splitNameAndExtension(inputFile.getName());
				// The extension follows svg alone; resolveOutput adds its own error line when it
				// returns null.
				File outputFile = resolveOutput(inputFile, fileParts[0], svg ? ".svg" : ".xml");
				if (outputFile == null) {
					continue;
				}
				String content;
				if (trace) {
					HashMap<String, Float> traceOptions = new HashMap<>();
					// The options map and the palette both ask for 256 colours.
					traceOptions.put("numberofcolors", new Float(256f));
					List<VectorPath> paths = ImageQuantizer.trace(bitmap, traceOptions, ImageQuantizer.createPalette(256));
					content = svg ? toSvg(paths, bitmap.getWidth(), bitmap.getHeight())
						: toVectorXml(paths, bitmap.getWidth(), bitmap.getHeight());
				} else {
					BitmapVectorConverter converter = new BitmapVectorConverter(bitmap);
					// When svg is off, converter.toString supplies the text that is written as
					// .xml.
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

	/**
	 * The bitmap's pixel size is written as both the dp size and the viewport, so one pixel is one
	 * dp and one viewport unit: a 48x32 bitmap gives width "48dp" and viewportWidth "48.0".
	 */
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
			// The hex colour is parsed as a long and cast to int, so values above
			// Integer.MAX_VALUE still fit. "80FF0000" gives red 255, green 0, blue 0 and alpha 128
			// through Color's ARGB accessors.
			int color = (int) Long.parseLong(path.getColor(), 16);
			xml.append("\n\t<path")
				.append("\n\t\td=\"").append(path.getPathData()).append("\"")
				.append("\n\t\tfill=\"rgb(").append(Color.red(color)).append(",").append(Color.green(color))
				.append(",").append(Color.blue(color)).append(")\"");
			// Only translucent paths get fill-opacity: alpha 128 writes 128/255f, about 0.502,
			// while alpha 255 writes nothing.
			if (Color.alpha(color) < 255) {
				xml.append("\n\t\tfill-opacity=\"").append(Color.alpha(color) / 255f).append("\"");
			}
			xml.append(" />");
		}
		return xml.append("\n</svg>").toString();
	}

}
