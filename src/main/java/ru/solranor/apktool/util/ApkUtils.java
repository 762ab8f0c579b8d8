/*
 * Static helpers for an APK inspection tool: unit conversion, Android version labels, permission
 * text, signature comparison, marked-file bookkeeping, and the file and app property dialogs with
 * their action menus. The main path starts at showScanProgress, which shows a wait dialog and
 * posts a FileOpenTask. That task builds a PackageInfo for an installed package or an archive
 * file, unpacking top-level APKs from .apks, .xapk or valid .apkm bundles, and hands it to
 * showAppInfoDialog. Dialog rows come from createActionLineView and its two wrappers. Buttons are
 * wired in show listeners once the dialog exists, and chosen menu items go to handleFileAction.
 * Listeners share one-element arrays such as buttons and deletable with the code that creates
 * them.
 */
package ru.solranor.apktool.util;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.b.a.a.f;

import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.task.DecompileTask;
import ru.solranor.apktool.task.ExtractApkTask;
import ru.solranor.apktool.task.ExtractSplitsTask;
import ru.solranor.apktool.task.FileAnalysisTask;
import ru.solranor.apktool.task.Signer;
import ru.solranor.apktool.task.SingleFileSignTask;
import ru.solranor.apktool.task.VectorHelper;
import ru.solranor.apktool.util.activities.ActivityInfo2;
import ru.solranor.apktool.util.activities.MActList;
import ru.solranor.apktool.util.res.ResourceUtils;
import ru.solranor.apktool.view.CustomListView;
import ru.solranor.apktool.view.PermissionAdapter;
import ru.solranor.apktoom.R;

public class ApkUtils {
	
	/**
	 * Parallel to DEX_API_LEVELS: index i pairs a dex header version with the API level at the
	 * same index, e.g. "dex 038" with 26, so both arrays must keep the same length and order.
	 */
	public static final String[] DEX_VERSIONS = {
			"dex 035", "dex 037", "dex 038", "dex 039"
	};
	
	public static final int[] DEX_API_LEVELS = {
			14, 24, 26, 28
	};
	
	/**
	 * Inclusive at both ends: nextInt(max - min + 1) yields 0..max-min, so min 3 and max 5 give
	 * nextInt(3) + 3, one of 3, 4 or 5. If max is below min the bound is not positive and nextInt
	 * throws IllegalArgumentException. A new Random is created on every call.
	 */
	public static int randomBetween(int min, int max) {
		return new Random().nextInt(max - min + 1) + min;
	}
	
	/**
	 * Scales by the display density and rounds to the nearest pixel, e.g. 5 dp at density 2.75
	 * gives 13.75, rounded to 14.
	 */
	public static int dpToPx(Context context, float dp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.round(dp * metrics.density);
	}
	
	/**
	 * Uses scaledDensity, which includes the user's font scale, so 14 sp at a scaledDensity of 3.0
	 * gives 42 px.
	 */
	public static int spToPx(Context context, int sp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.round(sp * metrics.scaledDensity);
	}
	
	/**
	 * Tapping the value copies it to the clipboard through ToastTextTask; no long-press action is
	 * attached.
	 */
	public static View createLineView(Context context, LayoutInflater inflater, CharSequence key, CharSequence value) {
		return createActionLineView(context, inflater, key, value, new ToastTextTask(context, value), null);
	}
	
	/**
	 * Tapping copies the value; a long press runs longClickTask, and a null task simply leaves the
	 * row without a long-press listener.
	 */
	public static View createClickableLineView(Context context, LayoutInflater inflater, CharSequence key, CharSequence value, Runnable longClickTask) {
		return createActionLineView(context, inflater, key, value, new ToastTextLaterTask(context, value), longClickTask);
	}
	
	/**
	 * Inflates line_layout with no parent, so the caller's addView supplies the layout params. The
	 * value text is 2 sp smaller than the key, e.g. Prefs.textSize 16 gives a 16 sp key and a 14
	 * sp value. Listeners go on the value TextView only, and a null task skips its listener.
	 */
	public static View createActionLineView(Context context, LayoutInflater inflater, CharSequence key, CharSequence value, Runnable clickTask, Runnable longTask) {
		View view = inflater.inflate(R.layout.line_layout, null, false);
		TextView keyTv = (TextView) view.findViewById(R.id.linelayoutTextView1);
		TextView valueTv = (TextView) view.findViewById(R.id.linelayoutTextView2);
		keyTv.setText(key);
		valueTv.setText(value);
		keyTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Prefs.textSize);
		valueTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Prefs.textSize - 2);
		if (clickTask != null) {
			valueTv.setOnClickListener(new RunnableClickListener(clickTask));
		}
		if (longTask != null) {
			valueTv.setOnLongClickListener(new RunnableLongClickListener(longTask));
		}
		return view;
	}
	
	/**
	 * Builds the marker string from code points. getAppSignatureVariant returns it on a
	 * certificate match, and isSignedByAppVariant compares against it.
	 */
	public static String appSignatureLabel() {
		return codePointsToString(49,57,50,52,51,48,52,53,54,50);
	}
	
	/**
	 * Keeps only the first version from the label. For sdk 14 the label "Android 4.0/4.0.1/4.0.2"
	 * splits at the first whitespace into "4.0/4.0.1/4.0.2" and is cut at the first slash to
	 * "4.0". An unknown level such as 40 gives "Android SDK40" and then "SDK40".
	 */
	public static String getAndroidVersion(int sdk) {
		String version = getAndroidVersionLabel(sdk, false);
		String[] tmp = version.split("\\s", 2);
		if (tmp.length == 2) {
			int g = tmp[1].indexOf('/');
			// Requires the slash past index 0; a slash at the very start leaves the whole second
			// part in place.
			if (g > 0) {
				version = tmp[1].substring(0, g);
			} else version = tmp[1];
		}
		return version;
	}
	
	/**
	 * Maps an API level to a release label. Any level without a case, including 0 and negatives,
	 * falls to the default. With codename true the name from getAndroidCodename is appended after
	 * a space when one exists: 28 gives "Android 9 Pie", while 1 stays "Android 1.0".
	 */
	public static String getAndroidVersionLabel(int sdk, boolean codename) {
		String version;
		switch (sdk) {
			case 1:
				version = "Android 1.0";
				break;
			case 2:
				version = "Android 1.1";
				break;
			case 3:
				version = "Android 1.5";
				break;
			case 4:
				version = "Android 1.6";
				break;
			case 5:
				version = "Android 2.0";
				break;
			case 6:
				version = "Android 2.0.1";
				break;
			case 7:
				version = "Android 2.1.x";
				break;
			case 8:
				version = "Android 2.2.x";
				break;
			case 9:
				version = "Android 2.3/2.3.1/2.3.2";
				break;
			case 10:
				version = "Android 2.3.3/2.3.4";
				break;
			case 11:
				version = "Android 3.0.x";
				break;
			case 12:
				version = "Android 3.1.x";
				break;
			case 13:
				version = "Android 3.2";
				break;
			case 14:
				version = "Android 4.0/4.0.1/4.0.2";
				break;
			case 15:
				version = "Android 4.0.3/4.0.4";
				break;
			case 16:
				version = "Android 4.1/4.1.1";
				break;
			case 17:
				version = "Android 4.2/4.2.2";
				break;
			case 18:
				version = "Android 4.3";
				break;
			case 19:
				version = "Android 4.4";
				break;
			case 20:
				version = "Android 4.4W";
				break;
			case 21:
				version = "Android 5.0";
				break;
			case 22:
				version = "Android 5.1.1";
				break;
			case 23:
				version = "Android 6.0";
				break;
			case 24:
				version = "Android 7.0";
				break;
			case 25:
				version = "Android 7.1/7.1.1";
				break;
			case 26:
				version = "Android 8.0";
				break;
			case 27:
				version = "Android 8.1";
				break;
			case 28:
				version = "Android 9";
				break;
			case 29:
				version = "Android 10";
				break;
			case 30:
				version = "Android 11";
				break;
			case 31:
				version = "Android 12";
				break;
			case 32:
				version = "Android 12.1L";
				break;
			case 33:
				version = "Android 13";
				break;
			case 34:
				version = "Android 14";
				break; 
			default:
				// No space is inserted before the number, so sdk 35 yields "Android SDK35".
				version = new StringBuffer().append("Android SDK").append(String.valueOf(sdk)).toString();
				break;
		}
		if (codename) {
			String c2 = getAndroidCodename(sdk);
			if (c2 != null) {
				version += " " + c2;
			}
		}
		return version;
	}
	
	public static String formatDuration(long duration) {
		return formatDurationPrecise(duration, true);
	}
	
	/**
	 * Hours wrap at 24, so whole days are dropped. For 3723456 ms: hours 1, minutes 2, seconds 3
	 * and millis 456 give "01:02:03.456", or "01:02:03" when precise is false. 90000000 ms (25
	 * hours) prints as "01:00:00.000". Negative durations produce negative fields.
	 */
	public static String formatDurationPrecise(long duration, boolean precise) {
		long sec = (duration / 1000) % 60;
		long min = (duration / (1000 * 60)) % 60;
		long hr = (duration / (1000 * 60 * 60)) % 24;
		return precise ? 
			   String.format("%02d:%02d:%02d.%03d", hr, min, sec, (duration % 1000)) : 
			   String.format("%02d:%02d:%02d", hr, min, sec);
	}
	
	public static String getAppSignature(Context context) {
		return getAppSignatureVariant(context, false);
	}
	
	/**
	 * With debug true it looks up the package name plus ".unapkm" instead of the app itself. Only
	 * the first signing certificate is compared, byte by byte, with Buffers.signatureBytes. An
	 * equal-length match returns appSignatureLabel. An equal-length mismatch returns the
	 * certificate bytes decoded as text in the platform charset. A different length returns
	 * unknownSignatureLabel. Any exception, such as a missing package or an empty signature array,
	 * also yields unknownSignatureLabel.
	 */
	public static String getAppSignatureVariant(Context context, boolean debug) {
		try {
			String sign;
			String packageName = context.getPackageName();
			String pk2 = debug ? packageName + ".unapkm" : packageName;
			PackageInfo info = context.getPackageManager().getPackageInfo(pk2, PackageManager.GET_SIGNATURES);
			Signature[] signatures = info.signatures;
			byte[] byteArray = signatures[0].toByteArray();
			// Compare the first signing certificate with the expected one
			if (byteArray.length == Buffers.signatureBytes.length) {
				boolean matches = true;
				for (int i = 0; i < byteArray.length; i++) {
					if (byteArray[i] != (Buffers.signatureBytes[i])) {
						matches = false;
						break;
					}
				}
				sign = matches ? 
					   appSignatureLabel() : 
					   new String(byteArray);
			} else {
				sign = unknownSignatureLabel();
			}
			return sign;
		} catch (Exception e) {}
		return unknownSignatureLabel();
	}
	
	/**
	 * Reads the "short_perm_description" preference (default false) through
	 * MainActivity.getInstance(), then delegates to getPermissionText.
	 */
	public static String getPermissionLabel(PackageManager packageManager, String perm) {
		return getPermissionText(packageManager, perm, Prefs.getBoolean(MainActivity.getInstance(), "short_perm_description", false));
	}
	
	/**
	 * shortDes true loads the short label and false loads the long description. The result is null
	 * when the permission is unknown (NameNotFoundException is logged), when no text exists, or
	 * when the text equals the permission name itself, so callers can fall back to showing the raw
	 * name.
	 */
	public static String getPermissionText(PackageManager packageManager, String perm, boolean shortDes) {
		String result = null;
		try {
			PermissionInfo info = packageManager.getPermissionInfo(perm, PackageManager.GET_META_DATA);
			if (info != null) {
				CharSequence description = shortDes ? info.loadLabel(packageManager) : info.loadDescription(packageManager);
				if (description != null) {
					result = description.toString();
					if (result.equals(perm)) {
						result = null;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException ignored) {
			ignored.printStackTrace(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Inverse of colorToHexString: an optional leading minus, then an optional "0x", is parsed as
	 * a signed hex int and printed as eight lowercase two's-complement digits. "-0x1000000" parses
	 * "-1000000" to -16777216 and gives "#ff000000". "0xff00" gives "#0000ff00". The minus must
	 * come before "0x". An unsigned value above the int range, such as "0xff000000", throws
	 * NumberFormatException.
	 */
	public static String normalizeColorHex(String color) {
		String sign = "";
		if (color.startsWith("-")) {
			color = color.substring(1);
			sign = "-";
		}
		String hex = color.startsWith("0x") ? color.substring(2) : color;
		int cl = Integer.parseInt(sign + hex, 16);
		return String.format("#%08x", cl);
	}
	
	/**
	 * Lines are joined without separators, so an asset holding "a\nb" returns "ab". A read failure
	 * is swallowed, and whatever was read before it, possibly nothing, is returned.
	 */
	public static String readAssetText(String path, Context context) {
		StringBuilder sb = new StringBuilder();
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		String res;
		try {
			is = context.getAssets().open(path);
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			while ((res = br.readLine()) != null) {
				sb.append(res);
			}
		} catch (Exception e) {
			res = e.getMessage();
		} finally {
			try {
				if (isr != null) isr.close();
				if (is != null) is.close();
				if (br != null) br.close();
			} catch (Exception e2) {
				res = e2.getMessage();
			}
		}
		return sb.toString();
	}
	
	/**
	 * A null list, a null delimiter or an empty list gives "". Null elements are appended as
	 * "null". ["a","b"] with ", " gives "a, b".
	 */
	public static String joinList(List<String> list, String delimiter) {
		if (list == null || delimiter == null || list.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(delimiter);
			}
			sb.append(list.get(i));
		}
		return sb.toString();
	}
	
	/**
	 * Each byte is printed with %x and no padding; the formatter treats a negative byte as
	 * unsigned, so 0x0A gives "a" and -1 gives "ff". Output width per byte therefore varies. When
	 * b is true, "00" follows every byte, so {0x41} becomes "4100".
	 */
	public static String bytesToHex(byte[] bytes, boolean b) {
		StringBuilder hexadecimal = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			hexadecimal.append(String.format("%x", bytes[i]));
			if (b) {
				hexadecimal.append("00");
			}
		}
		return hexadecimal.toString();
	}
	
	/**
	 * Each int is a Unicode code point; Character.toChars turns a supplementary point into a
	 * surrogate pair and throws IllegalArgumentException for an invalid one. For example, (72,
	 * 105) gives "Hi".
	 */
	public static String codePointsToString(int... ints) {
		StringBuilder sb = new StringBuilder(ints.length);
		for (int i = 0; i < ints.length; i++) {
			sb.append(Character.toChars(ints[i]));
		}
		return sb.toString();
	}
	
	/**
	 * Same empty and null rules as joinList, applied to an array.
	 */
	public static String joinArray(String[] array, String delimiter) {
		if (array == null || delimiter == null || array.length == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(delimiter);
			}
			sb.append(array[i]);
		}
		return sb.toString();
	}
	
	/**
	 * Throws NameNotFoundException when the package is not installed. An activity is flagged
	 * disabled when it is not enabled or not exported. A package that declares no activities (a
	 * null array) yields an empty list.
	 */
	public static List<ActivityInfo2> listActivities(Context context, PackageManager pm, String packageName) 
			throws PackageManager.NameNotFoundException{
		ActivityInfo[] array = pm
				.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
				.activities;
		List<ActivityInfo2> list = new ArrayList<>();
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				ActivityInfo info = array[i];
				boolean disabled = !info.enabled || !info.exported;
				list.add(
					new ActivityInfo2(info.packageName, info.name, info.loadLabel(pm), info.loadIcon(pm),
									  disabled)
					);
			}
			return list;
		}
		return list;
	}
	
	/**
	 * Reads an ABI from the next-to-last dot segment of each file name, and only when more than
	 * one file is given, so a lone base APK gives an empty list. "split_config.arm64_v8a.apk"
	 * splits into three parts and yields "arm64-v8a". "split_config.x86_64.apk" yields "x86_64".
	 * The result is sorted and duplicates are kept.
	 */
	public static List<String> collectSplitNames(File[] files) {
		List<String> list = new ArrayList<>();
		if (files.length > 1) {
			for (int i = 0; i < files.length; i++) {
				String[] fP = files[i]
					.getName()
					.split("\\.");
				if (fP.length >= 3 && 
					(fP[fP.length - 2].startsWith("arm") ||
					 fP[fP.length - 2].startsWith("x86") ||
					 fP[fP.length - 2].startsWith("mips")
				)) {
					// x86 names keep their underscore because "x86_64" is the real ABI name, while
					// the arm names turn underscores into hyphens as in "arm64-v8a".
					if (fP[fP.length - 2].startsWith("x86")) {
						list.add(fP[fP.length - 2]);
					} else {
						list.add(fP[fP.length - 2].replace("_", "-"));
					}
				}
			}
		}
		Collections.sort(list);
		return list;
	}
	
	/**
	 * The dialog cannot be cancelled by back or outside taps. ScopedStorageOkListener opens the
	 * all-files access settings, and ScopedStorageDismissListener stores the opt-out preference.
	 */
	public static void showScopedStorageDialog(Activity activity) {
		new AlertDialog.Builder(activity)
			.a(R.string.scoped_storage_title)
			.b(R.string.scoped_storage_msg)
			.a(R.string.ok, new ScopedStorageOkListener(activity))
			.b(R.string.cancel, (DialogInterface.OnClickListener) null)
			.c(R.string.not_remind, new ScopedStorageDismissListener(activity))
			.setCancelable(false)
			.b()
			.show();
	}
	
	public static void setKeepScreenOn(Activity activity, boolean keepScreenOn) {
		if (keepScreenOn) {
			activity
				.getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			activity
				.getWindow()
				.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	/**
	 * Needs either a file or both packageInfo and packageManager, otherwise only an error toast is
	 * shown. The wait dialog is shown first and FileOpenTask is posted 100 ms later, so the
	 * parsing runs in a later message after the dialog has appeared; the task cancels the dialog
	 * when done. new Handler() binds to the calling thread's Looper, so this must run on a thread
	 * that has one, such as the main thread.
	 */
	public static void showScanProgress(Context context, File file, PackageInfo packageInfo, PackageManager packageManager) {
		if (file != null || (packageInfo != null && packageManager != null)) {
		    View progressView = LayoutInflater
				.from(context)
				.inflate(R.layout.search_progress, null);
			TextView textView1 = (TextView) progressView.findViewById(R.id.searchprogressTextView1);
			textView1.setText(R.string.mplease_wait);
			AlertDialog progressDialog = new AlertDialog.Builder(context)
				.b(progressView)
				.setCancelable(false)
				.b();
			progressDialog.show();
			// When both are supplied, FileOpenTask prefers packageInfo over the file.
			FileOpenTask fileOpenTask = new FileOpenTask(packageManager, packageInfo, file, context, progressDialog);
			new Handler().postDelayed(fileOpenTask, 100L);
		} else {
		    StringUtil.showMessage(context,
		                 context.getString(R.string.error));
		}
	}
	
	/**
	 * Builds a scrollable row list from baseDir and the precomputed fMap. The map keys used are
	 * "chmod", "owner", "group", "folders", "files", "public_id", the hash names, "CRC32" and
	 * "Long_CRC32". Directories get folder and file counts. Files get the MIME type, dex facts,
	 * hashes and a box that compares a pasted checksum. The dialog is shown 100 ms later, and
	 * ChecksumDialogShowListener wires the checksum settings for files.
	 */
	public static void showFileProperties(Context context, File baseDir, HashMap<String, String> fMap, FileBrowser pc2) {
		int pad5 = dpToPx(context, 5.0F);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-1, -2);
		lp2.setMargins(pad5, pad5 / 2, pad5, pad5 / 2);
		ScrollView svTitled = new ScrollView(context);
		svTitled.setPadding(pad5, pad5, pad5, pad5);
		svTitled.setLayoutParams(lp);
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(lp);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		svTitled.addView(linearLayout, lp);
		long totalSize = FileActions.getTotalSize(context, baseDir);
		String apkSize = FileActions.formatFileSize(totalSize, Prefs.sizeFormat);
		LayoutInflater inflater = LayoutInflater.from(context);
		View line0 = createClickableLineView(
			context, inflater,
			context.getString(R.string.name),
			baseDir.getName(),
			new CopyPathTask(context, baseDir));
		linearLayout.addView(line0, lp2);
		View line00 = createLineView(
			context, inflater,
			context.getString(R.string.path_app),
			baseDir.getParent());
		linearLayout.addView(line00, lp2);
		// The size row's tap copies the formatted text, while its long press copies the raw byte
		// count through CopySizeTask.
		View line1 = createClickableLineView(
			context, inflater,
			context.getString(R.string.size_label),
			apkSize,
			new CopySizeTask(context, totalSize));
		linearLayout.addView(line1, lp2);
		long lastModified = baseDir.lastModified();
		String modified = StringUtil.formatDate(lastModified);
		View modifiedView = createLineView(
			context, inflater,
			context.getString(R.string.modified),
			modified);
		linearLayout.addView(modifiedView, lp2);
		// The presence of "chmod" gates all three rows, so owner and group are expected to be
		// present whenever chmod is.
		if (fMap.get("chmod") != null) {
			View permissions = createLineView(
				context, inflater,
				context.getString(R.string.permissions),
				fMap.get("chmod"));
			linearLayout.addView(permissions, lp2);
			View owner = createLineView(
				context, inflater,
				context.getString(R.string.owner),
				fMap.get("owner"));
			linearLayout.addView(owner, lp2);
			View group = createLineView(
				context, inflater,
				context.getString(R.string.group),
				fMap.get("group"));
			linearLayout.addView(group, lp2);
		}
		if (baseDir.isDirectory()) {
			try {
				View totalFolders = createLineView(
					context, inflater,
					context.getString(R.string.total_foldersc),
					fMap.get("folders"));
				linearLayout.addView(totalFolders, lp2);
				View totalFiles = createLineView(
					context, inflater,
					context.getString(R.string.total_filesc),
					fMap.get("files"));
				linearLayout.addView(totalFiles, lp2);
			} catch (Exception e) {}
		} else {
			// toStringOrEmpty turns absent entries into "", which lets the isEmpty checks below
			// skip rows and lets ChecksumWatcher call replace on every field without null checks.
			String publicId = StringUtil.toStringOrEmpty(fMap.get("public_id"));
			String MD5 = StringUtil.toStringOrEmpty(fMap.get("MD5"));
			String SHA1 = StringUtil.toStringOrEmpty(fMap.get("SHA-1"));
			String SHA224 = StringUtil.toStringOrEmpty(fMap.get("SHA-224"));
			String SHA256 = StringUtil.toStringOrEmpty(fMap.get("SHA-256"));
			String SHA384 = StringUtil.toStringOrEmpty(fMap.get("SHA-384"));
			String SHA512 = StringUtil.toStringOrEmpty(fMap.get("SHA-512"));
			String CRC32 = StringUtil.toStringOrEmpty(fMap.get("CRC32"));
			String CRC32long = StringUtil.toStringOrEmpty(fMap.get("Long_" + "CRC32"));
			String mime;
			// From API 24 the MIME type comes from a content URI under the packageName +
			// ".outprovider" authority. FileProvider.getUriForFile throws IllegalArgumentException
			// when that provider's paths do not cover baseDir. Older versions derive the type from
			// the file URI through FileActions.getMimeType.
			if (Build.VERSION.SDK_INT >= 24) {
				Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".outprovider", baseDir);
				ContentResolver cr = context.getContentResolver();
				mime = cr.getType(uri);
			} else {
				mime = FileActions.getMimeType(Uri.fromFile(baseDir).toString());
			}
			// Any empty result falls back to the generic binary type so the row always has a
			// value.
			if (StringUtil.isEmpty(mime)) {
				mime = "application/octet-stream"; 
			}
			View mimeView = createLineView(
				context, inflater,
				context.getString(R.string.mime_type),
				mime);
			linearLayout.addView(mimeView, lp2);
			// Case-insensitive name check; only .dex files get these rows. The count row appears
			// only when FileActions.readVersionCode returns a positive number, and the version row
			// only when FileActions.getFileExtension returns non-null.
			if (baseDir.getName().toLowerCase().endsWith(".dex")) {
				int methodCount = FileActions.readVersionCode(baseDir);
				if (methodCount > 0) {
					View methodCountView = createLineView(
						context, inflater,
						context.getString(R.string.methods_count),
						String.valueOf(methodCount));
					linearLayout.addView(methodCountView, lp2);
				}
				String dex = FileActions.getFileExtension(baseDir);
				if (dex != null) {
					View dexView = createLineView(
						context, inflater,
						context.getString(R.string.dex_version),
						dex);
					linearLayout.addView(dexView, lp2);
				}
			}
			if (!StringUtil.isEmpty(publicId)) {
				View idView = createLineView(
					context, inflater,
					"ID",
					publicId);
				linearLayout.addView(idView, lp2);
			}
			// Tapping copies the displayed CRC32 and a long press copies the "Long_CRC32" form
			// through CopyCrcTask.
			if (!CRC32.isEmpty()) {
				View crcView = createClickableLineView(
					context, inflater,
					"CRC32",
					CRC32,
					new CopyCrcTask(CRC32long, context));
				linearLayout.addView(crcView, lp2);
			}
			if (!MD5.isEmpty()) {
				View md5View = createLineView(
					context, inflater,
					"MD5",
					MD5);
				linearLayout.addView(md5View, lp2);
			}
			if (!SHA1.isEmpty()) {
				View sha1View = createLineView(
					context, inflater,
					"SHA-1",
					SHA1);
				linearLayout.addView(sha1View, lp2);
			}
			if (!SHA224.isEmpty()) {
				View sha224View = createLineView(
					context, inflater,
					"SHA-224",
					SHA224);
				linearLayout.addView(sha224View, lp2);
			}
			if (!SHA256.isEmpty()) {
				View sha256View = createLineView(
					context, inflater,
					"SHA-256",
					SHA256);
				linearLayout.addView(sha256View, lp2);
			}
			if (!SHA384.isEmpty()) {
				View sha384View = createLineView(
					context, inflater,
					"SHA-384",
					SHA384);
				linearLayout.addView(sha384View, lp2);
			}
			if (!SHA512.isEmpty()) {
				View sha512View = createLineView(
					context, inflater,
					"SHA-512",
					SHA512);
				linearLayout.addView(sha512View, lp2);
			}
			// The checksum panel: the button pastes the clipboard into the field through
			// ChecksumPasteListener, and ChecksumWatcher re-checks the field against every known
			// hash on each edit.
			View matchChecksum = inflater.inflate(R.layout.checksum, null);
			TextView matchedTextView = (TextView) matchChecksum.findViewById(R.id.checksumTextView1);
			matchedTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Prefs.textSize);
			EditText matchEditText = (EditText) matchChecksum.findViewById(R.id.checksumEditText1);
			Button clearChecksum = (Button) matchChecksum.findViewById(R.id.checksumButton1);
			clearChecksum.setOnClickListener(new ChecksumPasteListener(context, matchEditText));
			matchEditText.addTextChangedListener(
				new ChecksumWatcher(context, matchedTextView, MD5, SHA1, SHA224, SHA256, SHA384, SHA512, CRC32, CRC32long, publicId)
				);
			linearLayout.addView(matchChecksum, lp2);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.a(context.getString(R.string.properties) + " \"" + baseDir.getName() + "\"")
			.b(svTitled)
			.a(R.string.close_cur, (DialogInterface.OnClickListener) null);
		// Only files pass R.string.settings with a null listener; ChecksumDialogShowListener
		// attaches the real handler after show and likewise checks isFile.
		if (baseDir.isFile()) {
			builder.c(R.string.settings, (DialogInterface.OnClickListener) null);
		}
		AlertDialog alertDialog = builder.b();
		alertDialog.setOnShowListener(
			new ChecksumDialogShowListener(baseDir, alertDialog, context, pc2)
		    );
		// The show is posted 100 ms later rather than called directly, matching the other dialogs
		// built here.
		new Handler().postDelayed(new PostedDialogShowChecksum(alertDialog), 100L);
	}
	
	/**
	 * A null file only shows an error. FileAnalysisTask runs on the shared thread pool, and a
	 * RejectedExecutionException from a saturated pool becomes a "try again" toast.
	 */
	public static void runFileAnalysis(Context context, File file, FileBrowser callback2) {
		if (file == null) {
		    StringUtil.showMessage(context, R.string.error);
		} else {
			try {
				new FileAnalysisTask(context, callback2)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
			} catch (RejectedExecutionException e) {
				StringUtil.showMessage(context, R.string.error_try_again);
			}
		}
	}
	
	/**
	 * Marked paths live one per line in .marked_files under the cache directory. A path already
	 * present is removed (its first occurrence only), otherwise it is appended. An empty list
	 * deletes the file, so isFileMarked can answer false from its absence alone.
	 */
	public static void toggleMarkedFile(Context context, String path) {
		File markedFile = new File(context.getCacheDir(), ".marked_files");
		List<String> listMarked = ResourceUtils.readLines(markedFile);
		if (listMarked.contains(path)) {
			listMarked.remove(path);
		} else {
			listMarked.add(path);
		}
		if (!listMarked.isEmpty()) {
			ResourceUtils.writeText(markedFile, ApkUtils.joinList(listMarked, "\n"));
		} else {
			markedFile.delete();
		}
	}
	
	/**
	 * The nested finally blocks close the output and then the input even when the transfer step
	 * throws; any IOException propagates to the caller.
	 */
	public static void copyAssetTo(Context context, String assetPath, File targetFile) throws IOException {
		InputStream in = context.getAssets().open(assetPath);
		try {
			OutputStream out = new FileOutputStream(targetFile);
			try {
				f.a(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
	
	public static void showDecompileDialog(Context context, FileBrowser pc2, File[] files, String fileName, String outP) {
		final Button[] buttons = new Button[1];
		View dcodeView = LayoutInflater
			.from(context)
			.inflate(R.layout.decompile, null);
		CheckBox checkRes = (CheckBox) dcodeView.findViewById(R.id.decompileCheckBox2);
		CheckBox checkDex = (CheckBox) dcodeView.findViewById(R.id.decompileCheckBox3);
		CheckBox checkDexSrc = (CheckBox) dcodeView.findViewById(R.id.decompileCheckBox1);
		CheckBox checkNomedia = (CheckBox) dcodeView.findViewById(R.id.decompileCheckBox4);
		Spinner resMode = (Spinner) dcodeView.findViewById(R.id.decompileSpinner1);
		String[] array = context.getResources().getStringArray(R.array.resDecodeMode);
		resMode.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, array));
		resMode.setSelection(Prefs.getInt(context, "dcode_mrs", 0));
		checkRes.setChecked(Prefs.getBoolean(context, "dcode_rs", true));
		checkDex.setChecked(Prefs.getBoolean(context, "dcode_dx", false));
		checkNomedia.setChecked(Prefs.getBoolean(context, "add_nomedia", true));
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.a(fileName);
		builder.b(dcodeView);
		builder.b(R.string.cancel, (DialogInterface.OnClickListener) null);
		builder.a(R.string.decompile, new DecompileClickListener(context, pc2, outP, checkRes, checkDex, checkDexSrc, resMode, checkNomedia, files));
		View.OnClickListener decompileDialogListener = new DecompileCheckListener(buttons, checkRes, checkDex, checkDexSrc, resMode);
		checkRes.setOnClickListener(decompileDialogListener);
		checkDex.setOnClickListener(decompileDialogListener);
		AlertDialog decompileAlertDialog = builder.b();
		decompileAlertDialog.setOnShowListener(
			new DecompileDialogShowListener(buttons, decompileAlertDialog, checkRes, checkDex, checkDexSrc, resMode)
		    );
		new Handler().postDelayed(new PostedDialogShowDecompile(decompileAlertDialog), 100L);
	}
	
	/**
	 * Lists file names as multi-choice items with nothing checked; ExtractDialogShowListener
	 * checks every item on show. ExtractClickListener maps checked names back to files by name, so
	 * files sharing a name are all picked together.
	 */
	public static void showExtractDialog(Context context, File[] extractFiles, String outputName, String title, boolean data) {
		String[] names = new String[extractFiles.length];
		for (int i = 0; i < extractFiles.length; i++) {
			names[i] = extractFiles[i].getName();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMultiChoiceItems(names, null, null);
		builder.a(title);
		builder.b(R.string.cancel, (DialogInterface.OnClickListener) null);
		builder.a(R.string.extract, new ExtractClickListener(extractFiles, context, outputName, data));
		builder.c(R.string.mselect_inv, (DialogInterface.OnClickListener) null);
		AlertDialog extractAlertDialog = builder.b();
		extractAlertDialog.setOnShowListener(
			new ExtractDialogShowListener(extractAlertDialog)
		    );
		new Handler().postDelayed(new PostedDialogShowExtract(extractAlertDialog), 100L);
	}
	
	/**
	 * The starting icon is the "visible" variant for the current theme, whatever the field's
	 * state; PasswordToggleListener then switches icon and masking together on each tap.
	 */
	public static void setupPasswordToggle(ImageView imageView2, EditText editText) {
        if (Prefs.lightTheme) {
            imageView2.setImageResource(R.drawable.ic_pass_visible);
        } else {
            imageView2.setImageResource(R.drawable.ic_pass_visible_dark);
        }
        imageView2.setClickable(true);
        imageView2.setFocusable(true);
        imageView2.setOnClickListener(new PasswordToggleListener(editText, imageView2));
    }
	
	/**
	 * Same as the Context overload, using MainActivity.getInstance() as the context.
	 */
	public static void copyAssetTo(String assetPath, File targetFile) throws IOException {
		copyAssetTo(MainActivity.getInstance(), assetPath, targetFile);
	}
	
	/**
	 * Returns true once the broadcast is sent without an exception; it does not report whether the
	 * scan itself succeeded.
	 */
	public static boolean triggerMediaScan(Context context, File file) {
		boolean mediaScanned = false;
		try {
			Intent scanFileIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
			scanFileIntent.setData(Uri.fromFile(file));
			context.sendBroadcast(scanFileIntent);
			mediaScanned = true;
		} catch (Exception e) {}
		return mediaScanned;
	}
	
	/**
	 * -1 asks for services of every feedback type. A match needs both this app's package name and
	 * the given class's fully qualified name.
	 */
	public static boolean isAccessibilityServiceEnabled(Context context, Class<? extends AccessibilityService> clasS) {
		AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		for (AccessibilityServiceInfo service : accessibilityManager.getEnabledAccessibilityServiceList(-1)) {
			PackageItemInfo serviceInfo = service.getResolveInfo().serviceInfo;
			if (serviceInfo.packageName.equals(context.getPackageName()) && serviceInfo.name.equals(clasS.getName()))
				return true;
		}
		return false;
	}
	
	/**
	 * logcat -d dumps the current buffer and exits, and -f writes it to the file. waitFor blocks
	 * the calling thread until logcat ends, so this belongs off the main thread. Only exit code 0
	 * returns true; any exception returns false.
	 */
	public static boolean writeLogcat(File logFile) {
		boolean v = false;
		try {
			ProcessBuilder processBuilder = new ProcessBuilder("logcat", "-d", "-f", logFile.getAbsolutePath());
			Process process = processBuilder.start();
			int exitCode = process.waitFor();
			if (exitCode == 0) {
				v = true;
			}
		} catch (Exception e) {}
		return v;
	}
	
	/**
	 * The base APK is always at index 0, followed by split APKs in the order the system lists them
	 * (API 21 and up). Callers rely on files[0] being the base, e.g. for manifest parsing and
	 * single-file actions.
	 */
	public static File[] getApkFiles(PackageInfo packageInfo) {
		ApplicationInfo applicationInfo = packageInfo.applicationInfo;
		List<File> filesToProcess = new ArrayList<File>();
		filesToProcess.add(0, new File(applicationInfo.sourceDir));
		if (Build.VERSION.SDK_INT >= 21 && applicationInfo.splitSourceDirs != null) {
			String[] splitSourceDirs = applicationInfo.splitSourceDirs;
			for (int i = 0; i < splitSourceDirs.length; i++) {
				String splitSourceDir = splitSourceDirs[i];
				filesToProcess.add(new File(splitSourceDir));
			}
		}
		File[] files = new File[filesToProcess.size()];
		for (int i = 0; i < filesToProcess.size(); i++) {
			files[i] = filesToProcess.get(i);
		}
		return files;
	}

	/**
	 * Integer variant of dpToPx with the same rounding.
	 */
	public static int dpToPxInt(Context context, int dp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.round(dp * metrics.density);
	}

	/**
	 * Fallback label that getAppSignatureVariant returns on a length mismatch or any failure.
	 */
	public static String unknownSignatureLabel() {
		return codePointsToString(1090,1099,32,1087,1080,1076,1086,1088);
	}

	/**
	 * Returns null for levels with no case (1, 2 and anything above 34), and
	 * getAndroidVersionLabel then appends nothing.
	 */
	public static String getAndroidCodename(int sdk) {
		switch (sdk) {
			case 3:
				return "Cupcake";
			case 4:
				return "Donut";
			case 5:
			case 6:
			case 7:
				return "Eclair";
			case 8:
				return "Froyo";
			case 9:
			case 10:
				return "Gingerbread";
			case 11:
			case 12:
			case 13:
				return "Honeycomb";
			case 14:
			case 15:
				return "Ice Cream Sandwich";
			case 16:
			case 17:
			case 18:
				return "Jelly Bean";
			case 19:
			case 20:
				return "KitKat";
			case 21:
			case 22:
				return "Lollipop";
			case 23:
				return "Marshmallow";
			case 24:
			case 25:
				return "Nougat";
			case 26:
			case 27:
				return "Oreo";
			case 28:
				return "Pie";
			case 29:
				return "Queen Cake";
			case 30:
				return "Red Velvet Cake";
			case 31:
			case 32:
				return "Snow Cone";
			case 33:
				return "Tiramisu";
			case 34:
				return "Upside Down Cake";
		}
		return null;
	}

	/**
	 * Takes the first activity that resolves the launcher intent. Any failure, such as no launcher
	 * intent or an empty result where get(0) throws, is caught and yields null.
	 */
	public static String getLaunchActivityName(PackageManager packageManager, String packageName) {
		String n2 = null;
		try {
			Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
			List<ResolveInfo> list = packageManager.queryIntentActivities(launchIntent, 0);
			if (list != null) {
				n2 = list.get(0).activityInfo.name;
			}
		} catch (Exception ignored) {}
		return n2;
	}

	/**
	 * Accepts the color with or without '#'; Color.parseColor throws IllegalArgumentException on
	 * bad input. Alpha of 128 or more makes the int negative, so it is negated and prefixed "-0x":
	 * "#FF000000" is -16777216 and gives "-0x1000000". "#40FF0000" gives "0x40ff0000". For
	 * "#80000000" negation overflows and stays Integer.MIN_VALUE, giving "-0x80000000", which
	 * normalizeColorHex still parses back to "#80000000".
	 */
	public static String colorToHexString(String color) {
	    String colorStr = color;
		if (!colorStr.startsWith("#")) {
			colorStr = "#" + colorStr;
		}
		int intColor = Color.parseColor(colorStr);
		return Color.alpha(intColor) >= 128 
			? "-0x" + Integer.toHexString(intColor * -1) 
			: "0x" + Integer.toHexString(intColor);
	}

	/**
	 * Returns an empty list when the package has no launcher intent. The disabled flag uses the
	 * same enabled/exported rule as listActivities.
	 */
	public static List<ActivityInfo2> listLaunchActivities(Context context, PackageManager packageManager, String packageName) {
		Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
		List<ActivityInfo2> li2 = new ArrayList<ActivityInfo2>();
		List<ResolveInfo> list = launchIntent == null ? null : packageManager.queryIntentActivities(launchIntent, 0);
		if (list != null) {
			for (ResolveInfo e : list) {
				boolean disabled = !e.activityInfo.enabled || !e.activityInfo.exported;
				li2.add((new ActivityInfo2(e.activityInfo.packageName, e.activityInfo.name, e.loadLabel(packageManager), e.loadIcon(packageManager)
						, disabled)));
			}
			return li2;
		}
		return li2;
	}
	
	/**
	 * outputPath null means the APK is examined in place (an installed package or a plain archive
	 * file); deletable stays false and outputFiles[0] is the base APK. A non-null outputPath means
	 * files[0] is a temporary APK unpacked from the bundle at outputPath; deletable is true and
	 * cancelling deletes that temp file. installed is true when the base file passes
	 * hasArchiveHeader and no outputPath was given. The buttons are wired later by
	 * ApkDialogShowListener.
	 */
	private static void showAppInfoDialog(Context context, PackageInfo packageInfo
			, final PackageManager packageManager, String outputPath) {
		LayoutInflater inflater = LayoutInflater.from(context);
		int pad5 = dpToPx(context, 5.0F);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-1, -2);
		lp2.setMargins(pad5, pad5 / 2, pad5, pad5 / 2);
		ScrollView scrollView1 = new ScrollView(context);
		scrollView1.setPadding(pad5, pad5, pad5, pad5);
		scrollView1.setLayoutParams(lp);
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(lp);
		scrollView1.addView(linearLayout, lp);
		
		ApplicationInfo applicationInfo = packageInfo.applicationInfo;
		
		File[] files = getApkFiles(packageInfo);
		// The manifest is parsed from the base APK only; loadResources uses the package manager to
		// resolve labels and other resource values.
		ManifestReader apkInfo = new ManifestReader(files[0]);
		apkInfo.loadResources(packageManager, packageInfo);
		
		// Prefer the ABIs the manifest reader reports; only when it reports none are they guessed
		// from split file names.
		List<String> splitLabel = apkInfo.getNativeAbis();
		if (splitLabel.isEmpty()) {
			splitLabel = collectSplitNames(files);
		}
		int minSdk = 0;
		int targetSdk = 0;
		boolean split = false;
		// A parse failure leaves minSdk and targetSdk at 0 and split false, which hides those rows
		// below.
		try {
			minSdk = apkInfo.getMinSdkVersion();
			targetSdk = apkInfo.getTargetSdkVersion();
			split = apkInfo.isSplitRequired();
		} catch (Exception ignored) {}
		// One-element holders so the cancel listener and the button handlers read the same flag
		// and file the dialog was built with.
		final boolean[] deletable = new boolean[1];
		deletable[0] = true;
		final File[] outputFiles = new File[1];
		String outputParent;
		if (outputPath == null) {
			deletable[0] = false;
			outputFiles[0] = files[0];
			outputParent = files[0].getParent();
		} else {
			outputFiles[0] = new File(outputPath);
			outputParent = outputFiles[0].getParent();
		}
		boolean fileValid = FileActions.hasArchiveHeader(context, files[0]);
		final boolean installed = fileValid && !deletable[0];
		String[] pVersion = FileActions.getPackageVersionInfo(context, packageInfo, packageManager);
		String apkSize = "";
		String size = "";
		// In place, each file's size is listed and joined with " + ", with the total after " = "
		// when there are several, e.g. "10 MB + 2 MB = 12 MB". For an unpacked bundle only the
		// bundle file's own size is shown.
		if (!deletable[0]) {
			long totalSize = 0;
			for (int i = 0; i < files.length; i++) {
				long totalSize2 = FileActions.getTotalSize(context, files[i]);
				totalSize += totalSize2;
				if (i > 0) {
					apkSize += " + ";
				}
				apkSize += FileActions.formatFileSize(totalSize2, Prefs.sizeFormat);
			}
			if (files.length > 1) {
				apkSize += " = " + FileActions.formatFileSize(totalSize, Prefs.sizeFormat);
			}
		} else {
			size += FileActions.formatFileSize(outputFiles[0].length(), Prefs.sizeFormat);
		}
		View line = createLineView(context, inflater
			, context.getString(R.string.version_app)
			, packageInfo.versionName);
		linearLayout.addView(line, lp2);
		View line1 = createLineView(context, inflater
			, context.getString(R.string.vcode_app)
			, packageInfo.versionCode + "");
		linearLayout.addView(line1, lp2);
		// pVersion comes from FileActions.getPackageVersionInfo and is non-null when the package
		// is also installed; index 0 is the installed version and index 1 the signature-match
		// text. These rows appear only when installed is false.
		if (pVersion != null && !installed) {
			View instVer = createLineView(context, inflater
				, context.getString(R.string.inst_ver)
				, pVersion[0]);
			linearLayout.addView(instVer, lp2);
			View signEq = createLineView(context, inflater
				, context.getString(R.string.sign_match)
				, pVersion[1]);
			linearLayout.addView(signEq, lp2);
		}
		if (installed) {
			View instDate = createLineView(context, inflater
				, context.getString(R.string.inst_date)
				, StringUtil.formatDate(packageInfo.firstInstallTime));
			linearLayout.addView(instDate, lp2);
			View instUpdate = createLineView(context, inflater
				, context.getString(R.string.inst_update)
				, StringUtil.formatDate(packageInfo.lastUpdateTime));
			linearLayout.addView(instUpdate, lp2);
			String act = getLaunchActivityName(packageManager, applicationInfo.packageName);
			if (act != null) {
				View activityLaunch = createLineView(context, inflater
					, context.getString(R.string.act_launch)
					, act);
				linearLayout.addView(activityLaunch, lp2);
			}
		} else if (apkInfo.getLauncherActivity() != null) {
			View actLaunch = createLineView(context, inflater
				, context.getString(R.string.act_launch)
				, apkInfo.getLauncherActivity());
			linearLayout.addView(actLaunch, lp2);
		}
 		if (apkInfo.getAppName() != null) {
			View mAppName = createLineView(context, inflater
				, context.getString(R.string.mapp_name)
				, apkInfo.getAppName());
			linearLayout.addView(mAppName, lp2);
		}
		View packageName = createLineView(context, inflater
			, context.getString(R.string.pname_app)
			, applicationInfo.packageName);
		linearLayout.addView(packageName, lp2);
		// The split row appears for installed packages or when the manifest requires splits. With
		// several files or required splits it shows a " split " badge: white text on dark red,
		// with the span covering v.length() + 2 characters, which is the whole padded string.
		if (installed || split) {
			SpannableString spannableString;
			if (files.length > 1 || split) {
				String v = context.getString(R.string.split).toLowerCase();
				spannableString = new SpannableString(" " + v + " ");
				spannableString.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, v.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableString.setSpan(new BackgroundColorSpan(ColorUtils.getColor(context, R.color.dark_red)), 0, v.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				spannableString = new SpannableString(context.getString(R.string.no).toLowerCase());
			}
			View spl = createActionLineView(context, inflater
				, context.getString(R.string.split)
				, spannableString
				, (new CopyTextTask(context, spannableString))
				, null);
			linearLayout.addView(spl, lp2);
			if (installed) {
				// Only the DISABLED and DISABLED_USER states add the "disabled" row; the default
				// and enabled states add nothing.
				int as = packageManager.getApplicationEnabledSetting(applicationInfo.packageName);
				if (as == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || as == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
					View appDisabled = createLineView(context, inflater
						, context.getString(R.string.app_disabled)
						, context.getString(R.string.yes).toLowerCase());
					linearLayout.addView(appDisabled, lp2);
				}
			}
		}
		if (!splitLabel.isEmpty()) {
			View libs = createLineView(context, inflater
				, context.getString(R.string.lib_set)
				, ApkUtils.joinList(splitLabel, ", "));
			linearLayout.addView(libs, lp2);
		}
		if (minSdk > 0) {
			String minVer = minSdk + " (" + getAndroidVersionLabel(minSdk, true) + ")";
			View mSdk = createLineView(context, inflater
				, context.getString(R.string.mapp_minsdk)
				, minVer);
			linearLayout.addView(mSdk, lp2);
		}
		if (targetSdk > 0) {
			String tVer = targetSdk + " (" + getAndroidVersionLabel(targetSdk, true) + ")";
			View tSdk = createLineView(context, inflater
				, context.getString(R.string.mapp_targetsdk)
				, tVer);
			linearLayout.addView(tSdk, lp2);
		}
		// Negative locations are skipped, and the index is shifted by one, so location 0 reads
		// installLoc[1]. The installLocation array must therefore hold at least location + 2
		// entries.
		if (apkInfo.getInstallLocation() >= 0) {
			String[] installLoc = context.getResources().getStringArray(R.array.installLocation);
			View iloc = createLineView(context, inflater
				, context.getString(R.string.mapp_inLocation)
				, installLoc[(apkInfo.getInstallLocation() + 1)].toLowerCase());
			linearLayout.addView(iloc, lp2);
		}
		if (apkInfo.getSharedUserId() != null) {
			View userId = createLineView(context, inflater
				, "sharedUserId"
				, apkInfo.getSharedUserId());
			linearLayout.addView(userId, lp2);
		}
		View aPath = createClickableLineView(context, inflater
			, context.getString(R.string.path_app)
			, outputParent
			, new OpenParentTask(outputFiles, context));
		linearLayout.addView(aPath, lp2);
		// Only installed packages with several files give the size row a long-press action, which
		// lists every file through FileListTask.
		Runnable cl = null;
		if (installed) {
			if (files.length > 1) {
				cl = new FileListTask(files, context, applicationInfo, packageManager);
			}
			DataDirTask dataDirTask = new DataDirTask(context, applicationInfo);
			View dataDir = createClickableLineView(context, inflater
				, context.getString(R.string.data_dir)
				, applicationInfo.dataDir
				, dataDirTask);
			linearLayout.addView(dataDir, lp2);
			View uid = createLineView(context, inflater
				, context.getString(R.string.app_uid)
				, String.valueOf(applicationInfo.uid));
			linearLayout.addView(uid, lp2);
			String installerPackageName = packageManager.getInstallerPackageName(applicationInfo.packageName);
			if (!StringUtil.isEmpty(installerPackageName)) {
				View installer = createLineView(context, inflater
					, context.getString(R.string.installer)
					, installerPackageName);
				linearLayout.addView(installer, lp2);
			}
		}
		View size2 = createClickableLineView(context, inflater
				, context.getString(deletable[0] ? R.string.size_label : R.string.apk_size_label)
				, deletable[0] ? size : apkSize
				, cl);
		linearLayout.addView(size2, lp2);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.a(applicationInfo.loadLabel(packageManager));
		builder.setIcon(applicationInfo.loadIcon(packageManager));
		builder.b(scrollView1);
		// Both texts are passed with null listeners. ApkDialogShowListener later sets
		// ApkDialogPrimaryClick directly on the positive button, which replaces the dialog's own
		// auto-dismiss click for that button.
		if (installed) {
			builder.a(R.string.extract, (DialogInterface.OnClickListener) null);
		} else {
			builder.a(R.string.install, (DialogInterface.OnClickListener) null);
		}
		// Removes the temporary unpacked APK on cancel. CancelClickListener calls cancel rather
		// than dismiss precisely so this listener runs.
		builder.setOnCancelListener(new DeleteOnCancelListener(deletable, files));
		builder.b(R.string.cancel, new CancelClickListener());
		builder.c(R.string.mshow_more_options, (DialogInterface.OnClickListener) null);
		final AlertDialog apkInfoDialog = builder.b();
		final ManifestReader applicationAp = apkInfo;
		final File[] fFiles = files;
		apkInfoDialog.setOnShowListener(
			new ApkDialogShowListener(apkInfoDialog, deletable, installed, context
				, packageManager, packageInfo, fFiles, applicationInfo, outputFiles
				, pVersion, applicationAp)
			);
		new Handler().postDelayed(new PostedDialogShow(apkInfoDialog), 100L);
	}
	
	/**
	 * menuId values are string resource ids reused as action codes, chosen by
	 * ApkDialogActionClick. files is whichever array that menu selected: the in-place APKs, or the
	 * bundle for unpacked files. encryptTypes starts as {1, 3}; only the sign case changes its
	 * second slot, and SignTask passes encryptTypes[0] to Signer.loadKeys.
	 */
	private static void handleFileAction(final Context context, File[] output
			, final ManifestReader apkInfo, int menuId, final AlertDialog apkInfoDialog
			, List<ActivityInfo2> actList) {
		File[] files = output;
		int alId = menuId;
		int[] encryptTypes = {
				1
				, 3
		};
		switch (alId) {
		    case R.string.permissions: 
				PermissionAdapter permissionAdapter = new PermissionAdapter(context, apkInfo.getPermissions(), false);
				CustomListView customListView1 = new CustomListView(context);
				customListView1.setDivider(null);
				customListView1.setDividerHeight(0);
				customListView1.setFastScrollEnabled(true);
				customListView1.setAdapter(permissionAdapter);
				int permCount = apkInfo.getPermissions().size();
				new AlertDialog.Builder(context)
					.a(context.getString(R.string.permissions) + " (" + permCount + ")")
					.b(customListView1)
					.a(R.string.close_cur, (DialogInterface.OnClickListener) null)
					.b()
					.show();
				break;
			case R.string.act_list: {
				// A null or empty activity list only shows the "empty" message and opens no
				// dialog.
				if (actList == null || actList.isEmpty()) {
				    StringUtil.showMessage(context, R.string.empty);
					break;
				}
				View viewActivity = LayoutInflater.from(context).inflate(R.layout.act_list, null);
				MActList mActList = (MActList) viewActivity.findViewById(R.id.actlistListView1);
				mActList.setPackage(apkInfo.getPackageName());
				mActList.setActivities(actList);
				EditText editActSearch = (EditText) viewActivity.findViewById(R.id.actlistEditText1);
				editActSearch.addTextChangedListener(new ListFilterWatcher(mActList));
				final AlertDialog customDialog = new AlertDialog.Builder(context)
					.a(context.getString(R.string.act_list) + " (" + actList.size() + ")")
					.b(viewActivity)
					.a(R.string.close_cur, (DialogInterface.OnClickListener) null)
					.b();
				// The list gets its hosting dialog, so the list code can refer to the dialog after
				// it is shown.
				mActList.setDialog(customDialog);
				customDialog.show();
			} break;
		    case R.string.launch_app: 
			    launchApp(context, apkInfo.getPackageName());
				break;
			case R.string.about: 
				openAppSettings(context, apkInfo.getPackageName());
				break;
			case R.string.gplay: 
				openPlayStore(context,apkInfo.getPackageName());
				break;
			case R.string.install_sign: 
                // Mode 2 of FileActions.processFile is applied to the first file, after which the
                // info dialog is cancelled, which also deletes any temporary APK.
                FileActions.processFile(context, files[0], null, 2, false);
				apkInfoDialog.cancel();
				break;
			case R.string.sign: {
				encryptTypes[1] = 2;
				Runnable signTask = new SignTask(context, encryptTypes, files);
				apkInfoDialog.cancel();
				// With the custom signature preference, the sign dialog receives signTask and
				// encryptTypes and decides when to run it. Otherwise signing is posted after 100
				// ms, letting the cancelled info dialog close first.
				if (Prefs.getBoolean(context, "custom_signature_file", false)) {
					FileActions.showSignDialog(context, encryptTypes, signTask, null);
				} else {
					Handler handler = new Handler();
					handler.postDelayed(signTask, 100L);
				}
			} break;
		    case R.string.verify: {
				VectorHelper vectorHelper = new VectorHelper(context);
				vectorHelper.setFile(files[0]);
				try {
					vectorHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files[0]);
				} catch (RejectedExecutionException e) {
					StringUtil.showMessage(context, R.string.error_try_again);
				}
			} break;
		    case R.string.delete: 
				uninstallPackage(context, apkInfo.getPackageName());
				apkInfoDialog.cancel();
				break;
			case R.string.decompile: {
				// Opens the decode-options dialog for these files with no browser callback and no
				// explicit output path.
				showDecompileDialog(context, null, files, files[0].getName(), null);
			} break;
			case R.string.mantisplit:
				// Mode 0 of FileActions.processFile on the first file, then the info dialog is
				// cancelled.
				FileActions.processFile(context, files[0], null, 0, false);
				apkInfoDialog.cancel();
				break;
		    case R.string.properties: 
				runFileAnalysis(context, files[0], null);
				break;
			case R.string.previewf: {
				try {
					// The temp-file prefix comes from the APK name with whitespace turned into
					// underscores, passed through toFileName and suffixed "_AndroidManifest_",
					// which keeps it well over the three-character minimum createTempFile
					// requires. The file is written to the default temp directory with the
					// manifest reader's text form and opened in MainActivity.
					File manifest = File.createTempFile(
						StringUtil
							.toFileName(files[0].getName().replaceAll("\\s", "_"))
							+ "_" + "AndroidManifest_", ".xml");
					ResourceUtils.writeText(manifest, apkInfo.toString());
					MainActivity.getInstance().openFile(manifest, true);
				} catch (Exception e) {
				    StringUtil.showMessage(context,
					             context.getString(R.string.errorf, e.getMessage()));
				}
				apkInfoDialog.cancel();
			} break;
		}
	}


	public static boolean isSignedByApp(Context context) {
		return isSignedByAppVariant(context, false);
	}

	/**
	 * A missing marker file answers false without reading; otherwise a path counts as marked only
	 * on an exact line match.
	 */
	public static boolean isFileMarked(Context context, String path) {
		File file = new File(context.getCacheDir(), ".marked_files");
		return !file.exists() ? false
				: ResourceUtils.readLines(file)
				.contains(path);
	}

	/**
	 * True only when the signature lookup returned the exact marker label, so lookup failures and
	 * mismatches both give false.
	 */
	public static boolean isSignedByAppVariant(Context context, boolean debug) {
		return getAppSignatureVariant(context, debug)
				.equals(appSignatureLabel());
	}

	/**
	 * Compares with equals on each element, so elements must be non-null; a null str never matches
	 * and returns false.
	 */
	public static boolean containsString(String[] array, String str) {
		boolean found = false;
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(str)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * The preference value "default" triggers detection: the locale's country code, then the
	 * network country ISO when that is empty, then "en" when it is null, cut to two letters. The
	 * result is stored lowercase so later calls skip detection. A code missing from values_lang
	 * returns "en" without changing the stored value; e.g. country "RU" gives "ru" if listed.
	 */
	public static String getLanguageCode(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String lang = prefs.getString("lang", "default");
		if (lang.equals("default")) {
			lang = context.getResources().getConfiguration().locale.getCountry();
			if (lang == null || lang.equals("")) {
				lang = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
			}
			if (lang == null) {
				lang = "en";
			}
			if (lang.length() > 2) {
				lang = lang.substring(0, 2);
			}
			prefs.edit().putString("lang", lang.toLowerCase()).commit();
		}
		if (!containsString(context.getResources().getStringArray(R.array.values_lang), lang.toLowerCase())) {
			lang = "en";
		}
		return lang.toLowerCase();
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context. Any failure, such as no
	 * settings activity, shows failed_openset instead.
	 */
	public static void openAppSettings(Context context, String packageName) {
		try {
			Intent appSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
			appSettings.addCategory(Intent.CATEGORY_DEFAULT);
			appSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(appSettings);
        } catch (Exception e) {
            StringUtil.showMessage(context,
                         context.getString(R.string.failed_openset));
        }
	}
	
	/**
	 * API 29 and below always report true. Above 29, Environment.isExternalStorageManager is
	 * invoked by reflection, and any exception leaves the answer false. A ClassNotFoundException
	 * is rethrown as NoClassDefFoundError, an Error that the outer catch(Exception) does not
	 * catch.
	 */
	public static boolean hasAllFilesAccess() {
		boolean canAccess = true;
		if (Build.VERSION.SDK_INT > 29) {
			canAccess = false;
			try {
				try {
					Class<?> v1 = Class.forName(android.os.Environment.class.getName());
					Class<?> v2 = Class.forName(v1.getName());
					Method method = v2.getDeclaredMethod("isExternalStorageManager");
					method.setAccessible(true);
					Object invoke = method.invoke(null);
					canAccess = (Boolean)invoke;
				} catch (final ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			} catch (Exception e) {}
		}
		return canAccess;
	}
	
	/**
	 * Thresholds are the standard density buckets 120, 160, 213, 240, 320 and 480 dpi, with each
	 * bucket inclusive at its top. A 420 dpi screen is above 320 and at most 480, so it gives
	 * "XXHDPI", and 640 dpi falls through to "XXXHDPI".
	 */
	public static String getDensityName(Context context) {
		final float density = context.getResources().getDisplayMetrics().densityDpi;
		if (density <= 0x78) {
			return "LDPI";
		}
		if (density <= 0xA0) {
			return "MDPI";
		}
		if (density <= 0xD5) {
			return "TVDPI";
		}
		if (density <= 0xF0) {
			return "HDPI";
		}
		if (density <= 0x140) {
			return "XHDPI";
		}
		if (density <= 0x1E0) {
			return "XXHDPI";
		}
        return "XXXHDPI";
	}
	
	/**
	 * Returns false when startActivity throws, e.g. ActivityNotFoundException when nothing handles
	 * the URI; openPlayStore uses that to choose its fallback.
	 */
	public static boolean openUrl(Context context, String url) {
		boolean opened = false;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(url));
			context.startActivity(intent);
			opened = true;
		} catch (Exception e) {}
		return opened;
	}
	
	/**
	 * Reads both Settings action constants by reflection and returns them as {app-specific action,
	 * all-files action}. If either field is missing, the literal action strings are returned in
	 * the same order. ScopedStorageOkListener tries index 0 with a package URI first, then index
	 * 1. A ClassNotFoundException escapes as NoClassDefFoundError.
	 */
	public static String[] getAllFilesPermissionActions() {
		String[] actions;
		try {
			try {
				Class<?> settings = Class.forName(Settings.class.getName());
				Field appField = settings.getDeclaredField("ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
				appField.setAccessible(true);
				Field allField = settings.getDeclaredField("ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION");
				allField.setAccessible(true);
				String action2 = (String)appField.get(settings);
				String action1 = (String)allField.get(settings);
				actions = new String[]{action2, action1};
			} catch (final ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		} catch (Exception e) {
			actions = new String[]{
				"android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION"
				, "android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"};
		}
		return actions;
	}
	
	/**
	 * A package with no launcher intent shows launch_fail; any other failure shows the generic
	 * error.
	 */
	public static void launchApp(Context context, String packageName) {
		try {
			PackageManager packageManager = context.getPackageManager();
			Intent launch = packageManager
				.getLaunchIntentForPackage(packageName);
			if (launch != null) {
				launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launch);
			} else {
				StringUtil.showMessage(context, context.getString(R.string.launch_fail));
			}
		} catch (Exception e) {
			StringUtil.showMessage(context, context.getString(R.string.error));
		}
	}
	
	/**
	 * False when the service is unavailable or no network is active; a network that is still
	 * connecting counts as available.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm =
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
		} else return false;
	}
	
	/**
	 * This app and its ".unapkm" variant are sent to their settings screen rather than to the
	 * uninstall dialog. EXTRA_RETURN_RESULT asks the uninstaller to report a result, and NEW_TASK
	 * allows a non-activity context.
	 */
	public static void uninstallPackage(Context context, String packageName) {
		if (packageName.equals(context.getPackageName()) || (packageName.equals(context.getPackageName() + ".unapkm"))) {
			openAppSettings(context, packageName);
		} else {
			try {
				Intent intent = new Intent(Intent.ACTION_DELETE);
				intent.setData(Uri.parse("package:" + packageName));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The "system_theme" preference defaults to true, and then only an explicit night mode gives
	 * false, so an undefined or "no" night mode counts as light. With system_theme off, the
	 * "light_theme" preference decides, defaulting to true.
	 */
	public static boolean isLightTheme(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean systemTheme = preferences.getBoolean("system_theme", true);
		if (!systemTheme) {
			return preferences.getBoolean("light_theme", true);
		} else {
			int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
			if (mode == Configuration.UI_MODE_NIGHT_YES) return false;
		}
		return true;
	}

	/**
	 * Tries the market: scheme first and falls back to the web page only when no app handles it.
	 */
	public static void openPlayStore(Context context, String packageName) {
		if (!openUrl(context, "market://details?id=" + packageName)) {
			openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
		}
	}
	
	/**
	 * Same as getPermissionLabel, but reads the preference through the given context instead of
	 * MainActivity.
	 */
	public static String getPermissionTextFor(Context context, String perm) {
		return getPermissionText(context.getPackageManager(), perm, Prefs.getBoolean(context, "short_perm_description", false));
	}
	
	public static List<ActivityInfo2> listLaunchActivitiesFor(Context context, String packageName) {
		return listLaunchActivities(context, context.getPackageManager(), packageName);
	}
	
	/**
	 * Runnable posted through a Handler to show the dialog in a later message instead of during
	 * construction.
	 */
	private static class PostedDialogShow
		implements Runnable {
		private final AlertDialog dialog;
		PostedDialogShow(AlertDialog dialog) {
			this.dialog = dialog;
		}
		@Override
		public void run() {
			dialog.show();
		}
	}
	private static class PostedDialogShowChecksum implements Runnable {
		private final AlertDialog dialog;
		PostedDialogShowChecksum(AlertDialog dialog) {
			this.dialog = dialog;
		}
		@Override
		public void run() {
			dialog.show();
		}
	}
	
	private static class PostedDialogShowDecompile implements Runnable {
		private final AlertDialog dialog;
		PostedDialogShowDecompile(AlertDialog dialog) {
			this.dialog = dialog; 
		}
		@Override
		public void run() {
			dialog.show();
		}
	}
	
	private static class PostedDialogShowExtract
    implements Runnable {
		private final AlertDialog dialog;
		PostedDialogShowExtract(AlertDialog dialog) {
			this.dialog = dialog; 
		}
		@Override
		public void run() {
			dialog.show();
		}
	}
	
	/**
	 * Toggles between masked input (the PasswordTransformationMethod singleton) and plain input,
	 * swapping the icon to match the theme. Focus is requested again and the cursor moved to the
	 * end, so typing resumes after the last character once the transformation changes.
	 */
	private static class PasswordToggleListener
    implements View.OnClickListener {
		private final EditText editText;
		private final ImageView imageView;
		PasswordToggleListener(EditText editText, ImageView imageView) {
			this.editText = editText; 
			this.imageView = imageView; 
		}
		@Override
		public void onClick(View view) {
			TransformationMethod method = editText.getTransformationMethod();
			if (method.equals(PasswordTransformationMethod.getInstance())) {
				if (Prefs.lightTheme) {
					imageView.setImageResource(R.drawable.ic_pass_hide);
				} else {
					imageView.setImageResource(R.drawable.ic_pass_hide_dark);
				}
				editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			} else {
				if (Prefs.lightTheme) {
					imageView.setImageResource(R.drawable.ic_pass_visible); 
				} else {
					imageView.setImageResource(R.drawable.ic_pass_visible_dark); 
				}
				editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			editText.requestFocus();
			editText.setSelection(editText.getText().length());
		}
	}
	
	/**
	 * Copies the row's value text to the clipboard on tap.
	 */
	private static class ToastTextTask implements Runnable {
		private final Context context;
		private final CharSequence label;
		ToastTextTask(Context context, CharSequence label) {
			this.context = context;
			this.label = label;
		}
		@Override
		public void run() {
		     StringUtil.copyToClipboard(context, label.toString());
		}
	}
	
	/**
	 * Same clipboard copy as ToastTextTask, used by clickable rows.
	 */
	private static class ToastTextLaterTask implements Runnable {
		private final Context context;
		private final CharSequence str;
		ToastTextLaterTask(Context context, CharSequence str) {
			this.context = context;
			this.str = str;
		}
		@Override
		public void run() {
			StringUtil.copyToClipboard(context, str.toString());
		}
	}
	
	private static class RunnableClickListener implements View.OnClickListener {
		private final Runnable runnable;
		RunnableClickListener(Runnable runnable) {
			this.runnable = runnable;
		}
		@Override
		public void onClick(View view) {
			runnable.run();
		}
	}
	
	/**
	 * Returning true consumes the long press, so the row's tap action does not also fire.
	 */
	private static class RunnableLongClickListener implements View.OnLongClickListener {
		private final Runnable runnable;
		RunnableLongClickListener(Runnable runnable) {
			this.runnable = runnable;
		}
		@Override
		public boolean onLongClick(View view) {
			runnable.run();
			return true;
		}
	}
	
	private static class DecompileClickListener
	implements DialogInterface.OnClickListener {
		private final Context context;
		private final FileBrowser callback;
		private final String outputP;
		private final CheckBox checkRes;
		private final CheckBox checkDex;
		private final CheckBox checkDexSrc;
		private final Spinner resMode;
		private final CheckBox checkNomedia;
		private final File[] files;
		DecompileClickListener(Context context, FileBrowser callback, String outputP
				, CheckBox checkRes, CheckBox checkDex, CheckBox checkDexSrc, Spinner resMode
				, CheckBox checkNomedia, File[] files) {
			this.context = context;
			this.callback = callback;
			this.outputP = outputP;
			this.checkRes = checkRes;
			this.checkDex = checkDex;
			this.checkDexSrc = checkDexSrc;
			this.resMode = resMode;
			this.checkNomedia = checkNomedia;
			this.files = files;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			DecompileTask task = new DecompileTask(context, callback, outputP);
			task.setDecodeRes(checkRes.isChecked());
			task.setDecodeDex(checkDex.isChecked());
			task.setDecodeDexSrc(checkDex.isChecked() && checkDexSrc.isChecked());
			task.setResMode(resMode.getSelectedItemPosition());
			task.setAddNomedia(checkNomedia.isChecked());
			Prefs.putBoolean(context, "dcode_rs", checkRes.isChecked());
			Prefs.putBoolean(context, "dcode_dx", checkDex.isChecked());
			Prefs.putBoolean(context, "add_nomedia", checkNomedia.isChecked());
			if (checkRes.isChecked())
				Prefs.putInt(context, "dcode_mrs", resMode.getSelectedItemPosition());
			try {
				// A saturated thread pool throws RejectedExecutionException; the user is told to
				// retry and the dialog still closes.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
			} catch (RejectedExecutionException e) {
			    StringUtil.showMessage(context, R.string.error_try_again);
			}
			dialog.dismiss();
		}
	}
	
	/**
	 * Enforces the dialog's rules on every checkbox click: the positive button needs resource or
	 * dex decoding or both, the dex-source box is usable only with dex, and the mode spinner only
	 * with resources. buttons[0] is null until the dialog has shown, hence the guard.
	 */
	private static class DecompileCheckListener
	implements View.OnClickListener {
		private final Button[] buttons;
		private final CheckBox checkRes;
		private final CheckBox checkDex;
		private final CheckBox checkDexSrc;
		private final Spinner resMode;
		DecompileCheckListener(Button[] buttons, CheckBox checkRes, CheckBox checkDex
				, CheckBox checkDexSrc, Spinner resMode) {
			this.buttons = buttons;
			this.checkRes = checkRes;
			this.checkDex = checkDex;
			this.checkDexSrc = checkDexSrc;
			this.resMode = resMode;
		}
		@Override
		public void onClick(View view) {
			if (buttons[0] != null) {
				buttons[0].setEnabled(checkRes.isChecked() || checkDex.isChecked());
			} 
			checkDexSrc.setEnabled(checkDex.isChecked());
			resMode.setEnabled(checkRes.isChecked());
		}
	}
	
	private static class DecompileDialogShowListener 
	implements DialogInterface.OnShowListener {
		private final Button[] buttons;
		private final AlertDialog dialog;
		private final CheckBox checkRes;
		private final CheckBox checkDex;
		private final CheckBox checkDexSrc;
		private final Spinner resMode;
		DecompileDialogShowListener(Button[] buttons, AlertDialog dialog, CheckBox checkRes
				, CheckBox checkDex, CheckBox checkDexSrc, Spinner resMode) {
			this.buttons = buttons;
			this.dialog = dialog;
			this.checkRes = checkRes;
			this.checkDex = checkDex;
			this.checkDexSrc = checkDexSrc;
			this.resMode = resMode;
		}
		@Override
		public void onShow(DialogInterface dialogInterface) {
			buttons[0] = dialog.a(DialogInterface.BUTTON_POSITIVE);
			buttons[0].setEnabled(checkRes.isChecked() || checkDex.isChecked());
			checkDexSrc.setEnabled(checkDex.isChecked());
			resMode.setEnabled(checkRes.isChecked());
		}
	}
	
	/**
	 * Uses cancel rather than dismiss so that the dialog's OnCancelListener, e.g.
	 * DeleteOnCancelListener, runs.
	 */
	private static class CancelClickListener
	implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	}
	
	/**
	 * Gathers the checked names and maps them back to files by name; with none checked the dialog
	 * just closes. Several files go to ExtractSplitsTask with outP as the base name. A single file
	 * goes to ExtractApkTask named outP + "_" + its name, e.g. "Notes_v2.1(15)_base.apk".
	 */
	private static class ExtractClickListener
	    implements DialogInterface.OnClickListener {
		private final File[] files;
		private final Context context;
		private final String outP;
		private final boolean data;
		ExtractClickListener(File[] files, Context context, String outP, boolean data) {
			this.files = files;
			this.context = context;
			this.outP = outP;
			this.data = data;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			List<File> aFiles = new ArrayList<File>();
			ListView listView = ((AlertDialog) dialog).a();
			for (int i = 0; i < listView.getCount(); i++) {
				if (listView.isItemChecked(i)) {
					for (int j = 0; j < files.length; j++) {
						if (files[j].getName().equals((String)listView.getItemAtPosition(i))) {
							aFiles.add(files[j]);
						}
					}
				}
			}
			if (aFiles.isEmpty()) {
				dialog.dismiss();
				return;
			}
			File[] tFiles = aFiles.toArray(new File[aFiles.size()]);
			try {
				if (tFiles.length > 1) {
					new ExtractSplitsTask(context, outP, data, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tFiles);
				} else {
					new ExtractApkTask(context, outP + "_" + tFiles[0].getName(), data, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tFiles);
				}
			} catch (RejectedExecutionException e) {
				StringUtil.showMessage(context, R.string.error_try_again);
			}
			dialog.dismiss();
		}
	}
	
	/**
	 * On show, every item is checked and the positive button enabled, matching that state. Item
	 * taps re-evaluate the button, a tap on the neutral button inverts the selection, and a long
	 * press on it selects everything.
	 */
	private static class ExtractDialogShowListener
		implements DialogInterface.OnShowListener {
		private final AlertDialog dialog;
		ExtractDialogShowListener(AlertDialog dialog) {
			this.dialog = dialog;
		}
		@Override
		public void onShow(DialogInterface dialog) {
			final Button positive = this.dialog.a(DialogInterface.BUTTON_POSITIVE);
			positive.setEnabled(true);
			final ListView listview = this.dialog.a();
			for (int i = 0; i < listview.getCount(); i++) {
				listview.setItemChecked(i, true);
			}
			listview.setOnItemClickListener(new ExtractItemClickListener(listview, positive));
			final Button neutral = this.dialog.a(DialogInterface.BUTTON_NEUTRAL);
			neutral.setOnClickListener(new ExtractSelectAllListener(listview, positive));
			neutral.setOnLongClickListener(new ExtractSelectToggleListener(listview, positive));
		}
		/**
		 * The positive button is enabled exactly when at least one item is checked after the tap.
		 */
		private class ExtractItemClickListener
		implements AdapterView.OnItemClickListener {
			private final ListView listview;
			private final Button positive;
			ExtractItemClickListener(ListView listview, Button positive) {
				this.listview = listview;
				this.positive = positive;
			}
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				for (int i = 0; i < listview.getCount(); i++) {
					if (listview.isItemChecked(i)) {
						positive.setEnabled(true);
						return;
					}
				}
				positive.setEnabled(false);
			}
		}
		// Inverts the current selection
		private class ExtractSelectAllListener implements View.OnClickListener {
			private final ListView listview;
			private final Button positive;
			ExtractSelectAllListener(ListView listview, Button positive) {
				this.listview = listview;
				this.positive = positive;
			}
			@Override
			public void onClick(View v) {
				// atl ends true when some item was unchecked before inverting, so at least one is
				// checked afterwards. With three items all checked, all become unchecked, atl
				// stays false and the positive button is disabled.
				boolean atl = false;
				for (int i = 0; i < listview.getCount(); i++) {
					boolean checked = listview.isItemChecked(i);
					listview.setItemChecked(i, !checked);
					if (!checked) atl = true;
				}
				positive.setEnabled(atl);
			}
		}
		// Selects every item
		private class ExtractSelectToggleListener 
		implements View.OnLongClickListener {
			private final ListView listview;
			private final Button positive;
			ExtractSelectToggleListener(ListView listview, Button positive) {
				this.listview = listview;
				this.positive = positive;
			}
			@Override
			public boolean onLongClick(View view) {
				// Re-checks all items and enables the positive button, since at least one item is
				// now checked.
				for (int i = 0; i < listview.getCount(); i++) {
					listview.setItemChecked(i, true);
				}
				positive.setEnabled(true);
				return true;
			}
		}
	}
	
	/**
	 * Deletes only files[0], the temporary unpacked APK, and only when deletable is set; the
	 * bundle at outputFiles[0] is never touched.
	 */
	private static class DeleteOnCancelListener 
	implements DialogInterface.OnCancelListener {
		private final boolean[] deletable;
		private final File[] files;
		DeleteOnCancelListener(boolean[] deletable, File[] files) {
			this.deletable = deletable;
			this.files = files;
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			if (deletable[0]) {
				files[0].delete();
			}
		}
	}
	
	/**
	 * Opens the per-app all-files access screen with a package URI first. If that start throws, it
	 * opens the general all-files screen, and only if that also fails shows an error. The prompt
	 * is then cancelled either way.
	 */
	private static class ScopedStorageOkListener
	implements DialogInterface.OnClickListener {
		private final Activity activity;
		ScopedStorageOkListener(Activity activity) {
			this.activity = activity;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String[] actions = getAllFilesPermissionActions();
			try {
				Intent intent = new Intent(actions[0]);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setData(Uri.parse(String.format("package:%s", activity.getPackageName())));
				activity.startActivity(intent);
			} catch (Exception e) {
				try {
					Intent intent = new Intent();
					intent.setAction(actions[1]);
					activity.startActivity(intent);
				} catch (Exception e1) {
				    StringUtil.showMessage(activity, R.string.error);
				}
			}
			dialog.cancel();
		}
	}
	
	/**
	 * Stores "new_scoped_storage_dialog" as false, which other code reads to stop showing this
	 * prompt.
	 */
	private static class ScopedStorageDismissListener
	implements DialogInterface.OnClickListener {
		private final Activity activity;
		ScopedStorageDismissListener(Activity activity) {
			this.activity = activity;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Prefs.putBoolean(activity, "new_scoped_storage_dialog", false);
			dialog.dismiss();
		}
	}
	
	/**
	 * Handles the positive button in three modes. For installed packages it saves the APKs:
	 * several files open the extract dialog, and one file is written directly. For an unpacked
	 * bundle it runs mode 1 of FileActions.processFile on the bundle. For other files it installs
	 * directly below API 21, and otherwise offers a popup with standard and session install.
	 */
	private static class ApkDialogPrimaryClick
	implements View.OnClickListener {
		private final boolean installed;
		private final Context context;
		private final PackageManager packageManager;
		private final PackageInfo packageInfo;
		private final File[] files;
		private final ApplicationInfo applicationInfo;
		private final AlertDialog apkInfoDialog;
		private final boolean[] deletable;
		private final File[] outputFiles;
		ApkDialogPrimaryClick(boolean installed, Context context
				, PackageManager packageManager, PackageInfo packageInfo
				, File[] files, ApplicationInfo applicationInfo, AlertDialog apkInfoDialog
				, boolean[] deletable, File[] outputFiles) {
			this.installed = installed;
			this.context = context; 
			this.packageManager = packageManager; 
			this.packageInfo = packageInfo; 
			this.files = files; 
			this.applicationInfo = applicationInfo; 
			this.apkInfoDialog = apkInfoDialog; 
			this.deletable = deletable; 
			this.outputFiles = outputFiles; 
		}
		@Override
		public void onClick(View view) {
			if (installed) {
				try {
					// The "apk_name_tpl" template is filled by StringUtil.formatApkName. If
					// building ApkInfo or formatting fails, it falls back to label_vVersion(code),
					// e.g. label "Notes", version "2.1", code 15 give "Notes_v2.1(15)".
					String tplApkName = Prefs.getString(context, "apk_name_tpl", "{LABEL}_v{VERSION}({CODE})");
					String fName;
					try {
						ApkInfo apkInfo = new ApkInfo(context, packageManager, packageInfo, files[0]);
						fName = StringUtil.formatApkName(apkInfo, tplApkName);
					} catch (Exception e) {
						fName = applicationInfo.loadLabel(packageManager) + "_v" + packageInfo.versionName + "(" + packageInfo.versionCode + ")";
					}
					if (files.length > 1) {
						showExtractDialog(context, files, StringUtil.toFileName(fName), fName, false);
					} else {
						try {
							new ExtractApkTask(context, StringUtil.toFileName(fName) + ".apk", false, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
						} catch (RejectedExecutionException e) {
							StringUtil.showMessage(context, R.string.error_try_again);
						}
					}
				} catch (Exception e) {
				    StringUtil.showMessage(context,
					             context.getString(R.string.errorf, e.getMessage()));
				}
				// Cancelled even after an error toast, so the info dialog always closes after an
				// extraction attempt.
				apkInfoDialog.cancel();
			} else if (deletable[0]) {
				FileActions.processFile(context, outputFiles[0], null, 1, false);
				apkInfoDialog.cancel();
			} else if (Build.VERSION.SDK_INT < 21) {
				FileActions.installApk(context, files[0], false);
				apkInfoDialog.cancel();
			} else {
				PopupMenu popupMenu = new PopupMenu(context, view);
				// The "menu_position" preference value "0" selects Gravity.LEFT, and any other
				// value selects Gravity.RIGHT.
				popupMenu.a(Prefs.getString(context, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);
				popupMenu.a().add(0, 1010, 0, R.string.install).setOnMenuItemClickListener(new InstallMenuListener(context, files, apkInfoDialog));
				popupMenu.a().add(0, 1011, 0, R.string.install_session).setOnMenuItemClickListener(new InstallSessionMenuListener(context, files, apkInfoDialog));
				popupMenu.c();
			}
		}
		/**
		 * Installs files[0] without a session, then cancels the info dialog; returning true
		 * consumes the click.
		 */
		private class InstallMenuListener 
		implements MenuItem.OnMenuItemClickListener {
			private final Context context;
			private final File[] files;
			private final AlertDialog apkInfoDialog;
			InstallMenuListener(Context context, File[] files, AlertDialog apkInfoDialog) {
				this.context = context;
				this.files = files;
				this.apkInfoDialog = apkInfoDialog;
			}
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				FileActions.installApk(context, files[0], false);
				apkInfoDialog.cancel();
				return true;
			}
		}
		/**
		 * Same as InstallMenuListener but passes true to installApk for a session install.
		 */
		private class InstallSessionMenuListener
		implements MenuItem.OnMenuItemClickListener {
			private final Context context;
			private final File[] files;
			private final AlertDialog apkInfoDialog;
			InstallSessionMenuListener(Context context, File[] files, AlertDialog apkInfoDialog) {
				this.context = context;
				this.files = files;
				this.apkInfoDialog = apkInfoDialog;
			}
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				FileActions.installApk(context, files[0], true);
				apkInfoDialog.cancel();
				return true;
			}
		}
	}
	
	/**
	 * Builds parallel lists of titles and string-resource ids, so list position maps to an action
	 * code for handleFileAction; both lists must gain entries in the same order. A single in-place
	 * APK gets file actions on itself. An unpacked bundle gets install-with-sign (API 21+) and the
	 * mantisplit action on the bundle. Several in-place APKs get no file actions.
	 */
	private static class ApkDialogActionClick
	implements View.OnClickListener {
		private final boolean[] deletable;
		private final File[] files;
		private final Context context;
		private final File[] outputFiles;
		private final String[] pVersion;
		private final PackageManager packageManager;
		private final ManifestReader apkInfo;
		private final AlertDialog apkInfoDialog;
		ApkDialogActionClick(boolean[] deletable, File[] files, Context context, File[] outputFiles
				, String[] pVersion, PackageManager packageManager, ManifestReader apkInfo, AlertDialog apkInfoDialog) {
			this.deletable = deletable;
			this.files = files;
			this.context = context; 
			this.outputFiles = outputFiles; 
			this.pVersion = pVersion; 
			this.packageManager = packageManager; 
			this.apkInfo = apkInfo;
			this.apkInfoDialog = apkInfoDialog; 
		}
		@Override
		public void onClick(View view) {
			File[] outputFiles2;
			List<String> menuTitles = new ArrayList<String>();
			final List<Integer> menuId = new ArrayList<Integer>();
			if (!deletable[0] && files.length == 1) {
				outputFiles2 = files;
				menuTitles.add(context.getString(R.string.decompile));
				menuId.add(new Integer(R.string.decompile));
				menuTitles.add(context.getString(R.string.sign));
				menuId.add(new Integer(R.string.sign));
				menuTitles.add(context.getString(R.string.verify));
				menuId.add(new Integer(R.string.verify));
			} else if (deletable[0]) {
				outputFiles2 = outputFiles;
				if (Build.VERSION.SDK_INT >= 21) {
					menuTitles.add(context.getString(R.string.install_sign));
					menuId.add(new Integer(R.string.install_sign));
				}
				menuTitles.add(context.getString(R.string.mantisplit));
				menuId.add(new Integer(R.string.mantisplit));
			} else {
				outputFiles2 = files;
			}
			List<ActivityInfo2> actList;
			// When pVersion is non-null, package actions are added. A NameNotFoundException from
			// listActivities leaves actList null and drops only the activity entry; settings,
			// launch and delete are still added.
			if (pVersion != null) {
				try {
					actList = listActivities(context, packageManager, apkInfo.getPackageName());
					if (!actList.isEmpty()) {
						menuTitles.add(context.getString(R.string.act_list));
						menuId.add(new Integer(R.string.act_list));
					}
				} catch (Exception ignored) {
					actList = null;
				}
				menuTitles.add(context.getString(R.string.about));
				menuId.add(new Integer(R.string.about));
				menuTitles.add(context.getString(R.string.launch_app));
				menuId.add(new Integer(R.string.launch_app));
				menuTitles.add(context.getString(R.string.delete));
				menuId.add(new Integer(R.string.delete));
			} else {
				actList = null;
			}
			if (!apkInfo.getPermissions().isEmpty()) {
				menuTitles.add(context.getString(R.string.permissions));
				menuId.add(new Integer(R.string.permissions));
			}
			// The manifest preview, Play Store and properties entries are always present, so the
			// menu is never empty.
			menuTitles.add(context.getString(R.string.previewf, "AndroidManifest.xml"));
			menuId.add(new Integer(R.string.previewf));
			menuTitles.add(context.getString(R.string.gplay));
			menuId.add(new Integer(R.string.gplay));
			menuTitles.add(context.getString(R.string.properties));
			menuId.add(new Integer(R.string.properties));
			final File[] fOutputFiles2 = outputFiles2;
			final List<ActivityInfo2> la2 = actList;
			AlertDialog dialog = new AlertDialog.Builder(context)
					.setItems(menuTitles.toArray(new String[menuTitles.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Resolves the tapped position through menuId and dispatches; the menu
						// closes afterwards whatever the action did.
						handleFileAction(context, fOutputFiles2, apkInfo, menuId.get(which), apkInfoDialog, la2);
						dialogInterface.dismiss();
					}
				})
				.setCancelable(true)
				.b();
			dialog.setOnShowListener(
				new ActionListShowListener(dialog, menuId, apkInfo, context)
				);
			dialog.show();
		}
		/**
		 * Adds a long-press action on the list once it exists: long pressing the Play Store entry
		 * copies its web URL. Any other position returns false, so the press is not consumed.
		 */
		private class ActionListShowListener
		implements DialogInterface.OnShowListener {
			private final AlertDialog dialog;
			private final List<Integer> menuId;
			private final ManifestReader apkInfo;
			private final Context context;
			ActionListShowListener(AlertDialog dialog, List<Integer> menuId, ManifestReader apkInfo, Context context) {
				this.dialog = dialog;
				this.menuId = menuId;
				this.apkInfo = apkInfo;
				this.context = context;
			}
			@Override
			public void onShow(DialogInterface dialogInterface) {
				dialog.a().setOnItemLongClickListener(new ActionListLongClickListener(menuId, apkInfo, context));
			}
			private class ActionListLongClickListener
			implements AdapterView.OnItemLongClickListener {
				private final List<Integer> menuId;
				private final ManifestReader apkInfo;
				private final Context context;
				ActionListLongClickListener(List<Integer> menuId, ManifestReader apkInfo, Context context) {
					this.menuId = menuId;
					this.apkInfo = apkInfo;
					this.context = context;
				}
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					if (position < menuId.size() && menuId.get(position).intValue() == R.string.gplay) {
						String url = String.format("https://play.google.com/store/apps/details?id=%s", apkInfo.getPackageName());
						StringUtil.copyToClipboard(context, url);
						return true;
					} else {
						return false;
					}
				}
			}
		}
	}

	/**
	 * Wires the info dialog once it is shown and its views exist. The positive button is disabled
	 * for an unpacked bundle below API 21. The positive and neutral buttons get
	 * ApkDialogPrimaryClick and ApkDialogActionClick. The title becomes a clickable ripple target
	 * that copies the app label. The icon copies the label on tap and saves a PNG on long press.
	 * Failures in this decoration are ignored, so the buttons stay wired.
	 */
	private static class ApkDialogShowListener
	implements DialogInterface.OnShowListener {
		private final AlertDialog apkInfoDialog;
		private final boolean[] deletable;
		private final boolean installed;
		private final Context context;
		private final PackageManager packageManager;
		private final PackageInfo packageInfo;
		private final File[] files;
		private final ApplicationInfo applicationInfo;
		private final File[] outputFiles;
		private final String[] pVersion;
		private final ManifestReader apkInfo;
		ApkDialogShowListener(AlertDialog apkInfoDialog, boolean[] deletable, boolean installed, Context context
				, PackageManager packageManager, PackageInfo packageInfo, File[] files
				, ApplicationInfo applicationInfo, File[] outputFiles, String[] pVersion
				, ManifestReader apkInfo) {
			this.apkInfoDialog = apkInfoDialog; 
			this.deletable = deletable; 
			this.installed = installed; 
			this.context = context; 
			this.packageManager = packageManager; 
			this.packageInfo = packageInfo; 
			this.files = files; 
			this.applicationInfo = applicationInfo; 
			this.outputFiles = outputFiles; 
			this.pVersion = pVersion; 
			this.apkInfo = apkInfo; 
		}
		@Override
		public void onShow(DialogInterface dialog) {
			final Button positive = apkInfoDialog.a(DialogInterface.BUTTON_POSITIVE);
			if (deletable[0] && Build.VERSION.SDK_INT < 21) {
				positive.setEnabled(false);
			}
			positive.setOnClickListener(new ApkDialogPrimaryClick(installed, context
				, packageManager, packageInfo, files, applicationInfo, apkInfoDialog
				, deletable, outputFiles));
			apkInfoDialog.a(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new ApkDialogActionClick(deletable, files, context, outputFiles, pVersion, packageManager, apkInfo, apkInfoDialog));
			try {
				TextView dialogTitle = (TextView) apkInfoDialog.findViewById(R.id.alertTitle);
				if (dialogTitle != null) {
					final int[] attrs = new int[] { android.R.attr.selectableItemBackground };
					final TypedArray ta = context.obtainStyledAttributes(attrs);
					// getResourceId returns 0 when the theme lacks the attribute, and
					// setBackgroundResource(0) then removes the background.
					int selectableItemBackgroundResId = ta.getResourceId(0, 0);
					dialogTitle.setBackgroundResource(selectableItemBackgroundResId);
					dialogTitle.setClickable(true);
					dialogTitle.setOnClickListener(new TitleClickListener(context, applicationInfo, packageManager));
				}
				ImageView appIcon = (ImageView) apkInfoDialog.findViewById(android.R.id.icon);
				if (appIcon != null) {
					appIcon.setOnClickListener((new IconClickListener(context, applicationInfo, packageManager)));
					appIcon.setOnLongClickListener((new IconLongClickListener(context, outputFiles, applicationInfo
							, packageManager, packageInfo)));
				}
			} catch (Exception ignored) {}
		}
	}
	
	/**
	 * Runs on the main thread after the wait dialog shows. A PackageInfo passed in is displayed
	 * directly. Otherwise a bundle is unpacked and its last valid APK chosen, or a plain file is
	 * read as is. getPackageArchiveInfo parses the chosen file, and the wait dialog is cancelled
	 * at the end on every path.
	 */
	private static class FileOpenTask implements Runnable {
		private final PackageManager packageManager;
		private final PackageInfo packageInfo;
		private final File file;
		private final Context context;
		private final AlertDialog dialog;
		FileOpenTask(PackageManager packageManager, PackageInfo packageInfo, File file
				, Context context, AlertDialog dialog) {
			this.packageManager = packageManager;
			this.packageInfo = packageInfo;
			this.file = file;
			this.context = context;
			this.dialog = dialog;
		}
		@Override
		public void run() {
			if (packageManager != null && packageInfo != null) {
				showAppInfoDialog(context, packageInfo, packageManager, null);
			} else {
				try {
					String outputPath = null;
					String fileName = file.getAbsolutePath();
					String lowerName = file.getName().toLowerCase();
					// Bundles: unpack top-level APKs to temp files and use the last valid one
					if (lowerName.endsWith(".apks") || lowerName.endsWith(".xapk") || (lowerName.endsWith(".apkm") && FileActions.isArchiveValid(file))) {
						ZipFile zipFile = new ZipFile(file);
						try {
						Enumeration<? extends ZipEntry> entries = zipFile.entries();
						byte[] bytes = new byte[Buffers.bufferSize()];
						while (entries.hasMoreElements()) {
							ZipEntry entry = entries.nextElement();
							// Zip entry names use '/' and File.separator is "/" on Android, so
							// only top-level .apk entries are taken and nested ones are skipped.
							if (entry.getName().toLowerCase().endsWith(".apk") && !entry.getName().contains(File.separator)) {
								File tempFile = File.createTempFile("AM_TempApkIT_", ".tmp", new File(Prefs.tempDir));
								InputStream inputStream = zipFile.getInputStream(entry);
								FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
								int read;
								try {
									while ((read = inputStream.read(bytes)) != -1) {
										fileOutputStream.write(bytes, 0, read);
									}
								} finally {
									inputStream.close();
									fileOutputStream.close();
								}
								ApkInfo apkInfo = new ApkInfo(context, tempFile.getAbsolutePath());
								// Every entry that parses with a package name replaces the
								// previous candidate, so the last valid entry in zip order wins.
								// outputPath becomes the bundle path and fileName the temp APK.
								if (apkInfo.isValid() && apkInfo.getPackageName() != null) {
									// outputPath is still null for the first candidate, when
									// fileName still holds the bundle path, so the bundle itself
									// is never deleted here; later candidates delete the earlier
									// temp file.
									if (outputPath != null) {
										new File(fileName).delete();
									}
									outputPath = file.getAbsolutePath();
									fileName = tempFile.getAbsolutePath();
								} else {
									tempFile.delete();
								}
							}
						}
						} finally {
							zipFile.close();
						}
					}
					PackageManager packageManager = context.getPackageManager();
					// getPackageArchiveInfo returns null for a file it cannot parse. The resulting
					// NullPointerException is caught below and reported as failed_open. Setting
					// sourceDir and publicSourceDir makes label and icon loading read from this
					// file.
					PackageInfo packageInfo2 = packageManager.getPackageArchiveInfo(fileName, 0);
					packageInfo2.applicationInfo.sourceDir = fileName;
					packageInfo2.applicationInfo.publicSourceDir = fileName;
					showAppInfoDialog(context, packageInfo2, packageManager, outputPath);
				} catch (Exception e) {
				    StringUtil.showMessage(context,
					             context.getString(R.string.failed_open, file.getName()));
				}
			}
			dialog.cancel();
		}
	}

	/**
	 * encryptTypes is read only when the task runs, so a change made by the sign dialog before
	 * running still takes effect. After Signer.loadKeys reports the keys, SignCallback signs only
	 * files[0] with SingleFileSignTask on the thread pool.
	 */
	private static class SignTask implements Runnable {
		private final Context context;
		private final int[] encryptTypes;
		private final File[] files;
		SignTask(Context context, int[] encryptTypes, File[] files) {
			this.context = context;
			this.encryptTypes = encryptTypes;
			this.files = files;
		}
		@Override
		public void run() {
			Signer.loadKeys(context, encryptTypes[0], new SignCallback(context, this.files));
		}
		private class SignCallback 
		implements Signer.SignerCallback {
			private final Context context;
			private final File[] files;

			SignCallback(Context context, File[] files) {
				this.context = context;
				this.files = files;
			}

			@Override
			public void onKeysLoaded(Signer helper, boolean custom) {
				try {
					new SingleFileSignTask(context, null, helper)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files[0]);
				} catch (RejectedExecutionException e) {
				    StringUtil.showMessage(context, R.string.error_try_again);
				}
			}
		}
	}

	/**
	 * Lists every APK with its formatted size, e.g. "base.apk (10 MB)". A long press on a row
	 * copies that row's text through FileItemLongClickListener, attached on show.
	 */
	private static class FileListTask implements Runnable {
		private final File[] files;
		private final Context context;
		private final ApplicationInfo applicationInfo;
		private final PackageManager packageManager;
		FileListTask(File[] files, Context context, ApplicationInfo applicationInfo
				, PackageManager packageManager) {
			this.files = files;
			this.context = context;
			this.applicationInfo = applicationInfo; 
			this.packageManager = packageManager; 
		}
		@Override
		public void run() {
			List<String> splits = new ArrayList<String>();
			for (int i = 0; i < files.length; i++) {
				long totalSizeX = FileActions.getTotalSize(context, files[i]);
				String eSize = FileActions.formatFileSize(totalSizeX, Prefs.sizeFormat);
				splits.add(files[i].getName() + " (" + eSize + ")");
			}
			AlertDialog dialog = new AlertDialog.Builder(context)
				.a(applicationInfo.loadLabel(packageManager))
				.setItems(splits.toArray(new String[splits.size()]), (DialogInterface.OnClickListener) null)
				.a(R.string.close_cur, (DialogInterface.OnClickListener) null)
				.b();
			dialog.setOnShowListener(
				new FileListShowListener(dialog, context, splits)
				);
			dialog.show();
		}
		private class FileListShowListener 
		implements DialogInterface.OnShowListener {
			private final AlertDialog dialog;
			private final Context context;
			private final List<String> splits;
			FileListShowListener(AlertDialog dialog, Context context, List<String> splits) {
				this.dialog = dialog;
				this.context = context;
				this.splits = splits;
			}
			@Override
			public void onShow(DialogInterface dialogInterface) {
				dialog.a().setOnItemLongClickListener(new FileItemLongClickListener(context, splits));
			}
			private class FileItemLongClickListener
			implements AdapterView.OnItemLongClickListener {
				private final Context context;
				private final List<String> splits;
				FileItemLongClickListener(Context context, List<String> splits) {
					this.context = context;
					this.splits = splits;
				}
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					StringUtil.copyToClipboard(context, splits.get(position));
					return true;
				}
			}
		}
	}

	/**
	 * Offers the internal data directory plus each storage volume's Android/data/<package> folder
	 * that exists as a directory. A tap opens the chosen path in MainActivity, or shows
	 * failed_open if there is no instance. A long press copies the path.
	 */
	private static class DataDirTask implements Runnable {
		private final Context context;
		private final ApplicationInfo applicationInfo;
		DataDirTask(Context context, ApplicationInfo applicationInfo) {
			this.context = context; 
			this.applicationInfo = applicationInfo; 
		}
		@Override
		public void run() {
			String[] volumes = FileActions.getStorageVolumes(context);
			List<String> dirs = new ArrayList<String>();
			dirs.add(applicationInfo.dataDir);
			if (volumes != null) {
				for (int i = 0; i < volumes.length; i++) {
					String extraDir = volumes[i] + "/Android/data/" + applicationInfo.packageName;
					if (new File(extraDir).isDirectory()) {
						dirs.add(extraDir);
					}
				}
			}
			AlertDialog dialog = new AlertDialog.Builder(context)
				.setItems(dirs.toArray(new String[dirs.size()]), new DataDirClickListener(dirs, context))
				.b();
			dialog.setOnShowListener(
				new DataDirShowListener(dialog, context, dirs)
				);
			dialog.show();
		}
		private class DataDirClickListener 
		implements DialogInterface.OnClickListener {
			private final List<String> dirs;
			private final Context context;
			DataDirClickListener(List<String> dirs, Context context) {
				this.dirs = dirs;
				this.context = context;
			}
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity mainActivity = MainActivity.getInstance();
				String outputPath = dirs.get(which);
				if (mainActivity != null) {
					File file = new File(outputPath);
					mainActivity.openDirectory(file);
				} else {
				    StringUtil.showMessage(context, context.getString(R.string.failed_open, outputPath));
				}
				dialog.dismiss();
			}
		}
		private class DataDirShowListener 
		implements DialogInterface.OnShowListener {
			private final AlertDialog dialog;
			private final Context context;
			private final List<String> dirs;
			DataDirShowListener(AlertDialog dialog, Context context, List<String> dirs) {
				this.dialog = dialog;
				this.context = context;
				this.dirs = dirs;
			}
			@Override
			public void onShow(DialogInterface dialogInterface) {
				dialog.a().setOnItemLongClickListener(new DataDirLongClickListener(context, dirs));
			}
			private class DataDirLongClickListener
			implements AdapterView.OnItemLongClickListener {
				private final Context context;
				private final List<String> dirs;
				DataDirLongClickListener(Context context, List<String> dirs) {
					this.context = context;
					this.dirs = dirs;
				}
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					StringUtil.copyToClipboard(context, dirs.get(position));
					return true;
				}
			}
		}
	}

	/**
	 * Copies the app label when the dialog title is tapped.
	 */
	private static class TitleClickListener implements View.OnClickListener {
		private final ApplicationInfo applicationInfo;
		private final PackageManager packageManager;
		private final Context context;
		TitleClickListener(Context context, ApplicationInfo applicationInfo, PackageManager packageManager) {
			this.applicationInfo = applicationInfo;
			this.packageManager = packageManager;
			this.context = context;
		}
		@Override
		public void onClick(final View view) {
			StringUtil.copyToClipboard(context, applicationInfo.loadLabel(packageManager).toString());
		}
	}

	/**
	 * Same label copy as TitleClickListener, for taps on the dialog icon.
	 */
	private static class IconClickListener implements View.OnClickListener {
		private final Context context;
		private final ApplicationInfo applicationInfo;
		private final PackageManager packageManager;
		IconClickListener(Context context, ApplicationInfo applicationInfo, PackageManager packageManager) {
			this.context = context;
			this.applicationInfo = applicationInfo;
			this.packageManager = packageManager;
		}
		@Override
		public void onClick(View view) {
			StringUtil.copyToClipboard(context, applicationInfo.loadLabel(packageManager).toString());
		}
	}

	/**
	 * Saves the app icon as a PNG. The target is Prefs.outputDir when the source folder is not
	 * modifiable or the "all_to_out_dir" preference is on; that directory must be set, creatable
	 * and a directory, otherwise a message is shown. Otherwise the icon goes next to files[0]. The
	 * name is label_vVersion_icon with whitespace turned into underscores, made unique by
	 * FileActions.getUniqueFileName. Every branch returns true to consume the press.
	 */
	private static class IconLongClickListener implements View.OnLongClickListener {
		private final Context context;
		private final File[] files;
		private final ApplicationInfo applicationInfo;
		private final PackageManager packageManager;
		private final PackageInfo packageInfo;
		IconLongClickListener(Context context, File[] files
							  , ApplicationInfo applicationInfo, PackageManager packageManager, PackageInfo packageInfo) {
			this.context = context;
			this.files = files;
			this.applicationInfo = applicationInfo;
			this.packageManager = packageManager;
			this.packageInfo = packageInfo;
		}
		@Override
		public boolean onLongClick(View view) {
			String outputDir;
			if (!FileActions.canModifyFile(context, files[0]) || Prefs.getBoolean(context, "all_to_out_dir", false)) {
				outputDir = Prefs.outputDir;
				if (outputDir == null) {
					StringUtil.showMessage(context,
								 context.getString(R.string.output_directory_not_set));
					return true;
				}
				File outputDirFile = new File(outputDir);
				if (!outputDirFile.exists() && !outputDirFile.mkdirs()) {
					StringUtil.showMessage(context,
								 context.getString(R.string.output_directory_not_extsts, outputDir));
					return true;
				}
				if (!outputDirFile.isDirectory()) {
					StringUtil.showMessage(context,
								 context.getString(R.string.not_directory, outputDir));
					return true;
				}
			} else {
				outputDir = files[0].getParent();
			}
			String filename = FileActions.getUniqueFileName(context, outputDir, StringUtil.toFileName(applicationInfo.loadLabel(packageManager) + "_v" + packageInfo.versionName + "_icon").replaceAll("\\s", "_"), ".png", 0);
			File outputFile = BitmapUtil.saveAsPng(BitmapUtil.drawableToBitmap(applicationInfo.loadIcon(packageManager)), new File(outputDir, filename));
			StringUtil.showMessage(context, context.getString(R.string.extraction, outputFile.getAbsolutePath()));
			MainActivity.getInstance().refreshList();
			return true;
		}
	}
	
	/**
	 * A null clipboard leaves the field unchanged; otherwise the text is pasted and the cursor
	 * moved to the end, which triggers ChecksumWatcher.
	 */
	private static class ChecksumPasteListener
	implements View.OnClickListener {
		private final Context context;
		private final EditText editText;
		ChecksumPasteListener(Context context, EditText editText) {
			this.context = context;
			this.editText = editText;
		}

		@Override
		public void onClick(View view) {
			String newMd5 = StringUtil.getClipboardText(context);
			if (newMd5 != null) {
				editText.setText(newMd5);
				editText.setSelection(editText.getText().length());
			}
		}
	}
	
	/**
	 * Compares the typed value with the file's checksums on every edit and shows the outcome after
	 * the check_hash prompt.
	 */
	private static class ChecksumWatcher
	implements TextWatcher {
		private final Context context;
		private final TextView textView;
		private final String MD5; 
		private final String SHA1;
		private final String SHA224;
		private final String SHA256;
		private final String SHA384;
		private final String SHA512;
		private final String CRC32; 
		private final String CRC32long;
		private final String pubId;
		ChecksumWatcher(Context context, TextView textView, String md5
				, String sha1, String sha224, String sha256, String sha384, String sha512
				, String crc32, String crc32long, String pubId) {
			this.context = context;
			this.textView = textView; 
			this.MD5 = md5; 
			this.SHA1 = sha1; 
			this.SHA224 = sha224; 
			this.SHA256 = sha256; 
			this.SHA384 = sha384; 
			this.SHA512 = sha512; 
			this.CRC32 = crc32; 
			this.CRC32long = crc32long; 
			this.pubId = pubId; 
		}
		@Override
		public void beforeTextChanged(CharSequence text, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count) {
		}
		/**
		 * Input is trimmed and lowercased. Colons are stripped from both sides for the hash
		 * comparisons, so "AB:CD" compares as "abcd". The first match wins in the order MD5,
		 * SHA-1, SHA-224, SHA-256, SHA-384, SHA-512. CRC32 is compared without colon stripping,
		 * case-insensitively, and the long form exactly. The ID counts only when non-empty. Empty
		 * input restores the bare prompt.
		 */
		@Override
		public void afterTextChanged(Editable s) {
			String md5 = s.toString().toLowerCase().trim();
			String msgS = context.getString(R.string.check_hash);
			if (StringUtil.isEmpty(md5)) {
				textView.setText(msgS);
			} else {
				String hash = md5.replace(":", "");
				int color = ColorUtils.getColor(context, R.color.dark_red);
				String msg = context.getString(R.string.not_match);
				String match = context.getString(R.string.matches);
				if (hash.equalsIgnoreCase(MD5.replace(":", ""))) {
					color = ColorUtils.getColor(context, R.color.dark_green);
					msg = "MD5" + " " + match;
				} else if (hash.equalsIgnoreCase(SHA1.replace(":", ""))) {
					color = ColorUtils.getColor(context, R.color.dark_green);
					msg = "SHA-1" + " " + match;
				} else if (hash.equalsIgnoreCase(SHA224.replace(":", ""))) {
					color = ColorUtils.getColor(context, R.color.dark_green);
					msg = "SHA-224" + " " + match;
				} else if (hash.equalsIgnoreCase(SHA256.replace(":", ""))) {
					color = ColorUtils.getColor(context, R.color.dark_green);
					msg = "SHA-256" + " " + match;
				} else if (hash.equalsIgnoreCase(SHA384.replace(":", ""))) {
					color = ColorUtils.getColor(context, R.color.dark_green);
					msg = "SHA-384" + " " + match;
				} else if (hash.equalsIgnoreCase(SHA512.replace(":", ""))) {
					color = ColorUtils.getColor(context, R.color.dark_green);
					msg = "SHA-512" + " " + match;
				} else if (md5.equalsIgnoreCase(CRC32) || md5.equals(CRC32long)) {
					color = ColorUtils.getColor(context, R.color.dark_green);
					msg = "CRC32" + " " + match;
				} else if (!StringUtil.isEmpty(pubId) && md5.equalsIgnoreCase(pubId)) {
					color = ColorUtils.getColor(context, R.color.dark_green);
					msg = "ID" + " " + match;
				}
				// The message is placed after the prompt and ": ", so the color and bold spans
				// start at msgS.length() + 2 and cover exactly msg; green means a match and dark
				// red means none.
				SpannableString matchSpan = new SpannableString(msgS + ": " + msg);
				matchSpan.setSpan(new ForegroundColorSpan(color), msgS.length() + 2
								, msgS.length() + msg.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				matchSpan.setSpan(new StyleSpan(Typeface.BOLD), msgS.length() + 2, msgS.length() + msg.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				textView.setText(matchSpan);
			}
		}
	}

	/**
	 * Copies the raw byte count as plain digits, e.g. "1048576", rather than the formatted size.
	 */
	private static class CopySizeTask implements Runnable {
		private final Context context;
		private final long size;
		CopySizeTask(Context context, long size) {
			this.context = context;
			this.size = size;
		}
		@Override
		public void run() {
			StringUtil.copyToClipboard(context, size + "");
		}
	}
	
	/**
	 * For files only, the neutral button opens a checklist of checksum formats. The names, keys
	 * and detectFormats arrays are parallel by index, so the two resource arrays must align.
	 * Saving stores each key's flag, closes both dialogs and reruns runFileAnalysis so the
	 * properties reopen with the new hash set. Cancelling discards the edits, because
	 * detectFormats is a local copy.
	 */
	private static class ChecksumDialogShowListener
	implements DialogInterface.OnShowListener {
		private final File file;
		private final AlertDialog dialog;
		private final Context context;
		private final FileBrowser callback; 
		ChecksumDialogShowListener(File file, AlertDialog dialog, Context context, FileBrowser callback) {
			this.file = file;
			this.dialog = dialog; 
			this.context = context; 
			this.callback = callback; 
		}

		@Override
		public void onShow(DialogInterface dialogInterface) {
			if (file.isFile()) {
				Button b3 = dialog.a(DialogInterface.BUTTON_NEUTRAL);
				b3.setOnClickListener(new ChecksumFormatListener(context, dialog, file, callback));
			}
		}
		private class ChecksumChoiceListener 
		implements DialogInterface.OnMultiChoiceClickListener {
			private final boolean[] detectFormats;
			ChecksumChoiceListener(boolean[] detectFormats) {
				this.detectFormats = detectFormats;
			}
			@Override
			public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
				detectFormats[which] = isChecked;
			}
		}
		private class ChecksumSaveListener
		implements DialogInterface.OnClickListener {
			private final String[] keys;
			private final Context context;
			private final boolean[] detectFormats;
			private final AlertDialog baseDialog;
			private final File file;
			private final FileBrowser callback; 
			ChecksumSaveListener(String[] keys, Context context, boolean[] detectFormats
					, AlertDialog baseDialog, File file, FileBrowser callback) {
				this.keys = keys;
				this.context = context;
				this.detectFormats = detectFormats;
				this.baseDialog = baseDialog;
				this.file = file;
				this.callback = callback;
			}

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				for (int i = 0; i < keys.length; i++) {
					Prefs.putBoolean(context, keys[i], detectFormats[i]);
				}
				dialogInterface.cancel();
				baseDialog.cancel();
				runFileAnalysis(context, file, callback);
			}
		}
		private class ChecksumFormatListener
		implements View.OnClickListener {
			private final Context context;
			private final AlertDialog dialog;
			private final File file;
			private final FileBrowser callback; 
			ChecksumFormatListener(Context context, AlertDialog dialog, File file, FileBrowser callback) {
				this.context = context;
				this.dialog = dialog;
				this.file = file;
				this.callback = callback;
			}
			@Override
			public void onClick(View view) {
				String[] names = context.getResources().getStringArray(R.array.checksum_names);
				String[] keys = context.getResources().getStringArray(R.array.checksum_keys);
				boolean[] detectFormats = new boolean[keys.length];
				for (int i = 0; i < keys.length; i++) {
					detectFormats[i] = Prefs.getBoolean(context, keys[i], false);
				}
				new AlertDialog.Builder(context)
					.a(R.string.checksum_format)
					.setMultiChoiceItems(names, detectFormats, new ChecksumChoiceListener(detectFormats))
					.a(R.string.save, new ChecksumSaveListener(keys, context, detectFormats, dialog, file, callback))
					.b(R.string.cancel, (DialogInterface.OnClickListener) null)
					.b()
					.show();
			}
		}
	}

	/**
	 * Each edit passes the full search text to MActList.setFilter.
	 */
	private static class ListFilterWatcher
	implements TextWatcher {
		private final MActList list;
		ListFilterWatcher(MActList list) {
			this.list = list;
		}
		@Override
		public void afterTextChanged(Editable s) {
			list.setFilter(s.toString());
		}
		@Override
		public void beforeTextChanged(CharSequence text, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count) {
		}
	}

	private static class CopyPathTask
	implements Runnable {
		private final Context context;
		private final File file; 
		CopyPathTask(Context context, File file) {
			this.context = context;
			this.file = file;
		}
		@Override
		public void run() {
			StringUtil.copyToClipboard(context, file.getAbsolutePath());
		}
	}

	/**
	 * trim removes the spaces padding the " split " badge, so the clipboard gets just "split".
	 */
	private static class CopyTextTask implements Runnable {
		private final Context context;
		private final SpannableString spannableString;
		CopyTextTask(Context context, SpannableString spannableString) {
			this.context = context;
			this.spannableString = spannableString;
		}
		@Override
		public void run() {
			StringUtil.copyToClipboard(context, spannableString.toString().trim());
		}
	}

	/**
	 * Opens the folder containing outputFiles[0]; for an unpacked bundle that is the bundle's
	 * folder, not the temp directory.
	 */
	private static class OpenParentTask implements Runnable {
		private final File[] outputFiles;
		private final Context context;
		OpenParentTask(File[] outputFiles, Context context) {
			this.outputFiles = outputFiles; 
			this.context = context;
		}
		@Override
		public void run() {
			MainActivity mainActivity = MainActivity.getInstance();
			if (mainActivity != null) {
				mainActivity.openDirectory(outputFiles[0].getParentFile());
			} else {
			    StringUtil.showMessage(context,
				                 context.getString(R.string.failed_open, 
								 outputFiles[0].getParentFile().getAbsolutePath()));
			}
		}
	}

	/**
	 * Copies the long CRC32 form, and does nothing when it is empty.
	 */
	private static class CopyCrcTask
	implements Runnable {
		private final String CRC32long;
		private final Context context;
		CopyCrcTask(String crc32long, Context context) {
			this.CRC32long = crc32long;
			this.context = context;
		}
		@Override
		public void run() {
			if (!CRC32long.isEmpty()) {
				StringUtil.copyToClipboard(context, CRC32long);
			}
		}
	}
}
