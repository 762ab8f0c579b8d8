/*
 * Static helpers for an APK tool: unit and text conversions, Android version labels, package and
 * permission lookups, asset copying, intents that open settings, store pages or other apps, and
 * several dialogs built in code. The main flow starts in showPackageDialog, which shows a wait
 * dialog and then lets OpenFileRunnable read an installed package, an APK, or an APK unpacked from
 * an archive into a temporary file, and pass it to showAppInfoDialog. That dialog's buttons lead
 * to InstallClickListener, MoreOptionsClickListener and handleMenuAction, which start extract,
 * sign, verify, install and decode work. Nested listener classes keep their state in final fields.
 * One-element arrays let several listeners share a flag, a file or a button that exists only after
 * a dialog is shown.
 */
package ru.solranor.apktoom.util;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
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

import org.apache.commons.io.IOUtils;

import ru.solranor.apktoom.MainActivity;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.task.ApkSignHelper;
import ru.solranor.apktoom.task.DecompileTask;
import ru.solranor.apktoom.task.ExtractApkTask;
import ru.solranor.apktoom.task.ExtractApksTask;
import ru.solranor.apktoom.task.FileInfoTask2;
import ru.solranor.apktoom.task.HashVerifyTask;
import ru.solranor.apktoom.task.SignTask;
import ru.solranor.apktoom.util.activities.ActivityInfo2;
import ru.solranor.apktoom.util.activities.MActList;
import ru.solranor.apktoom.util.files.ResourceUtils;
import ru.solranor.apktoom.view.CustomListView;
import ru.solranor.apktoom.view.PermissionListAdapter;

public class AppUtils {
	
	public static final String[] DEX_VERSIONS = {
        "dex 035", "dex 037", "dex 038", "dex 039"
    };
	
	public static final int[] DEX_SDK_LEVELS = {
        14, 24, 26, 28
    };
	
    /**
     * Both bounds are inclusive: nextInt(max - min + 1) yields 0 to max - min, so randomInt(3, 5)
     * returns 3, 4 or 5. When max is below min, or the range is so wide that max - min + 1
     * overflows to a negative int, the bound is not positive and Random.nextInt throws
     * IllegalArgumentException. A fresh Random is created on every call.
     */
    public static int randomInt(int min, int max) {
        return new Random()
            .nextInt((max - min) + 1) + min;
    }

    /**
     * Multiplies by the display density and rounds to the nearest pixel: at density 2.75, 5 dp
     * gives 13.75, which rounds to 14.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(context.getResources().getDisplayMetrics().density * dp);
    }

    /**
     * Uses scaledDensity, which includes the user's font scale, so the same sp value gives more
     * pixels when larger text is chosen in system settings.
     */
    public static int spToPx(Context context, int sp) {
        return Math.round(context.getResources().getDisplayMetrics().scaledDensity * sp);
    }

    /**
     * A tap on the summary shows it in a toast, and no long-click action is attached.
     */
    public static View createLineView(Context ctx, LayoutInflater layoutInflater, CharSequence title, CharSequence summary) {
        return createLineView(ctx, layoutInflater, title, summary, new ShowMessageRunnable(ctx, summary), null);
    }

    /**
     * The runnable passed in as click is attached as the long-click action on the summary. A plain
     * tap still shows the summary text in a toast.
     */
    public static View createLineView(Context ctx, LayoutInflater layoutInflater, CharSequence title, CharSequence summary, Runnable click) {
        return createLineView(ctx, layoutInflater, title, summary, new ShowMessageRunnable2(ctx, summary), click);
    }

    /**
     * Inflates line_layout with no parent, so the caller must supply layout params when adding the
     * row. The title uses AppSettings.appFontSize in sp and the summary two sp less. Listeners go
     * only on the summary view, and each one is attached only when its runnable is non-null.
     */
    public static View createLineView(Context ctx, LayoutInflater layoutInflater, CharSequence title, CharSequence summary, Runnable click, Runnable longClick) {
        View lineLayout = layoutInflater.inflate(R.layout.line_layout, null, false);
        TextView textView1 = (TextView) lineLayout.findViewById(R.id.linelayoutTextView1);
        TextView textView2 = (TextView) lineLayout.findViewById(R.id.linelayoutTextView2);
        textView1.setText(title);
        textView2.setText(summary);
        textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize);
        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize - 2);
		if (click != null) {
			textView2.setOnClickListener(new RunClickListener(click));
		}
		if (longClick != null) {
            textView2.setOnLongClickListener(new RunLongClickListener(longClick));
        }
        return lineLayout;
    }

    /**
     * Builds the expected value from code points at runtime. getAppSignature returns this value
     * when the certificate bytes equal Constants.SIGNATURE, and isOriginalSignature compares its
     * result against it.
     */
    public static String getExpectedSignature() {
        return codePointsToString(
            49, 57, 50, 52, 51, 48, 52, 53, 54, 50
        );
    }

    /**
     * Takes the short label, splits it once at the first whitespace and keeps the part after
     * "Android", cut at the first slash. Level 9 gives "Android 2.3/2.3.1/2.3.2", then
     * "2.3/2.3.1/2.3.2", then "2.3". An unknown level 35 gives "Android SDK35", which becomes
     * "SDK35". A slash at index 0 would not be cut, because the index must be positive.
     */
    public static String getAndroidVersionName(int version) {
        String vers = getAndroidVersionLabel(version, false);
        String[] varray = vers.split("\\s", 2);
        if (varray.length == 2) {
            int index = varray[1].indexOf(47);
            if (index > 0) {
                vers = varray[1].substring(0, index);
            } else {
                vers = varray[1];
            }
        }
        return vers;
    }

    /**
     * Levels 1 to 34 map to release labels. Any other value, including zero or negative, gives
     * "Android SDK" followed directly by the number with no space. With fullName, the codename
     * from getAndroidCodename is appended after a space when one exists, so 23 gives "Android 6.0
     * Marshmallow", while 1 and 2 get no suffix.
     */
    public static String getAndroidVersionLabel(int version, boolean fullName) {
        String name;
        switch (version) {
            case 1:
                name = "Android 1.0";
                break;
            case 2:
                name = "Android 1.1";
                break;
            case 3:
                name = "Android 1.5";
                break;
            case 4:
                name = "Android 1.6";
                break;
            case 5:
                name = "Android 2.0";
                break;
            case 6:
                name = "Android 2.0.1";
                break;
            case 7:
                name = "Android 2.1.x";
                break;
            case 8:
                name = "Android 2.2.x";
                break;
            case 9:
                name = "Android 2.3/2.3.1/2.3.2";
                break;
            case 10:
                name = "Android 2.3.3/2.3.4";
                break;
            case 11:
                name = "Android 3.0.x";
                break;
            case 12:
                name = "Android 3.1.x";
                break;
            case 13:
                name = "Android 3.2";
                break;
            case 14:
                name = "Android 4.0/4.0.1/4.0.2";
                break;
            case 15:
                name = "Android 4.0.3/4.0.4";
                break;
            case 16:
                name = "Android 4.1/4.1.1";
                break;
            case 17:
                name = "Android 4.2/4.2.2";
                break;
            case 18:
                name = "Android 4.3";
                break;
            case 19:
                name = "Android 4.4";
                break;
            case 20:
                name = "Android 4.4W";
                break;
            case 21:
                name = "Android 5.0";
                break;
            case 22:
                name = "Android 5.1.1";
                break;
            case 23:
                name = "Android 6.0";
                break;
            case 24:
                name = "Android 7.0";
                break;
            case 25:
                name = "Android 7.1/7.1.1";
                break;
            case 26:
                name = "Android 8.0";
                break;
            case 27:
                name = "Android 8.1";
                break;
            case 28:
                name = "Android 9";
                break;
            case 29:
                name = "Android 10";
                break;
            case 30:
                name = "Android 11";
                break;
            case 31:
                name = "Android 12";
                break;
            case 32:
                name = "Android 12.1L";
                break;
            case 33:
                name = "Android 13";
                break;
            case 34:
                name = "Android 14";
                break;
            default:
            	name = "Android SDK" + String.valueOf(version);
        }
        if (fullName) {
            String codename = getAndroidCodename(version);
            if (codename != null) {
            	name += " " + codename;
            }
        }
        return name;
    }

    public static String formatDuration(long duration) {
        return formatDuration(duration, true);
    }

    /**
     * Hours wrap at 24, so whole days are dropped. Milliseconds are zero-padded: 3,723,045 ms
     * gives "01:02:03.045". A negative duration gives negative fields.
     */
    public static String formatDuration(long duration, boolean showms) {
        long milliseconds = duration % 1000;
        long seconds = duration / 1000 % 60;
        long minutes = duration / 60000 % 60;
        long hours = duration / 3600000 % 24;
        // Without milliseconds the remainder is dropped rather than rounded, so 1,999 ms gives
        // "00:00:01".
        if (showms) {
            return String.format(
                "%02d:%02d:%02d.%03d", new Long(hours), new Long(minutes), new Long(seconds), new Long(milliseconds)
            );
        }
        return String.format(
            "%02d:%02d:%02d", new Long(hours), new Long(minutes), new Long(seconds)
        );
    }

    public static String getAppSignature(Context context) {
        return getAppSignature(context, false);
    }

    // Compares the signing certificate of the package with the bundled one
    public static String getAppSignature(Context context, boolean unapkm) {
        try {
            String pname = context.getPackageName();
            // With unapkm, the certificate is read from the package named after this one with
            // ".unapkm" appended. If that package is not installed, getPackageInfo throws
            // NameNotFoundException, which is caught and yields the fallback value.
            if (unapkm) {
            	pname += ".unapkm";
            }
            PackageInfo info = context.getPackageManager()
                .getPackageInfo(pname, PackageManager.GET_SIGNATURES);
            // Only the first certificate is examined, and there are three outcomes. Bytes equal to
            // Constants.SIGNATURE give getExpectedSignature(). The same length with any differing
            // byte returns those raw bytes decoded as a String in the default charset. A different
            // length, or any exception on the way, returns getFallbackSignature().
            byte[] sign = info.signatures[0].toByteArray();
            if (sign.length == Constants.SIGNATURE.length) {
                for (int i = 0; i < sign.length; i++) {
                    if (sign[i] != Constants.SIGNATURE[i]) {
                        String result = new String(sign);
                        return result;
                    }
                }
                return getExpectedSignature();
            } else {
                return getFallbackSignature();
            }
        } catch (Exception e) {}
        return getFallbackSignature();
    }

    /**
     * Whether the short label or the full description is returned depends on the
     * "short_perm_description" preference, read through MainActivity.getInstance().
     * getPermissionLabel reads the same preference from a Context passed in.
     */
    public static String getPermissionText(PackageManager pm, String permission) {
        return getPermissionText(
            pm, permission, AppSettings.getPrefBoolean(MainActivity.getInstance(), "short_perm_description", false)
        );
    }

    /**
     * Returns the permission's label when label is true and its description otherwise. Null comes
     * back in three cases: the permission is unknown, the text is absent, or the text is identical
     * to the permission name. Callers must handle null. Exceptions are printed and otherwise
     * swallowed.
     */
    public static String getPermissionText(PackageManager pm, String permission, boolean label) {
        String text;
        try {
            PermissionInfo pi = pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
            if (pi != null) {
                CharSequence chars;
                if (label) {
                    chars = pi.loadLabel(pm);
                } else {
                    chars = pi.loadDescription(pm);
                }
                if (chars != null) {
                    text = chars.toString();
                    if (!text.equals(permission)) {
                        return text;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        text = null;
        return text;
    }

    /**
     * Accepts an optional leading minus, then an optional "0x", and parses the rest as a base-16
     * int. The sign lets colors with the top bit set round-trip from colorToHex: "-0x1000000"
     * parses to -16777216 and prints as "#ff000000". Unsigned text above 7fffffff, such as
     * "ff000000", overflows parseInt and throws NumberFormatException, as does non-hex text.
     * Output is '#' plus eight lowercase digits, so "0xff" gives "#000000ff".
     */
    public static String normalizeHexColor(String s) {
        String sign = "";
        if (s.startsWith("-")) {
            sign = "-";
            s = s.substring(1);
        }
        if (s.startsWith("0x")) {
            s = s.substring(2);
        }
        int i = Integer.parseInt(sign + s, 16);
        return String.format("#%08x", new Integer(0xFFFFFFFF & i));
    }

    /**
     * Reads an asset line by line and appends the lines with no separator, so "a\nb" comes back as
     * "ab". Any failure, including an absent asset, is swallowed, and the text read so far is
     * returned, possibly empty. All three readers are closed in finally, and errors while closing
     * are ignored.
     */
    public static String readAssetText(String resName, Context context) {
        StringBuilder sb = new StringBuilder();
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        try {
            is = context.getAssets()
                .open(resName);
            isr = new InputStreamReader(is);
            reader = new BufferedReader(isr);
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    sb.append(line);
                } else {
                    break;
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (isr != null) {
                    isr.close();
                }
                if (is != null) {
                    is.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
            }
        }
        return sb.toString();
    }

    /**
     * Returns "" for a null or empty list or a null delimiter. A null element is appended as the
     * text "null". Example: ["a", "b", "c"] with ", " gives "a, b, c".
     */
    public static String join(List<String> list, String delimiter) {
        if (list == null || delimiter == null || list.isEmpty()) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                result.append(delimiter);
            }
            String part = list.get(i);
            result.append(part);
        }
        return result.toString();
    }

    /**
     * Each byte is written with %x and no zero padding, with negative bytes printed as their
     * unsigned value: {0x0a, -1} gives "aff". When trim is true, "00" follows every byte.
     */
    public static String bytesToHex(byte[] bytes, boolean trim) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(String.format("%x", new Byte(bytes[i])));
            if (trim) {
                sb.append("00");
            }
        }
        return sb.toString();
    }

    /**
     * Each int must be a valid Unicode code point, or Character.toChars throws
     * IllegalArgumentException. A code point above U+FFFF adds two chars, so the builder can grow
     * past its initial capacity of one char per argument.
     */
    public static String codePointsToString(int... codePoints) {
        StringBuilder builder = new StringBuilder(codePoints.length);
        for (int i = 0; i < codePoints.length; i++) {
            char[] chars = Character.toChars(codePoints[i]);
            builder.append(chars);
        }
        return builder.toString();
    }

    /**
     * Array form of join with the same rules: a null or empty array or a null delimiter gives "",
     * and a null element prints as "null".
     */
    public static String join(String[] list, String delimiter) {
        if (list == null || delimiter == null || list.length == 0) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < list.length; i++) {
            if (i > 0) {
                result.append(delimiter);
            }
            String part = list[i];
            result.append(part);
        }
        return result.toString();
    }
    
    /**
     * Lists every activity that the PackageManager reports for an installed package, loading each
     * label and icon eagerly. An activity counts as disabled when it is either not enabled or not
     * exported. A package with no activities gives an empty list, and an unknown package throws
     * NameNotFoundException to the caller.
     */
    public static List<ActivityInfo2> getActivities(Context ctx, PackageManager pm, String pname) 
		throws PackageManager.NameNotFoundException {
		PackageInfo pi = pm.getPackageInfo(pname, PackageManager.GET_ACTIVITIES);
        android.content.pm.ActivityInfo[] acts = pi.activities;
        List<ActivityInfo2> list = new ArrayList<ActivityInfo2>();
        if (acts != null) {
			for (int i = 0; i < acts.length; i++) {
                android.content.pm.ActivityInfo act = acts[i];
                boolean disabled = !act.enabled || !act.exported;
                ActivityInfo2 ai = new ActivityInfo2(act.packageName, 
				act.name, 
                act.loadLabel(pm),
				act.loadIcon(pm),
                disabled);
                list.add(ai);
			}
			return list;
		} else {
			return list;
		}
		
	}
    
    /**
     * Derives ABI names from split file names, and only when more than one file is given, so a
     * single file always yields an empty list. The second-to-last dot-separated part is used when
     * it starts with arm, x86 or mips. "split_config.arm64_v8a.apk" gives "arm64-v8a": underscores
     * become hyphens, except in x86 names, so "x86_64" stays as it is. Names with fewer than three
     * parts are skipped, and the result is sorted.
     */
    @SuppressLint("DefaultLocale")
    public static List<String> getAbiList(File[] files) {
		List<String> list = new ArrayList<String>();
		if (files.length > 1) {
			for (int i=0; i < files.length; i++) {
				String[] array = files[i].getName().split("\\.");
				if (array.length >= 3) {
					int idx = array.length - 2;
					if (array[idx].startsWith("arm") ||
					array[idx].startsWith("x86") ||
					array[idx].startsWith("mips")) {
						if (array[idx].startsWith("x86")) {
							list.add(array[idx]);
						} else {
							list.add(array[idx].replace("_", "-"));
						}
					}
				}
			}
		}
		Collections.sort(list);
		return list;
	}
    
    /**
     * Shows a prompt that cannot be dismissed by back or outside taps. OK opens the
     * all-files-access settings through OpenSettingsClickListener, Cancel only closes it, and the
     * neutral button stores "new_scoped_storage_dialog" as false through DisableHintClickListener.
     */
    public static void showScopedStorageDialog(final Activity activity) {
		new AlertDialog.Builder(activity)
            .setTitle(R.string.scoped_storage_title)
            .setMessage(R.string.scoped_storage_msg)
            .setPositiveButton(R.string.ok, new OpenSettingsClickListener(activity))
            .setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null)
            .setNeutralButton(R.string.not_remind, new DisableHintClickListener(activity))
            .setCancelable(false)
            .create()
            .show();
	}
    
    public static boolean isOriginalSignature(Context context) {
        return isOriginalSignature(context, false);
    }
    
    /**
     * True only when getAppSignature yields the expected value, which happens only when the first
     * certificate's bytes equal Constants.SIGNATURE.
     */
    public static boolean isOriginalSignature(Context context, boolean unapkm) {
        return getAppSignature(context, unapkm)
            .equals(getExpectedSignature());
    }
    
    public static void setKeepScreenOn(Activity activity, boolean on) {
		if (on) {
			activity.getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
            activity.getWindow()
                .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
	}
    
    /**
     * Linear search with equals. A null entry in the array throws NullPointerException, while a
     * null element argument never matches.
     */
    public static boolean containsString(String[] list, String element) {
        boolean isContains = false;
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(element)) {
                isContains = true;
                break;
            }
        }
        return isContains;
    }
    
    /**
     * Resolves a two-letter lowercase code for the UI language, and a stored "lang" preference
     * wins. While the preference is still "default", the value is derived in order: the country of
     * the current locale, then the network country from TelephonyManager if that is empty, then
     * "en" if that is null. The derived value is cut to two characters and saved, so later calls
     * reuse it. Whatever the source, a code not listed in R.array.values_lang is returned as "en"
     * without being saved.
     */
    public static String getLanguage(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String lang = pref.getString("lang", "default");
        if (lang.equals("default")) {
            lang = context.getResources()
            .getConfiguration().locale.getCountry();
            if (lang == null || lang.equals("")) {
                lang = ((TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
            }
            if (lang == null) {
				lang = "en";
			}
			if (lang.length() > 2) {
				lang = lang.substring(0, 2);
			}
            // commit() writes synchronously on the calling thread. The value is lowercased before
            // it is stored.
            pref.edit()
            .putString("lang", lang.toLowerCase())
            .commit();
        }
        if (!containsString(context.getResources()
            .getStringArray(R.array.values_lang), lang.toLowerCase())) {
			lang = "en";
		}
        return lang.toLowerCase();
    }
    
    /**
     * Needs either a file or both a PackageInfo and a PackageManager; otherwise it shows an error.
     * The wait dialog is shown first, and OpenFileRunnable is posted 100 ms later on a Handler for
     * the calling thread, so the dialog can appear before the parsing work runs on that same
     * thread. new Handler() requires the calling thread to have a Looper. The runnable cancels the
     * wait dialog when it finishes, whether or not it succeeded.
     */
    public static void showPackageDialog(Context ctx, File file, PackageInfo info, PackageManager pm) {
        if (file != null || (info != null && pm != null)) {
            View view = LayoutInflater.from(ctx)
            .inflate(R.layout.search_progress, null);
            TextView textView = (TextView) view.findViewById(R.id.searchprogressTextView1);
            textView.setText(R.string.mplease_wait);
            AlertDialog.Builder adb = new AlertDialog.Builder(ctx)
            .setView(view)
            .setCancelable(false);
            AlertDialog dialog = adb.create();
            dialog.show();
            new Handler()
            .postDelayed(new OpenFileRunnable(pm, info, file, ctx, dialog), 100);
		} else {
            Toaster.showMessage(ctx, ctx.getString(R.string.error));
        }
    }
    
    /**
     * Builds a scrollable list of property rows from values already placed in props, then shows it
     * 100 ms later. Name, parent path, size and modification time always appear. Permissions,
     * owner and group appear only when props has "chmod", and folder and file counts appear for
     * directories. Files also get the MIME type, dex details for ".dex" names, each non-empty
     * checksum and a field that checks a pasted hash. Long-pressing the name toasts the full path,
     * and long-pressing the size toasts the exact byte count.
     */
    public static void showFileProperties(Context ctx, File file, HashMap<String, String> props, FileBrowser listener) {
        int dp5 = dpToPx(ctx, 5);
        LinearLayout.LayoutParams matchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp5, dp5 / 2, dp5, dp5 / 2);
        ScrollView scrollView = new ScrollView(ctx);
        scrollView.setPadding(dp5, dp5, dp5, dp5);
        scrollView.setLayoutParams(matchParams);
        LinearLayout linearLayout = new LinearLayout(ctx);
        linearLayout.setLayoutParams(matchParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(linearLayout, matchParams);
        long sizeValue = FileUtils.computeSize(ctx, file);
        String size = FileUtils.formatFileSize(
            sizeValue, AppSettings.fileSizeFlag);
        LayoutInflater layoutInflater = LayoutInflater.from(ctx);
        linearLayout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.name), file.getName(), new CopyPathRunnable(ctx, file)), params);
        linearLayout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.path_app), file.getParent()), params);
        linearLayout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.size_label), size, new CopySizeRunnable(ctx, sizeValue)), params);
        linearLayout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.modified), Toaster.formatDate(file.lastModified())), params);
        String perm = props.get("chmod");
        if (perm != null) {
            linearLayout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.permissions), perm), params);
            linearLayout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.owner), props.get("owner")), params);
            linearLayout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.group), props.get("group")), params);
        }
        if (file.isDirectory()) {
            try {
                // Any exception while adding the two count rows is swallowed. A null value from
                // props just gives a row with empty summary text.
                linearLayout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.total_foldersc), props.get("folders")), params);
                linearLayout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.total_filesc), props.get("files")), params);
            } catch (Exception e) {}
        } else {
            String pid = Toaster.asString(props.get("public_id"));
            String md5 = Toaster.asString(props.get("MD5"));
            String sha1 = Toaster.asString(props.get("SHA-1"));
            String sha224 = Toaster.asString(props.get("SHA-224"));
            String sha256 = Toaster.asString(props.get("SHA-256"));
            String sha384 = Toaster.asString(props.get("SHA-384"));
            String sha512 = Toaster.asString(props.get("SHA-512"));
            String crc32 = Toaster.asString(props.get("CRC32"));
            String crc32Long = Toaster.asString(props.get("Long_" + "CRC32"));
            String mimeType;
            // Before Android N, the type is guessed from the file URI string. From N on, a content
            // URI from this app's FileProvider, with authority "<package>.outprovider", is
            // resolved through the ContentResolver. A null or empty result from either path falls
            // back to application/octet-stream.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				mimeType = FileUtils.getMimeType(Uri.fromFile(file).toString());
			} else {
				Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".outprovider", file);
				mimeType = ctx.getContentResolver().getType(uri);
			}
            if (Toaster.isEmpty(mimeType)) {
                mimeType = "application/octet-stream";
            }
            linearLayout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.mime_type), mimeType), params);
            // Matched by extension, ignoring case. The method-count row appears only when
            // readHeaderValue returns a positive number, and the version row only when
            // getDexVersion returns non-null.
            if (file.getName().toLowerCase().endsWith(".dex")) {
                int methods = FileUtils.readHeaderValue(file);
                if (methods > 0) {
                    linearLayout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.methods_count), String.valueOf(methods)), params);
                }
                String ext = FileUtils.getDexVersion(file);
                if (ext != null) {
                    linearLayout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.dex_version), ext), params);
                }
            }
            if (!Toaster.isEmpty(pid)) {
                linearLayout.addView(createLineView(ctx, layoutInflater, "ID", pid), params);
            }
            // Long-pressing the CRC32 row toasts crc32Long, taken from the props key "Long_CRC32",
            // rather than the shown text. CopyCrcRunnable skips it when that value is empty.
            if (!crc32.isEmpty()) {
                linearLayout.addView(createLineView(ctx, layoutInflater, "CRC32", crc32, new CopyCrcRunnable(crc32Long, ctx)), params);
            }
            if (!md5.isEmpty()) {
                linearLayout.addView(createLineView(ctx, layoutInflater, "MD5", md5), params);
            }
            if (!sha1.isEmpty()) {
                linearLayout.addView(createLineView(ctx, layoutInflater, "SHA-1", sha1), params);
            }
            if (!sha224.isEmpty()) {
                linearLayout.addView(createLineView(ctx, layoutInflater, "SHA-224", sha224), params);
            }
            if (!sha256.isEmpty()) {
                linearLayout.addView(createLineView(ctx, layoutInflater, "SHA-256", sha256), params);
            }
            if (!sha384.isEmpty()) {
                linearLayout.addView(createLineView(ctx, layoutInflater, "SHA-384", sha384), params);
            }
            if (!sha512.isEmpty()) {
                linearLayout.addView(createLineView(ctx, layoutInflater, "SHA-512", sha512), params);
            }
            // In the checksum view, the button pastes clipboard text into the field.
            // HashMatchWatcher re-checks the field on every change against all stored digests,
            // both CRC forms and the ID.
            View checkVerifyView = layoutInflater.inflate(R.layout.checksum, null);
            TextView textView1 = (TextView) checkVerifyView.findViewById(R.id.checksumTextView1);
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize);
            EditText editText = (EditText) checkVerifyView.findViewById(R.id.checksumEditText1);
            ((Button) checkVerifyView.findViewById(R.id.checksumButton1))
            .setOnClickListener(new PasteHashClickListener(ctx, editText));
            editText.addTextChangedListener(new HashMatchWatcher(ctx, textView1, md5, sha1, sha224, sha256, sha384, sha512, crc32, crc32Long, pid));
            linearLayout.addView(checkVerifyView, params);
        }
        // The neutral button is added only for regular files and is given a null listener here.
        // ChecksumShowListener sets its real listener after the dialog is shown, so pressing it
        // does not dismiss the properties dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
        .setTitle(ctx.getString(R.string.properties) + " \"" + file.getName() + "\"")
        .setView(scrollView)
        .setPositiveButton(R.string.close_cur, (DialogInterface.OnClickListener) null);
        if (file.isFile()) {
            builder.setNeutralButton(R.string.settings, (DialogInterface.OnClickListener) null);
        }
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new ChecksumShowListener(file, dialog, ctx, listener));
        new Handler().postDelayed(new ShowDialogRunnable(dialog), 100);
    }
    
    /**
     * Starts FileInfoTask2 for the file on the shared AsyncTask thread pool. A null file, or a
     * pool that rejects the task, shows a toast instead. listener may be null, as handleMenuAction
     * passes.
     */
    public static void analyzeFile(Context ctx, File file, FileBrowser listener) {
        if (file == null) {
            Toaster.showToast(ctx, R.string.error);
            return;
        }
        try {
            FileInfoTask2 task = new FileInfoTask2(ctx, listener);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
        } catch (RejectedExecutionException e) {
            Toaster.showToast(ctx, R.string.error_try_again);
        }
    }
    
    /**
     * Keeps marked names in ".marked_files" in the cache directory, one per line: a name already
     * present is removed, otherwise it is appended. When the last name is removed, the file is
     * deleted rather than left empty, and isMarkedFile treats an absent file as no marks. The
     * system may clear the cache directory, and the marks with it.
     */
    public static void toggleMarkedFile(Context ctx, String filename) {
        File file = new File(ctx.getCacheDir(), ".marked_files");
        List<String> list = ResourceUtils.readLinesOrEmpty(file);
        if (list.contains(filename)) {
            list.remove(filename);
        } else {
            list.add(filename);
        }
        if (!list.isEmpty()) {
            ResourceUtils.writeFileUtf8(file, AppUtils.join(list, "\n"));
        } else {
            file.delete();
        }
    }
    
    public static void copyAsset(Context ctx, String assetPath, File destFile) throws IOException {
        copyAsset(ctx.getAssets(), assetPath, destFile);
    }

    /**
     * Copies the asset byte for byte into destFile, replacing any earlier content. Both streams
     * are closed in nested finally blocks, so the input is closed even when the output file cannot
     * be opened. IOExceptions from opening, copying or closing reach the caller, and destFile's
     * parent directory must already exist.
     */
    public static void copyAsset(AssetManager assets, String assetPath, File destFile) throws IOException {
        InputStream in = assets.open(assetPath);
        try {
            OutputStream out = new FileOutputStream(destFile);
            try {
                IOUtils.copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
    
    @SuppressLint("ApplySharedPref")
    public static void showDecompileDialog(Context context, FileBrowser listener, File[] files, String title, String destination) {
		@SuppressLint("InflateParams")
        View decompileView = LayoutInflater.from(context)
		.inflate(R.layout.decompile, null);
		CheckBox checkRes = (CheckBox) decompileView.findViewById(R.id.decompileCheckBox2);
		CheckBox checkDex = (CheckBox) decompileView.findViewById(R.id.decompileCheckBox3);
		CheckBox checkOptimize = (CheckBox) decompileView.findViewById(R.id.decompileCheckBox1);
		CheckBox checkNomedia = (CheckBox) decompileView.findViewById(R.id.decompileCheckBox4);
		Spinner spinner = (Spinner) decompileView.findViewById(R.id.decompileSpinner1);
		String[] vals = context.getResources().getStringArray(R.array.resDecodeMode);
		spinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, vals));
        spinner.setSelection(AppSettings.getPrefInt(context, "dcode_mrs", 0));
        checkRes.setChecked(AppSettings.getPrefBoolean(context, "dcode_rs", true));
        checkDex.setChecked(AppSettings.getPrefBoolean(context, "dcode_dx", false));
        checkNomedia.setChecked(AppSettings.getPrefBoolean(context, "add_nomedia", true));
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setTitle(title)
			.setView(decompileView)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.decompile, 
            new DecompileClickListener(context, listener, destination, checkRes,
            checkDex, checkOptimize, spinner, checkNomedia, files));
		// The positive button exists only after the dialog is shown, so it is held in a
		// one-element array. DialogEnabler fills the slot in onShow, and CheckBoxEnabler checks
		// the slot for null before using it.
		final Button[] btn = new Button[1];
		CheckBoxEnabler enabler = new CheckBoxEnabler(btn, checkRes, checkDex, checkOptimize, spinner);
		checkRes.setOnClickListener(enabler);
		checkDex.setOnClickListener(enabler);
		AlertDialog dialog = adb.create();
		dialog.setOnShowListener(new DialogEnabler(btn, dialog, checkRes, checkDex, checkOptimize, spinner));
		new Handler().postDelayed(new ShowDialogRunnable2(dialog), 100);
	}
    
    /**
     * Lists the files by name with nothing checked in the builder, but SelectAllShowListener
     * checks every item once the dialog shows. The neutral button inverts the selection, and a
     * long press on it selects all. prefix and pk go to ExtractClickListener, which turns the
     * checked names back into files.
     */
    public static void showExtractDialog(Context context, File[] files, String prefix, String title, boolean pk) {
        String[] filenames = new String[files.length];
        for (int i=0; i < files.length; i++) {
            filenames[i] = files[i].getName();
        }
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setMultiChoiceItems(filenames, null, null)
            .setTitle(title)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.extract, 
            new ExtractClickListener(files, context, prefix, pk))
            .setNeutralButton(R.string.mselect_inv, (DialogInterface.OnClickListener) null);
        AlertDialog dialog = adb.create();
        dialog.setOnShowListener(new SelectAllShowListener(dialog));
        new Handler().postDelayed(new ShowDialogRunnable3(dialog), 100);
    }
    
    /**
     * The light theme uses the plain drawables and the dark theme the "_dark" ones. The initial
     * "visible" icon assumes the input starts masked.
     */
    public static void setupPasswordToggle(ImageView icon, EditText input) {
        if (AppSettings.lightTheme) {
            icon.setImageResource(R.drawable.ic_pass_visible);
        } else {
            icon.setImageResource(R.drawable.ic_pass_visible_dark);
        }
        icon.setClickable(true);
        icon.setFocusable(true);
        icon.setOnClickListener(new PasswordToggleClickListener(input, icon));
    }
    
    /**
     * Uses MainActivity.getInstance() as the Context. If that returns null, the Context overload
     * throws NullPointerException when it calls getAssets.
     */
    public static void copyAsset(String assetPath, File destFile) throws IOException {
        copyAsset(MainActivity.getInstance(), assetPath, destFile);
    }
    
    /**
     * Sends the media-scanner broadcast for the file. True only means the broadcast was sent
     * without an exception, not that the file was scanned.
     */
    public static boolean scanMediaFile(Context ctx, File file) {
		try {
			Intent m_intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			m_intent.setData(Uri.fromFile(file));
			ctx.sendBroadcast(m_intent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
    
    /**
     * Checks the services enabled for any feedback type. A service matches only when both its
     * package name equals this app's and its class name equals the given class's fully qualified
     * name.
     */
    public static boolean isAccessibilityServiceEnabled(Context ctx, Class<? extends AccessibilityService> serviceClass) {
		AccessibilityManager aManager = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
		List<AccessibilityServiceInfo> enabledServices = aManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
		for (AccessibilityServiceInfo enabledService : enabledServices) {
			android.content.pm.ServiceInfo enabledServiceInfo = enabledService.getResolveInfo().serviceInfo;
			if (enabledServiceInfo.packageName.equals(ctx.getPackageName()) && enabledServiceInfo.name.equals(serviceClass.getName())) {
				return true;
			}
		}
		return false;
	}
    
    /**
     * Runs "logcat -d -f <path>", which writes the current log buffer into the file and exits.
     * waitFor blocks the caller until the process ends. Returns true only on exit code 0; a
     * failure to start, or an interruption, returns false.
     */
    public static boolean dumpLogcatTo(File file) {
		try {
			String[] cl = {"logcat", "-d", "-f", file.getAbsolutePath()};
			Process ps = new ProcessBuilder(cl).start();
			return ps.waitFor() == 0;
        } catch (Exception e) {
        }
		return false;
	}
    
    /**
     * The base APK is always at index 0, followed by any split APKs from API 21 on.
     * showAppInfoDialog treats files[0] as the base and a length above one as a split install.
     */
    public static File[] getApkFiles(PackageInfo pi) {
        ApplicationInfo app = pi.applicationInfo;
        List<File> items = new ArrayList<File>();
        items.add(0, new File(app.sourceDir));
        if (Build.VERSION.SDK_INT >= 21) {
            if (app.splitSourceDirs != null) {
                for (String splitPublicSourceDir : app.splitSourceDirs) {
                    items.add(new File(splitPublicSourceDir));
                }
            }
        }
        File[] res = new File[items.size()];
        for (int i=0; i < items.size(); i++) {
            res[i] = items.get(i);
        }
        return res;
    }

    /**
     * Same rounding as dpToPx, but takes an int.
     */
    public static int dpToPxRounded(Context context, int dp) {
        Resources r = context.getResources();
        return Math.round(r.getDisplayMetrics().density * dp);
    }

    /**
     * The value getAppSignature returns when the certificate length differs from
     * Constants.SIGNATURE or the lookup throws. It is built from code points at runtime.
     */
    public static String getFallbackSignature() {
        return codePointsToString(1090, 1099, 32, 1087, 1080, 1076, 1086, 1088);
    }

    /**
     * Returns a codename for levels 3 to 34, and null for 1, 2 and any other value.
     * getAndroidVersionLabel adds no suffix when the result is null.
     */
    public static String getAndroidCodename(int version) {
        String name;
        switch (version) {
            case 3:
                name = "Cupcake";
                break;
            case 4:
                name = "Donut";
                break;
            case 5:
            case 6:
            case 7:
                name = "Eclair";
                break;
            case 8:
                name = "Froyo";
                break;
            case 9:
            case 10:
                name = "Gingerbread";
                break;
            case 11:
            case 12:
            case 13:
                name = "Honeycomb";
                break;
            case 14:
            case 15:
                name = "Ice Cream Sandwich";
                break;
            case 16:
            case 17:
            case 18:
                name = "Jelly Bean";
                break;
            case 19:
            case 20:
                name = "KitKat";
                break;
            case 21:
            case 22:
                name = "Lollipop";
                break;
            case 23:
                name = "Marshmallow";
                break;
            case 24:
            case 25:
                name = "Nougat";
                break;
            case 26:
            case 27:
                name = "Oreo";
                break;
            case 28:
                name = "Pie";
                break;
            case 29:
                name = "Queen Cake";
                break;
            case 30:
                name = "Red Velvet Cake";
                break;
            case 31:
            case 32:
                name = "Snow Cone";
                break;
            case 33:
                name = "Tiramisu";
                break;
            case 34:
                name = "Upside Down Cake";
                break;
            default:
                name = null;
        }
        return name;
    }

    /**
     * Returns the class name of the first activity that resolves the package's launch intent. An
     * empty result list makes get(0) throw, and every exception here is caught, so such cases
     * return null.
     */
    public static String getLaunchActivityName(PackageManager pm, String packageName) {
        String name = null;
        List<ResolveInfo> resolves;
        try {
            resolves = pm.queryIntentActivities(
                pm.getLaunchIntentForPackage(packageName),
                0
            );
            if (resolves != null) {
                ResolveInfo resolve = resolves.get(0);
                name = resolve.activityInfo.name;
            }
        } catch (Exception e) {}
        return name;
    }

    /**
     * Produces hex text that normalizeHexColor reads back, adding a '#' first when there is none.
     * Colors with alpha 128 or more are negative ints, so they are negated and written with "-0x":
     * "#FF000000" is -16777216, which gives "-0x1000000". Lower alpha is written directly, so
     * "#7FFF0000" gives "0x7fff0000". Even 0x80000000, whose negation overflows back to itself,
     * round-trips as "-0x80000000". Color.parseColor throws IllegalArgumentException on text it
     * cannot read.
     */
    public static String colorToHex(String s) {
        if (!s.startsWith("#")) {
            s = "#" + s;
        }
        int color = Color.parseColor(s);
        if (Color.alpha(color) >= 128) {
            return "-0x" + Integer.toHexString(color * -1);
        }
        return "0x" + Integer.toHexString(color);
    }
    
    /**
     * Reads the list written by toggleMarkedFile. An absent file means nothing is marked.
     */
    public static boolean isMarkedFile(Context ctx, String filename) {
        File file = new File(ctx.getCacheDir(), ".marked_files");
        if (!file.exists()) return false;
        return ResourceUtils.readLinesOrEmpty(file).contains(filename);
    }
    
    /**
     * A network that is still connecting counts as available. No ConnectivityManager, or no active
     * network, gives false.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = 
            (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isAvailable = false;
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            isAvailable = networkInfo != null && networkInfo.isConnectedOrConnecting();
        }
        return isAvailable;
    }
    
    /**
     * This app and its ".unapkm" counterpart are not sent to the uninstall screen; their settings
     * page opens instead. Other packages get ACTION_DELETE with EXTRA_RETURN_RESULT.
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it. Failures are only printed.
     */
    public static void uninstallApp(Context ctx, String pname) {
        if (pname.equals(ctx.getPackageName()) || pname.equals(ctx.getPackageName() + ".unapkm")) {
            openAppSettings(ctx, pname);
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_DELETE);
                intent.setData(Uri.parse("package:" + pname));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                ctx.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * With "system_theme" on, which is its default, the result follows the system night-mode flag.
     * With it off, the "light_theme" preference decides and defaults to light.
     */
    public static boolean isLightTheme(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isLight = true;
		if (!prefs.getBoolean("system_theme", true)) {
			isLight = prefs.getBoolean("light_theme", true);
		} else if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
			isLight = false;
		}
		return isLight;
	}
    
    /**
     * Tries the market: scheme first. If no app handles it, openUrl returns false and the same
     * listing opens as an https page.
     */
    public static void openPlayStore(Context ctx, String pname) {
        if (!openUrl(ctx, "market://details?id=" + pname)) {
            openUrl(ctx, "https://play.google.com/store/apps/details?id=" + pname);
        }
    }
    
    /**
     * Same as the three-argument getPermissionText, but reads the preference and the
     * PackageManager from the given Context.
     */
    public static String getPermissionLabel(Context ctx, String name) {
        return getPermissionText(
            ctx.getPackageManager(), name, AppSettings.getPrefBoolean(ctx, "short_perm_description", false)
        );
    }
    
    /**
     * Android 10 and below return true without checking. From Android 11 on,
     * Environment.isExternalStorageManager is called through reflection, and any reflection or
     * invocation failure reads as false.
     */
    @SuppressLint({"InlineApi", "WrongConstant", "PrivateApi"})
    public static boolean hasAllFilesAccess() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
			return true;
		} else {
			try {
				Class<?> cls;
                try {
                    cls = Class.forName("android.os.Environment");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
				Class<?> forName = Class.forName(cls.getName());
				Method declaredMethod = forName.getDeclaredMethod("isExternalStorageManager");
				declaredMethod.setAccessible(true);
				return (boolean) declaredMethod.invoke(null);
			} catch (Exception e) {
            }
			return false;
		}
	}
    
    /**
     * Exact standard densities map directly. Other values fall into the first range they fit: 280
     * gives XHDPI, 400 gives XXHDPI, and anything above 480, such as 560 or 640, keeps the initial
     * "XXXHDPI".
     */
    public static String getDensityBucket(Context ctx) {
        int density = ctx.getResources().getDisplayMetrics().densityDpi;
        String bucket;
        switch (density) {
            case 240:
                bucket = "HDPI";
                break;
            case 160:
                bucket = "MDPI";
                break;
            case 320:
                bucket = "XHDPI";
                break;
            case 480:
                bucket = "XXHDPI";
                break;
            case 120:
                bucket = "LDPI";
                break;
            case 213:
                bucket = "TVDPI";
                break;
            default:
                bucket = "XXXHDPI";
                if (density <= 120) {
                    bucket = "LDPI";
                    break;
                } else if (density <= 160) {
                    bucket = "MDPI";
                    break;
                } else if (density <= 213) {
                    bucket = "TVDPI";
                    break;
                } else if (density <= 240) {
                    bucket = "HDPI";
                    break;
                } else if (density <= 320) {
                    bucket = "XHDPI";
                    break;
                } else if (density <= 480) {
                    bucket = "XXHDPI";
                    break;
                }
        }
        return bucket;
    }
    
    /**
     * Index 0 is the per-app action, which takes a package URI, and index 1 is the general list.
     * Both are read from Settings by reflection; on any failure the same action strings are
     * returned as literals. OpenSettingsClickListener tries them in that order.
     */
    public static String[] getAllFilesAccessActions() {
		try {
			Class<?> cls;
            try {
                cls = Class.forName("android.provider.Settings");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
			Class<?> settings = Class.forName(cls.getName());
			Field field1 = settings.getDeclaredField("ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
			field1.setAccessible(true);
			Field field2 = settings.getDeclaredField("ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION");
			field2.setAccessible(true);
			return new String[]{(String) field1.get(settings), (String) field2.get(settings)};
        } catch (Exception e) {
        }
		return new String[]{"android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", "android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"};
    }
    
    /**
     * A package with no launch intent shows launch_fail. Any exception from the lookup or from
     * startActivity shows a generic error instead.
     */
    public static void launchApp(Context ctx, String pname) {
        try {
            PackageManager pm = ctx.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(pname);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            } else {
				Toaster.showMessage(
					ctx, ctx.getString(R.string.launch_fail)
                );
			}
        } catch (Exception e) {
            Toaster.showMessage(
				ctx, ctx.getString(R.string.error)
            );
        }
    }
    
    /**
     * Opens the system details page for the package. FLAG_ACTIVITY_NEW_TASK allows non-Activity
     * contexts, and a failure shows failed_openset.
     */
    public static void openAppSettings(Context context, String pname) {
		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pname));
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
        } catch (Exception e) {
            Toaster.showMessage(context, context.getString(R.string.failed_openset));
        }
	}
    
    /**
     * Returns false when starting the view intent throws, for example when no activity handles the
     * URI. openPlayStore relies on that false to try its fallback.
     */
    public static boolean openUrl(Context ctx, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            ctx.startActivity(intent);
            return true;
        } catch (Exception e) {}
        return false;
    }
    
    public static List<ActivityInfo2> getLaunchActivitiesOf(Context ctx, String pname) {
		return getLaunchActivities(ctx, ctx.getPackageManager(), pname);
	}
    
    /**
     * Unlike getActivities, this lists only the activities that answer the package's launch
     * intent, with label and icon taken from each ResolveInfo. The lookups are not wrapped in a
     * try, so their exceptions reach the caller. A null result gives an empty list.
     */
    public static List<ActivityInfo2> getLaunchActivities(Context ctx, PackageManager pm, String pname) {
        List<ActivityInfo2> list = new ArrayList<ActivityInfo2>();
        List<ResolveInfo> resolvelist = pm.queryIntentActivities(pm.getLaunchIntentForPackage(pname), 0);
        if (resolvelist != null) {
        for (ResolveInfo res : resolvelist) {
                boolean disabled = !res.activityInfo.enabled || !res.activityInfo.exported;
                ActivityInfo2 ai = new ActivityInfo2(res.activityInfo.packageName, 
				res.activityInfo.name, 
            	res.loadLabel(pm),
				res.loadIcon(pm),
                disabled);
                list.add(ai);
            }
            return list;
        } else {
            return list;
        }
    }
    
    /**
     * Builds the package information dialog. pi comes either from an installed package or from
     * getPackageArchiveInfo on a file. trueFile is non-null only when that file is a temporary
     * copy unpacked from an archive, and it then holds the archive's path. Manifest details come
     * from ManifestParser on files[0]. Each row is added only when its value is known, and the
     * buttons get their actions in ShowInfoListener after the dialog shows.
     */
    private static void showAppInfoDialog(Context ctx, PackageInfo pi, PackageManager pm, String trueFile) {
        LayoutInflater layoutInflater = LayoutInflater.from(ctx);
        int dp5 = dpToPx(ctx, 5);
        LinearLayout.LayoutParams matchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp5, dp5 / 2, dp5, dp5 / 2);
        ScrollView scrollView = new ScrollView(ctx);
        scrollView.setPadding(dp5, dp5, dp5, dp5);
        scrollView.setLayoutParams(matchParams);
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(matchParams);
        scrollView.addView(layout, matchParams);
        ApplicationInfo info = pi.applicationInfo;
        File[] files = getApkFiles(pi);
        ManifestParser axmlParser = new ManifestParser(files[0]);
        axmlParser.attachPackage(pm, pi);
        // ABIs found by the parser win. Only when it finds none are they guessed from split file
        // names, which needs more than one file.
        List<String> abiList = axmlParser.getNativeLibAbis();
        if (abiList.isEmpty()) {
            abiList = getAbiList(files);
        }
        boolean hasSplit = false;
        int minSdk = 0;
        int targetSdk = 0;
        // If the parser throws, both SDK values stay at zero, which hides their rows, and splits
        // are treated as not required.
        try {
            minSdk = axmlParser.getMinSdkVersion();
            targetSdk = axmlParser.getTargetSdkVersion();
            hasSplit = axmlParser.isSplitRequired();
        } catch (Exception e) {
        }
        // true when the APK was unpacked from an archive into a temporary file
        final boolean[] onlyMainApk = {true};
        final File[] mainFile = new File[1];
        String fullPath;
        // For an installed package or a plain APK, files[0] is the real base APK, and the path row
        // shows its folder. For an archive, mainFile and the path row point at the archive, while
        // files[0] is the temporary copy.
        if (trueFile == null) {
            onlyMainApk[0] = false;
            mainFile[0] = files[0];
            fullPath = files[0].getParent();
        } else {
            mainFile[0] = new File(trueFile);
            fullPath = mainFile[0].getParent();
        }
        // Counts as installed only when FileUtils.isInternalFile accepts the base APK and it did
        // not come from an archive.
        boolean isInstalled = FileUtils.isInternalFile(ctx, files[0]) && !onlyMainApk[0];
        String[] instVers = FileUtils.getPackageVersionInfo(ctx, pi, pm);
        long sizeValue = 0;
        String size = "";
        // The size text lists each part and, for splits, a total, such as "10 MB + 2 MB = 12 MB",
        // depending on FileUtils.formatFileSize. For an archive, only the archive file's own
        // length is shown.
        if (!onlyMainApk[0]) {
            for (int i=0; i < files.length; i++) {
                long fileSize = FileUtils.computeSize(ctx, files[i]);
                sizeValue += fileSize;
                if (i > 0) {
                    size += " + ";
                }
                size += FileUtils.formatFileSize(
                    fileSize, AppSettings.fileSizeFlag);
            }
            if (files.length > 1) {
                size += " = " + FileUtils.formatFileSize(
                    sizeValue, AppSettings.fileSizeFlag);
            }
        } else {
            sizeValue = mainFile[0].length();
            size += FileUtils.formatFileSize(
                sizeValue, AppSettings.fileSizeFlag);
        }
        layout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.version_app), pi.versionName), params);
        // versionCode is appended to "" to turn the int into a String.
        layout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.vcode_app), pi.versionCode + ""), params);
        // The installed-version and signature-match rows are read from getPackageVersionInfo as
        // [version, match text]. They appear only when it returns non-null and the shown file is
        // not the installed copy itself.
        if (instVers != null && !isInstalled) {
            layout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.inst_ver), instVers[0]), params);
            layout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.sign_match), instVers[1]), params);
        }
        if (isInstalled) {
            // Install and update times appear only for installed packages, formatted by
            // Toaster.formatDate from epoch milliseconds.
            layout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.inst_date), Toaster.formatDate(pi.firstInstallTime)), params);
            layout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.inst_update), Toaster.formatDate(pi.lastUpdateTime)), params);
            String launchActivity = getLaunchActivityName(pm, info.packageName);
            if (launchActivity != null) {
                layout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.act_launch), launchActivity), params);
            }
        } else if (axmlParser.getLauncherActivity() != null) {
            layout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.act_launch), axmlParser.getLauncherActivity()), params);
        }
        if (axmlParser.getApplicationName() != null) {
            layout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.mapp_name), axmlParser.getApplicationName()), params);
        }
        layout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.pname_app), info.packageName), params);
        // isSplit is true for more than one APK file or a manifest that requires splits. The split
        // row appears for installed packages or when splits are required. A split value is drawn
        // as white text on dark red and padded with one space on each side. Its spans cover those
        // two spaces too, hence the length plus 2.
        boolean isSplit = files.length > 1 || hasSplit;
        if (isInstalled || hasSplit) {
            SpannableString splitStr;
            if (isSplit) {
                String splitStrTxt = ctx.getString(R.string.split).toLowerCase();
                splitStr = new SpannableString(" " + splitStrTxt + " ");
                splitStr.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, splitStrTxt.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                splitStr.setSpan(new BackgroundColorSpan(ColorUtils.getColor(ctx, R.color.dark_red)), 0, splitStrTxt.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                splitStr = new SpannableString(ctx.getString(R.string.no).toLowerCase());
            }
            layout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.split), splitStr, new SplitTextRunnable(ctx, splitStr), null), params);
            if (isInstalled) {
                // The disabled row appears only for the system or the user disabled state.
                int setting = pm.getApplicationEnabledSetting(info.packageName);
                boolean disabled = setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
                if (disabled) {
                    layout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.app_disabled), ctx.getString(R.string.yes).toLowerCase()), params);
                }
            }
        }
        if (!abiList.isEmpty()) {
            layout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.lib_set), AppUtils.join(abiList, ", ")), params);
        }
        if (minSdk > 0) {
            // Both SDK rows show the level and the full label, so 26 reads "26 (Android 8.0
            // Oreo)".
            layout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.mapp_minsdk), minSdk + " (" + getAndroidVersionLabel(minSdk, true) + ")"), params);
        }
        if (targetSdk > 0) {
            layout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.mapp_targetsdk), targetSdk + " (" + getAndroidVersionLabel(targetSdk, true) + ")"), params);
        }
        // Values from zero upward select entries from one upward in R.array.installLocation, so a
        // value of 0 reads entry 1. Negative values hide the row.
        if (axmlParser.getInstallLocation() >= 0) {
            String[] installLocation = ctx.getResources().getStringArray(R.array.installLocation);
            layout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.mapp_inLocation), installLocation[axmlParser.getInstallLocation() + 1].toLowerCase()), params);
        }
        if (axmlParser.getSharedUserId() != null) {
            layout.addView(createLineView(ctx, layoutInflater, "sharedUserId", axmlParser.getSharedUserId()), params);
        }
        // Long-pressing the path opens the folder of mainFile[0] through MainActivity; a plain tap
        // toasts the path.
        layout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.path_app), fullPath, new OpenParentRunnable(mainFile, ctx)), params);
        Runnable splitClick = null;
        // Installed packages also get data-dir, UID and installer rows. The size row gets a
        // long-press action listing the split files only when there is more than one file.
        if (isInstalled) {
            if (files.length > 1) {
                splitClick = new ShowSplitsRunnable(files, ctx, info, pm);
            }
            Runnable dataClick = new ShowDataDirRunnable(ctx, info);
            layout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.data_dir), info.dataDir, dataClick), params);
            layout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.app_uid), String.valueOf(info.uid)), params);
            String installerName = pm.getInstallerPackageName(info.packageName);
            if (!Toaster.isEmpty(installerName)) {
                layout.addView(createLineView(ctx, layoutInflater, ctx.getString(R.string.installer), installerName), params);
            }
        }
        // The label reads size for an archive and APK size otherwise.
        layout.addView(createLineView(ctx, layoutInflater, ctx.getString(onlyMainApk[0] ? R.string.size_label : R.string.apk_size_label), size, splitClick), params);
        AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
        adb.setTitle(info.loadLabel(pm))
            .setIcon(info.loadIcon(pm))
            .setView(scrollView);
        // The positive button reads Extract for installed packages and Install otherwise. Its real
        // action, like the neutral button's, is set in ShowInfoListener.
        if (isInstalled) {
            adb.setPositiveButton(R.string.extract, null);
        } else {    
            adb.setPositiveButton(R.string.install, null);
        }

        adb.setOnCancelListener(new ArchiveCancelListener(onlyMainApk, files));
        // The negative button calls cancel() rather than dismiss(), so ArchiveCancelListener also
        // runs on this path and removes any temporary copy.
        adb.setNegativeButton(R.string.cancel, new DismissCancelListener());
        adb.setNeutralButton(R.string.mshow_more_options, null);
        AlertDialog dialog = adb.create();
        dialog.setOnShowListener(new ShowInfoListener(
            dialog, onlyMainApk, isInstalled, ctx, pm, pi, files, info,
            mainFile, instVers, axmlParser));

        new Handler()
            .postDelayed(new ShowDialogRunnable4(dialog), 100);
    }
    
    /**
     * Runs one entry from the more-options list. type1 is the string resource id of the chosen
     * label, used as an action key, so those ids must stay distinct. mainFile holds the file the
     * action works on, which for an archive is the archive itself. dialog is the info dialog,
     * which is cancelled after actions that replace it.
     */
    private static void handleMenuAction(Context ctx, File[] mainFile, ManifestParser axmlParser, int type1, AlertDialog dialog, List<ActivityInfo2> activityList) {
        File fileEx;
        EditText editText;
        // signMode is the array shared with InstallRunnable, which reads modes[0] only when it
        // runs. For Sign, the second slot is set to 2 before the array is handed to
        // showSignatureDialog and the runnable.
        int[] signMode = {1, 3};
        switch (type1) {
            case R.string.properties:
                analyzeFile(ctx, mainFile[0], null);
                break;
            case R.string.launch_app:
                launchApp(ctx, axmlParser.getPackageName());
                break;
            case R.string.decompile:
                showDecompileDialog(ctx, null, mainFile, mainFile[0].getName(), null);
                break;
            case R.string.install_sign:
                // FileUtils.processSplitApk receives mode 2 here, mode 0 for the split option and
                // mode 1 from the install button. What each mode does is decided inside
                // processSplitApk.
                FileUtils.processSplitApk(ctx, mainFile[0], null, 2, false);
                dialog.cancel();
                break;
            case R.string.verify:
                HashVerifyTask hvTask = new HashVerifyTask(ctx);
                hvTask.setResultFile(mainFile[0]);
                try {
                    hvTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mainFile[0]);
                } catch (RejectedExecutionException e) {
                    Toaster.showToast(ctx, R.string.error_try_again);
                }
                break;
            case R.string.sign:
                signMode[1] = 2;
                InstallRunnable installRunnable = new InstallRunnable(ctx, signMode, mainFile);
                dialog.cancel();
                // With "custom_signature_file" on, the signature dialog opens and receives
                // installRunnable. Otherwise signing starts 100 ms after the info dialog is
                // cancelled.
                if (AppSettings.getPrefBoolean(ctx, "custom_signature_file", false)) {
                    FileUtils.showSignatureDialog(ctx, signMode, installRunnable, null);
                } else {
                    new Handler().postDelayed(installRunnable, 100);
                }
                break;
            case R.string.delete:
                uninstallApp(ctx, axmlParser.getPackageName());
                dialog.cancel();
                break;
            case R.string.act_list:
                // The activity list was loaded when the options menu was built, and a null or
                // empty list shows a toast instead. FilterWatcher narrows the MActList on every
                // edit of the field.
                if (activityList != null && !activityList.isEmpty()) {
                    MActList act;
                    View view = LayoutInflater.from(ctx)
                        .inflate(R.layout.act_list, null);
                    act = (MActList) view.findViewById(R.id.actlistListView1);
                    act.setPackage(axmlParser.getPackageName());
                    act.addActivities(activityList);
                    editText = (EditText) view.findViewById(R.id.actlistEditText1);
                    editText.addTextChangedListener(new FilterWatcher(act));
                    AlertDialog ad = new AlertDialog.Builder(ctx)
                        .setTitle(ctx.getString(R.string.act_list) + " (" + activityList.size() + ")")
                        .setView(view)
                        .setPositiveButton(R.string.close_cur, null)
                        .create();
                    act.setDialog(ad);
                    ad.show();
                } else Toaster.showToast(ctx, R.string.empty);
                break;
            case R.string.about:
                openAppSettings(ctx, axmlParser.getPackageName());
                break;
            case R.string.mantisplit:
                FileUtils.processSplitApk(ctx, mainFile[0], null, 0, false);
                dialog.cancel();
                break;
            case R.string.permissions:
                PermissionListAdapter permissionListAdapter = new PermissionListAdapter(ctx, axmlParser.getPermissions(), false);
                CustomListView customListView = new CustomListView(ctx);
                customListView.setDivider(null);
                customListView.setDividerHeight(0);
                customListView.setFastScrollEnabled(true);
                customListView.setAdapter(permissionListAdapter);
                new AlertDialog.Builder(ctx)
                    .setTitle(ctx.getString(R.string.permissions) + " (" + axmlParser.getPermissions().size() + ")")
                    .setView(customListView)
                    .setPositiveButton(R.string.close_cur, (DialogInterface.OnClickListener) null)
                    .create()
                    .show();
                break;
            case R.string.previewf:
                // Writes the parser's text form of the manifest to a temporary file in the default
                // temp directory, named after the APK with whitespace replaced by underscores, and
                // opens it through MainActivity. Any failure shows its message, and the info
                // dialog is cancelled either way.
                try {
                    fileEx = File.createTempFile(Toaster.sanitizeFileName(
                        mainFile[0].getName().replaceAll("\\s", "_")) + "_AndroidManifest_", ".xml");
                    ResourceUtils.writeFileUtf8(fileEx, axmlParser.toString());
                    MainActivity.getInstance()
                        .openFileWithMode(fileEx, true);
                } catch (Exception e) {
                    Toaster.showMessage(ctx, ctx.getString(R.string.errorf, e.getMessage()));
                }
                dialog.cancel();
                break;
            case R.string.gplay:
                openPlayStore(ctx, axmlParser.getPackageName());
                break;
        }
    }

	/**
	 * Runs after the wait dialog from showPackageDialog has appeared, and cancels that dialog at
	 * the end. With both a PackageManager and a PackageInfo, it passes them straight on as an
	 * installed package. Otherwise it reads the file, first unpacking a top-level APK for the
	 * archive types it checks.
	 */
	static class OpenFileRunnable implements Runnable {
		@Override
		public void run() {
			if (pm != null && info != null) {
				showAppInfoDialog(ctx, info, pm, null);
			} else {
				try {
					String absolutePath = file.getAbsolutePath();
					String trueFile = null;
					String name = file.getName().toLowerCase();
					if (name.endsWith(".apks") || name.endsWith(".xapk") || name.endsWith(".apkm") && FileUtils.hasArchiveSignature(file)) {
						// Look for the base APK among the archive's top-level entries
						ZipFile zipFile = new ZipFile(file);
						try {
						Enumeration<? extends ZipEntry> entries = zipFile.entries();
						// One buffer, sized by Constants.getBufferSize(), is reused for every
						// entry that is copied.
						byte[] buffer = new byte[Constants.getBufferSize()];
						while (entries.hasMoreElements()) {
							ZipEntry entry = entries.nextElement();
							// Only top-level entries qualify: a name containing File.separator,
							// which is "/" on Android as in zip entry names, is skipped.
							if (entry.getName().toLowerCase().endsWith(".apk")
								&& !entry.getName().contains(File.separator)) {
								// Temp copies are written to AppSettings.cachePath.
								// ArchiveCancelListener deletes the one being shown when the info
								// dialog is cancelled.
								File tempFile = File.createTempFile("AM_TempApkIT_", ".tmp", new File(AppSettings.cachePath));
								InputStream in = zipFile.getInputStream(entry);
								FileOutputStream out = new FileOutputStream(tempFile);
								try {
									while (true) {
										int read = in.read(buffer);
										if (read == -1) {
											break;
										}
										out.write(buffer, 0, read);
									}
								} finally {
									// Both streams are closed even when reading or writing fails.
									// The exception then leaves the loop, and the outer catch
									// reports the file as impossible to open.
									in.close();
									out.close();
								}
								// An entry counts when ApkInfo loads it and finds a package name.
								// Each such entry replaces the previous candidate, whose temporary
								// copy is deleted, so with several valid APKs the last one in
								// entry order is shown. Entries that fail to load are deleted
								// right away, and trueFile is set to the archive path.
								ApkInfo apkInfo = new ApkInfo(ctx, tempFile.getAbsolutePath());
								if (apkInfo.isLoaded() && apkInfo.getPackageName() != null) {
									if (trueFile != null) {
										new File(absolutePath).delete();
									}
									trueFile = file.getAbsolutePath();
									absolutePath = tempFile.getAbsolutePath();
									continue;
								}
								tempFile.delete();
							}
						}
						} finally {
							zipFile.close();
						}
					}
					// If no entry qualified, absolutePath is still the archive itself. sourceDir
					// and publicSourceDir are pointed at the file so that later label and icon
					// loading reads resources from it. A null result from getPackageArchiveInfo
					// throws on the next line and lands in the catch.
					PackageManager packageManager = ctx.getPackageManager();
					PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(absolutePath, 0);
					archiveInfo.applicationInfo.sourceDir = absolutePath;
					archiveInfo.applicationInfo.publicSourceDir = absolutePath;
					showAppInfoDialog(ctx, archiveInfo, packageManager, trueFile);
				} catch (Exception e) {
					Toaster.showMessage(ctx, ctx.getString(R.string.failed_open, file.getName()));
				}
			}
			// Reached on both paths, closing the wait dialog after the info dialog has been
			// scheduled or the error has been shown.
			dialog.cancel();
		}

		private final PackageManager pm;
		private final PackageInfo info;
		private final File file;
		private final Context ctx;
		private final AlertDialog dialog;

		OpenFileRunnable(PackageManager pm, PackageInfo info, File file, Context ctx, AlertDialog dialog) {
			this.pm = pm;
			this.info = info;
			this.file = file;
			this.ctx = ctx;
			this.dialog = dialog;
		}
	}

	/**
	 * Toasts the split row's text with the padding spaces trimmed.
	 */
	static class SplitTextRunnable implements Runnable {
		@Override
		public void run() {
			Toaster.showToast(ctx, text.toString().trim());
		}

		private final Context ctx;
		private final SpannableString text;

		SplitTextRunnable(Context ctx, SpannableString text) {
			this.ctx = ctx;
			this.text = text;
		}
	}

	/**
	 * Reads mainFile[0] at run time. It opens the archive's folder for archive sources and the
	 * base APK's folder otherwise; without a MainActivity instance it shows failed_open.
	 */
	static class OpenParentRunnable implements Runnable {
		@Override
		public void run() {
			MainActivity main = MainActivity.getInstance();
			if (main != null) {
				main.openFile(mainFile[0].getParentFile());
			} else {
				Toaster.showMessage(ctx, ctx.getString(R.string.failed_open, mainFile[0].getParentFile().getAbsolutePath()));
			}
		}

		private final File[] mainFile;
		private final Context ctx;

		OpenParentRunnable(File[] mainFile, Context ctx) {
			this.mainFile = mainFile;
			this.ctx = ctx;
		}
	}

	/**
	 * Lists each APK as "name (size)". SplitsShowListener adds a long-press action that toasts the
	 * line, once the list view exists after show.
	 */
	static class ShowSplitsRunnable implements Runnable {
		@Override
		public void run() {
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < files.length; i++) {
				String size = FileUtils.formatFileSize(FileUtils.computeSize(ctx, files[i]), AppSettings.fileSizeFlag);
				list.add(files[i].getName() + " (" + size + ")");
			}
			AlertDialog dialog = new AlertDialog.Builder(ctx)
				.setTitle(info.loadLabel(pm))
				.setItems(list.toArray(new String[list.size()]), (DialogInterface.OnClickListener) null)
				.setPositiveButton(R.string.close_cur, (DialogInterface.OnClickListener) null)
				.create();
			dialog.setOnShowListener(new SplitsShowListener(dialog, ctx, list));
			dialog.show();
		}

		static class SplitsShowListener implements DialogInterface.OnShowListener {
			@Override
			public void onShow(DialogInterface di) {
				dialog.getListView().setOnItemLongClickListener(new CopySplitLongClickListener(ctx, list));
			}

			private final AlertDialog dialog;
			private final Context ctx;
			private final List<String> list;

			SplitsShowListener(AlertDialog dialog, Context ctx, List<String> list) {
				this.dialog = dialog;
				this.ctx = ctx;
				this.list = list;
			}
		}

		static class CopySplitLongClickListener implements AdapterView.OnItemLongClickListener {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Toaster.showToast(ctx, list.get(position));
				return true;
			}

			private final Context ctx;
			private final List<String> list;

			CopySplitLongClickListener(Context ctx, List<String> list) {
				this.ctx = ctx;
				this.list = list;
			}
		}

		private final File[] files;
		private final Context ctx;
		private final ApplicationInfo info;
		private final PackageManager pm;

		ShowSplitsRunnable(File[] files, Context ctx, ApplicationInfo info, PackageManager pm) {
			this.files = files;
			this.ctx = ctx;
			this.info = info;
			this.pm = pm;
		}
	}

	/**
	 * Offers the private data directory plus, for each storage volume, an Android/data/<package>
	 * folder that exists. A tap opens the path through MainActivity and closes the list; a long
	 * press toasts the path.
	 */
	static class ShowDataDirRunnable implements Runnable {
		@Override
		public void run() {
			String[] roots = FileUtils.getStorageVolumePaths(ctx);
			List<String> list = new ArrayList<String>();
			list.add(info.dataDir);
			if (roots != null) {
				for (int i = 0; i < roots.length; i++) {
					String path = roots[i] + "/Android/data/" + info.packageName;
					if (new File(path).isDirectory()) {
						list.add(path);
					}
				}
			}
			AlertDialog dialog = new AlertDialog.Builder(ctx)
				.setItems(list.toArray(new String[list.size()]), new DataDirClickListener(list, ctx))
				.create();
			dialog.setOnShowListener(new DataDirShowListener(dialog, ctx, list));
			dialog.show();
		}

		static class DataDirClickListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity main = MainActivity.getInstance();
				String path = list.get(which);
				if (main != null) {
					main.openFile(new File(path));
				} else {
					Toaster.showMessage(ctx, ctx.getString(R.string.failed_open, path));
				}
				dialog.dismiss();
			}

			private final List<String> list;
			private final Context ctx;

			DataDirClickListener(List<String> list, Context ctx) {
				this.list = list;
				this.ctx = ctx;
			}
		}

		static class DataDirShowListener implements DialogInterface.OnShowListener {
			@Override
			public void onShow(DialogInterface di) {
				dialog.getListView().setOnItemLongClickListener(new CopyDataDirLongClickListener(ctx, list));
			}

			private final AlertDialog dialog;
			private final Context ctx;
			private final List<String> list;

			DataDirShowListener(AlertDialog dialog, Context ctx, List<String> list) {
				this.dialog = dialog;
				this.ctx = ctx;
				this.list = list;
			}
		}

		static class CopyDataDirLongClickListener implements AdapterView.OnItemLongClickListener {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Toaster.showToast(ctx, list.get(position));
				return true;
			}

			private final Context ctx;
			private final List<String> list;

			CopyDataDirLongClickListener(Context ctx, List<String> list) {
				this.ctx = ctx;
				this.list = list;
			}
		}

		private final Context ctx;
		private final ApplicationInfo info;

		ShowDataDirRunnable(Context ctx, ApplicationInfo info) {
			this.ctx = ctx;
			this.info = info;
		}
	}

	/**
	 * files[0] is the temporary copy only when onlyMainApk[0] is true. For other sources it is a
	 * real APK and is left alone.
	 */
	static class ArchiveCancelListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface p1) {
			if (onlyMainApk[0]) {
				files[0].delete();
			}
		}

		private final boolean[] onlyMainApk;
		private final File[] files;

		ArchiveCancelListener(boolean[] onlyMainApk, File[] files) {
			this.onlyMainApk = onlyMainApk;
			this.files = files;
		}
	}

	static class DismissCancelListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	}

	/**
	 * Wires the info dialog after show, since only then does getButton return the buttons. The
	 * positive button is disabled for archive sources below API 21. The title becomes clickable
	 * and toasts the app label. The icon toasts the label on tap and saves itself as a PNG on long
	 * press. Failures while setting up the title and icon are ignored.
	 */
	static class ShowInfoListener implements DialogInterface.OnShowListener {
		@Override
		public void onShow(DialogInterface di) {
			Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (onlyMainApk[0] && Build.VERSION.SDK_INT < 21) {
				button.setEnabled(false);
			}
			button.setOnClickListener(new InstallClickListener(installed, ctx, pm, pi, files, info, dialog, onlyMainApk, mainFile));
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new MoreOptionsClickListener(onlyMainApk, files, ctx, mainFile, instVers, pm, axmlParser, dialog));
			try {
				TextView title = (TextView) dialog.findViewById(R.id.alertTitle);
				if (title != null) {
					int[] attrs = {android.R.attr.selectableItemBackground};
					// The theme's selectableItemBackground gives the title touch feedback. If the
					// attribute is absent, getResourceId returns 0.
					title.setBackgroundResource(ctx.obtainStyledAttributes(attrs).getResourceId(0, 0));
					title.setClickable(true);
					title.setOnClickListener(new CopyLabelClickListener(ctx, info, pm));
				}
				ImageView icon = (ImageView) dialog.findViewById(android.R.id.icon);
				if (icon != null) {
					icon.setOnClickListener(new CopyIconLabelClickListener(ctx, info, pm));
					icon.setOnLongClickListener(new SaveIconLongClickListener(ctx, mainFile, info, pm, pi));
				}
			} catch (Exception e) {}
		}

		private final AlertDialog dialog;
		private final boolean[] onlyMainApk;
		private final boolean installed;
		private final Context ctx;
		private final PackageManager pm;
		private final PackageInfo pi;
		private final File[] files;
		private final ApplicationInfo info;
		private final File[] mainFile;
		private final String[] instVers;
		private final ManifestParser axmlParser;

		ShowInfoListener(AlertDialog dialog, boolean[] onlyMainApk, boolean installed, Context ctx,
						 PackageManager pm, PackageInfo pi, File[] files, ApplicationInfo info,
						 File[] mainFile, String[] instVers, ManifestParser axmlParser) {
			this.dialog = dialog;
			this.onlyMainApk = onlyMainApk;
			this.installed = installed;
			this.ctx = ctx;
			this.pm = pm;
			this.pi = pi;
			this.files = files;
			this.info = info;
			this.mainFile = mainFile;
			this.instVers = instVers;
			this.axmlParser = axmlParser;
		}
	}

	/**
	 * In this class, info is the PackageInfo and pi is the ApplicationInfo, the reverse of the
	 * naming in the other listeners.
	 */
	static class InstallClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// There are three paths. Installed packages are extracted, archives go to
			// processSplitApk with mode 1, and plain APKs are installed.
			if (installed) {
				try {
					// The extract name comes from the "apk_name_tpl" template, filled by
					// Toaster.formatName. If ApkInfo cannot be built, the name falls back to
					// label_vVERSION(CODE), for example "Notes_v1.2(12)".
					String apkTpl = AppSettings.getPrefString(context, "apk_name_tpl", "{LABEL}_v{VERSION}({CODE})");
					String newName;
					try {
						ApkInfo apkInfo = new ApkInfo(context, pm, info, files[0]);
						newName = Toaster.formatName(apkInfo, apkTpl);
					} catch (Exception e) {
						newName = pi.loadLabel(pm) + "_v" +
							info.versionName + "(" + info.versionCode + ")";
					}
					// Split installs open the selection dialog, with the sanitized name as prefix
					// and the raw name as title. A single APK is extracted directly as
					// "<name>.apk".
					if (files.length > 1) {
						AppUtils.showExtractDialog(context, files, Toaster.sanitizeFileName(newName), newName, false);
					} else {
						try {
							new ExtractApkTask(context, Toaster.sanitizeFileName(newName) + ".apk", false, null)
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
						} catch (RejectedExecutionException e) {
							Toaster.showToast(context, R.string.error_try_again);
						}
                    }
				} catch (Exception e) {
					Toaster.showMessage(context, context.getString(R.string.errorf, e.getMessage()));
				}
                dialog.cancel();
			} else if (onlyMainApk[0]) {
				FileUtils.processSplitApk(context, mainFile[0], null, 1, false);
				dialog.cancel();
			} else {
                // Below Lollipop, the plain installer runs at once. From Lollipop on, a popup
                // offers the plain installer or a session install, which passes true to
                // installApk. The popup opens on the left when "menu_position" is "0" and on the
                // right otherwise.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					FileUtils.installApk(context, files[0], false);
					dialog.cancel();
				} else {
					PopupMenu popupMenu = new PopupMenu(context, v);
					popupMenu.setGravity(AppSettings.getPrefString(context, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);
					popupMenu.getMenu().add(
						0, 1010, 0, R.string.install)
						.setOnMenuItemClickListener(new InstallMenuItemListener(context, files, dialog));
					popupMenu.getMenu().add(
						0, 1011, 0, R.string.install_session)
						.setOnMenuItemClickListener(new InstallSessionMenuItemListener(context, files, dialog));
					popupMenu.show();
				}
			}
		}

		private static class InstallMenuItemListener implements MenuItem.OnMenuItemClickListener {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				FileUtils.installApk(context, files[0], false);
				dialog.cancel();
				return true;
			}

			private final Context context;
			private final File[] files;
			private final AlertDialog dialog;

			InstallMenuItemListener(Context context, File[] files, AlertDialog dialog) {
				this.context = context;
				this.files = files;
				this.dialog = dialog;
			}
		}

		private static class InstallSessionMenuItemListener implements MenuItem.OnMenuItemClickListener {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				FileUtils.installApk(context, files[0], true);
				dialog.cancel();
				return true;
			}

			private final Context context;
			private final File[] files;
			private final AlertDialog dialog;

			InstallSessionMenuItemListener(Context context, File[] files, AlertDialog dialog) {
				this.context = context;
				this.files = files;
				this.dialog = dialog;
			}
		}

		private final boolean installed;
		private final Context context;
		private final PackageManager pm;
		private final PackageInfo info;
		private final File[] files;
		private final ApplicationInfo pi;
		private final AlertDialog dialog;
		private final boolean[] onlyMainApk;
		private final File[] mainFile;

		InstallClickListener(boolean installed, Context context,
							 PackageManager pm, PackageInfo info, File[] files, ApplicationInfo pi, AlertDialog dialog, boolean [] onlyMainApk,
							 File[] mainFile) {
			this.installed = installed;
			this.context = context;
			this.pm = pm;
			this.info = info;
			this.files = files;
			this.pi = pi;
			this.dialog = dialog;
			this.onlyMainApk = onlyMainApk;
			this.mainFile = mainFile;
		}
	}

	/**
	 * Builds two parallel lists: the visible labels, and the string ids that handleMenuAction
	 * switches on, so positions must stay aligned when options are added. A single non-archive
	 * file gets decode, sign and verify. An archive gets install-and-sign from API 21 and the
	 * split option. Installed splits get neither. Options for an installed copy are added when
	 * instVers is non-null; permissions, manifest preview, store page and properties come last.
	 */
	static class MoreOptionsClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			List<String> optionsList = new ArrayList<String>();
			List<Integer> optionsList2 = new ArrayList<Integer>();
			File[] mainFile;
			// The local mainFile is the archive for archive sources and files otherwise. It
			// shadows the field of the same name.
			if (!onlyMainApk[0] && files.length == 1) {
				mainFile = files;
				optionsList.add(context.getString(R.string.decompile));
				optionsList2.add(R.string.decompile);
				optionsList.add(context.getString(R.string.sign));
				optionsList2.add(R.string.sign);
				optionsList.add(context.getString(R.string.verify));
				optionsList2.add(R.string.verify);
			} else if (onlyMainApk[0]) {
				mainFile = this.mainFile;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					optionsList.add(context.getString(R.string.install_sign));
					optionsList2.add(R.string.install_sign);
				}
				optionsList.add(context.getString(R.string.mantisplit));
				optionsList2.add(R.string.mantisplit);
			} else mainFile = files;
			List<ActivityInfo2> activityList = null;
			// If loading the activity list throws, only that option is skipped; the other
			// installed-package options are still added.
			if (instVers != null) {
				try {
					activityList = AppUtils.getActivities(context, pm, axmlParser.getPackageName());
					if (!activityList.isEmpty()) {
						optionsList.add(context.getString(R.string.act_list));
						optionsList2.add(R.string.act_list);
					}
				} catch (Exception e) {}
				optionsList.add(context.getString(R.string.about));
				optionsList2.add(R.string.about);
				optionsList.add(context.getString(R.string.launch_app));
				optionsList2.add(R.string.launch_app);
				optionsList.add(context.getString(R.string.delete));
				optionsList2.add(R.string.delete);
			}
			if (!axmlParser.getPermissions().isEmpty()) {
				optionsList.add(context.getString(R.string.permissions));
				optionsList2.add(R.string.permissions);
			}
			optionsList.add(context.getString(R.string.previewf, "AndroidManifest.xml"));
			optionsList2.add(R.string.previewf);
			optionsList.add(context.getString(R.string.gplay));
			optionsList2.add(R.string.gplay);
			optionsList.add(context.getString(R.string.properties));
			optionsList2.add(R.string.properties);
			AlertDialog ad = new AlertDialog.Builder(context)
				.setItems(optionsList.toArray(new String[optionsList.size()]),
				new MoreOptionsItemListener(
					context, mainFile, axmlParser, optionsList2, dialog, activityList))
				.setCancelable(true)
				.create();
			ad.setOnShowListener(new MoreOptionsShowListener(ad, optionsList2, axmlParser, context));
			ad.show();
		}

		/**
		 * whichButton is the tapped position, mapped through optionsList2 to the action id.
		 * outDialog is the info dialog passed to handleMenuAction, while dialog here is the
		 * options list, dismissed after the action.
		 */
		static class MoreOptionsItemListener implements DialogInterface.OnClickListener {

			@Override
			public void onClick(final DialogInterface dialog, int whichButton) {
				handleMenuAction(context, mainFile, axmlParser,
								 optionsList2.get(whichButton), outDialog, activityList);
				dialog.dismiss();
			}

			private final Context context;
			private final File[] mainFile;
			private final ManifestParser axmlParser;
			private final List<Integer> optionsList2;
			private final AlertDialog outDialog;
			private final List<ActivityInfo2> activityList;

			MoreOptionsItemListener(Context context, File[] mainFile, ManifestParser axmlParser,
									List<Integer> optionsList2, AlertDialog outDialog,
									List<ActivityInfo2> activityList) {
				this.context = context;
				this.mainFile = mainFile;
				this.axmlParser = axmlParser;
				this.optionsList2 = optionsList2;
				this.outDialog = outDialog;
				this.activityList = activityList;
			}
		}

		static class MoreOptionsShowListener implements DialogInterface.OnShowListener {
			@Override
			public void onShow(DialogInterface dialog) {
				lv.getListView().setOnItemLongClickListener(new MoreOptionsLongClickListener(
					optionsList2, axmlParser, context));
			}

			private final AlertDialog lv;
			private final List<Integer> optionsList2;
			private final ManifestParser axmlParser;
			private final Context context;
			MoreOptionsShowListener(AlertDialog lv, List<Integer> optionsList2,
									ManifestParser axmlParser, Context ctx) {
				this.lv = lv;
				this.optionsList2 = optionsList2;
				this.axmlParser = axmlParser;
				this.context = ctx;
			}
			/**
			 * Only the store item reacts to a long press, by toasting its https link. Other
			 * positions return false, so the press is not consumed.
			 */
			static class MoreOptionsLongClickListener implements AdapterView.OnItemLongClickListener {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					if (position < optionsList2.size()) {
						if (optionsList2.get(position) == R.string.gplay) {
							String url = String.format("https://play.google.com/store/apps/details?id=%s", axmlParser.getPackageName());
							Toaster.showToast(context, url);
							return true;
						}
					}
					return false;
				}

				private final List<Integer> optionsList2;
				private final ManifestParser axmlParser;
				private final Context context;

				MoreOptionsLongClickListener(List<Integer> optionsList2,
											 ManifestParser axmlParser, Context context) {
					this.optionsList2 = optionsList2;
					this.axmlParser = axmlParser;
					this.context = context;
				}
			}
		}

		private final boolean[] onlyMainApk;
		private final File[] files;
		private final Context context;
		private final File[] mainFile;
		private final String[] instVers;
		private final PackageManager pm;
		private final ManifestParser axmlParser;
		private final AlertDialog dialog;

		MoreOptionsClickListener(boolean[] onlyMainApk, File[] files,
								 Context context, File[] mainFile, String[] instVers, PackageManager pm,
								 ManifestParser axmlParser, AlertDialog dialog) {
			this.onlyMainApk = onlyMainApk;
			this.files = files;
			this.context = context;
			this.mainFile = mainFile;
			this.instVers = instVers;
			this.pm = pm;
			this.axmlParser = axmlParser;
			this.dialog = dialog;
		}
	}

	/**
	 * This listener and CopyIconLabelClickListener both toast the label, loaded afresh from info
	 * on each click.
	 */
	static class CopyLabelClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Toaster.showToast(ctx, info.loadLabel(pm).toString());
		}

		private final Context ctx;
		private final ApplicationInfo info;
		private final PackageManager pm;

		CopyLabelClickListener(Context ctx, ApplicationInfo info, PackageManager pm) {
			this.ctx = ctx;
			this.info = info;
			this.pm = pm;
		}
	}

	static class CopyIconLabelClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Toaster.showToast(ctx, info.loadLabel(pm).toString());
		}

		private final Context ctx;
		private final ApplicationInfo info;
		private final PackageManager pm;

		CopyIconLabelClickListener(Context ctx, ApplicationInfo info, PackageManager pm) {
			this.ctx = ctx;
			this.info = info;
			this.pm = pm;
		}
	}

	static class SaveIconLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View view) {
			String parent;
			// The icon goes next to the source file when that folder is writable and
			// "all_to_out_dir" is off. Otherwise it goes into AppSettings.outputDirectory, which is
			// created if missing. Each failure shows a message and still returns true, so the long
			// press is consumed.
			if (FileUtils.canModifyFile(ctx, mainFile[0]) && !AppSettings.getPrefBoolean(ctx, "all_to_out_dir", false)) {
				parent = mainFile[0].getParent();
			} else {
				parent = AppSettings.outputDirectory;
				if (parent == null) {
					Toaster.showMessage(ctx, ctx.getString(R.string.output_directory_not_set));
					return true;
				}
				File dir = new File(parent);
				if (!dir.exists() && !dir.mkdirs()) {
					Toaster.showMessage(ctx, ctx.getString(R.string.output_directory_not_extsts, parent));
					return true;
				}
				if (!dir.isDirectory()) {
					Toaster.showMessage(ctx, ctx.getString(R.string.not_directory, parent));
					return true;
				}
			}
			// Whitespace becomes underscores, and getUniqueName picks a free ".png" name
			// inside parent, so an existing icon is not overwritten.
			String name = FileUtils.getUniqueName(ctx, parent,
				Toaster.sanitizeFileName(info.loadLabel(pm) + "_v" + pi.versionName + "_icon").replaceAll("\\s", "_"), ".png",
				0);
			// drawableToBitmap converts the icon drawable, and saveQuantizedPng writes it to
			// parent/name. The returned file's path is then shown to the user.
			File file = BitmapUtils.saveQuantizedPng(BitmapUtils.drawableToBitmap(info.loadIcon(pm)), new File(parent, name));
			Toaster.showMessage(ctx, ctx.getString(R.string.extraction, file.getAbsolutePath()));
			MainActivity.getInstance().restoreTabs();
			return true;
		}

		private final Context ctx;
		private final File[] mainFile;
		private final ApplicationInfo info;
		private final PackageManager pm;
		private final PackageInfo pi;

		SaveIconLongClickListener(Context ctx, File[] mainFile, ApplicationInfo info, PackageManager pm, PackageInfo pi) {
			this.ctx = ctx;
			this.mainFile = mainFile;
			this.info = info;
			this.pm = pm;
			this.pi = pi;
		}
	}

	static class ShowDialogRunnable4 implements Runnable {
		@Override
		public void run() {
			dialog.show();
		}
		private final AlertDialog dialog;
		ShowDialogRunnable4(AlertDialog dialog) {
			this.dialog = dialog;
		}
	}

	/**
	 * Loads the signing keys chosen by modes[0], read at run time. When ApkSignHelper calls back,
	 * it starts a SignTask on files[0] with that signer on the shared thread pool, and a rejected
	 * start shows a toast.
	 */
	static class InstallRunnable implements Runnable {
		@Override
		public void run() {
			ApkSignHelper.loadSigningKeys(context, modes[0], new SignTaskCallback(context, files));
		}

		static class SignTaskCallback implements ApkSignHelper.SignCallback {
			@Override
			public void onSigned(ApkSignHelper signer, boolean success) {
				try {
					new SignTask(context, null, signer)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{files[0]});
				} catch (RejectedExecutionException e) {
					Toaster.showToast(context, R.string.error_try_again);
				}
			}

			private final Context context;
			private final File[] files;

			SignTaskCallback(Context context, File[] files) {
				this.context = context;
				this.files = files;
			}
		}

		private final Context context;
		private final int[] modes;
		private final File[] files;

		InstallRunnable(Context context, int[] modes, File[] files) {
			this.context = context;
			this.modes = modes;
			this.files = files;
		}
	}

	/**
	 * Passes the field's whole text to MActList.setFilter after every edit. The other two
	 * callbacks do nothing.
	 */
	static class FilterWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			lv.setFilter(s.toString());
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		private final MActList lv;

		FilterWatcher(MActList lv) {
			this.lv = lv;
		}
	}

	static class CopyPathRunnable implements Runnable {
		@Override
		public void run() {
			Toaster.showToast(ctx, file.getAbsolutePath());
		}

		private final Context ctx;
		private final File file;

		CopyPathRunnable(Context ctx, File file) {
			this.ctx = ctx;
			this.file = file;
		}
	}

	/**
	 * Toasts the exact byte count rather than the formatted size.
	 */
	static class CopySizeRunnable implements Runnable {
		@Override
		public void run() {
			Toaster.showToast(ctx, size + "");
		}

		private final Context ctx;
		private final long size;

		CopySizeRunnable(Context ctx, long size) {
			this.ctx = ctx;
			this.size = size;
		}
	}

	/**
	 * Toasts the long CRC form passed in and does nothing for an empty string.
	 */
	static class CopyCrcRunnable implements Runnable {
		@Override
		public void run() {
			if (!crc.isEmpty()) {
				Toaster.showToast(ctx, crc);
			}
		}

		private final String crc;
		private final Context ctx;

		CopyCrcRunnable(String crc, Context ctx) {
			this.crc = crc;
			this.ctx = ctx;
		}
	}

	/**
	 * Replaces the field with the clipboard text and moves the cursor to its end, which also fires
	 * HashMatchWatcher. A null clipboard result leaves the field unchanged.
	 */
	static class PasteHashClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String text = Toaster.getClipboardText(ctx);
			if (text != null) {
				input.setText(text);
				input.setSelection(input.getText().length());
			}
		}

		private final Context ctx;
		private final EditText input;

		PasteHashClickListener(Context ctx, EditText input) {
			this.ctx = ctx;
			this.input = input;
		}
	}

	/**
	 * Compares the typed value with each stored checksum and shows the first match in dark green,
	 * otherwise a not-match status in dark red. Input is trimmed and lowercased. For the digests,
	 * colons are removed on both sides and case is ignored, so "AB:CD:..." matches "abcd...". The
	 * order is MD5, SHA-1, SHA-224, SHA-256, SHA-384, SHA-512, then CRC32, then ID.
	 */
	static class HashMatchWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable editable) {
			String input = editable.toString().toLowerCase().trim();
			String label = ctx.getString(R.string.check_hash);
			if (Toaster.isEmpty(input)) {
				result.setText(label);
			} else {
				String hash = input.replace(":", "");
				int color = ColorUtils.getColor(ctx, R.color.dark_red);
				String status = ctx.getString(R.string.not_match);
				String matches = ctx.getString(R.string.matches);
				if (hash.equalsIgnoreCase(md5.replace(":", ""))) {
					color = ColorUtils.getColor(ctx, R.color.dark_green);
					status = "MD5" + " " + matches;
				} else if (hash.equalsIgnoreCase(sha1.replace(":", ""))) {
					color = ColorUtils.getColor(ctx, R.color.dark_green);
					status = "SHA-1" + " " + matches;
				} else if (hash.equalsIgnoreCase(sha224.replace(":", ""))) {
					color = ColorUtils.getColor(ctx, R.color.dark_green);
					status = "SHA-224" + " " + matches;
				} else if (hash.equalsIgnoreCase(sha256.replace(":", ""))) {
					color = ColorUtils.getColor(ctx, R.color.dark_green);
					status = "SHA-256" + " " + matches;
				} else if (hash.equalsIgnoreCase(sha384.replace(":", ""))) {
					color = ColorUtils.getColor(ctx, R.color.dark_green);
					status = "SHA-384" + " " + matches;
				} else if (hash.equalsIgnoreCase(sha512.replace(":", ""))) {
					color = ColorUtils.getColor(ctx, R.color.dark_green);
					status = "SHA-512" + " " + matches;
				} else if (!input.equalsIgnoreCase(crc32) && !input.equals(crc32Long)) {
					if (!Toaster.isEmpty(id) && input.equalsIgnoreCase(id)) {
						color = ColorUtils.getColor(ctx, R.color.dark_green);
						status = "ID" + " " + matches;
					}
				} else {
					color = ColorUtils.getColor(ctx, R.color.dark_green);
					status = "CRC32" + " " + matches;
				}
				// The status starts after the label and ": ", hence the offset of label length
				// plus 2. With a 10-character label and an 11-character status, characters 12 to
				// 23 are colored and bold.
				SpannableString text = new SpannableString(label + ": " + status);
				text.setSpan(new ForegroundColorSpan(color), label.length() + 2, label.length() + status.length() + 2,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				text.setSpan(new StyleSpan(Typeface.BOLD), label.length() + 2, status.length() + label.length() + 2,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				result.setText(text);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		private final Context ctx;
		private final TextView result;
		private final String md5;
		private final String sha1;
		private final String sha224;
		private final String sha256;
		private final String sha384;
		private final String sha512;
		private final String crc32;
		private final String crc32Long;
		private final String id;

		HashMatchWatcher(Context ctx, TextView result, String md5, String sha1, String sha224, String sha256,
						 String sha384, String sha512, String crc32, String crc32Long, String id) {
			this.ctx = ctx;
			this.result = result;
			this.md5 = md5;
			this.sha1 = sha1;
			this.sha224 = sha224;
			this.sha256 = sha256;
			this.sha384 = sha384;
			this.sha512 = sha512;
			this.crc32 = crc32;
			this.crc32Long = crc32Long;
			this.id = id;
		}
	}

	/**
	 * Wires the neutral settings button only for regular files, the only case where
	 * showFileProperties adds it.
	 */
	static class ChecksumShowListener implements DialogInterface.OnShowListener {
		@Override
		public void onShow(DialogInterface di) {
			if (file.isFile()) {
				dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new ChecksumSettingsClickListener(ctx, dialog, file, listener));
			}
		}

		/**
		 * names and keys are parallel arrays, and each key's boolean preference sets the initial
		 * check. checked is shared with the choice and save listeners, so Cancel leaves the
		 * preferences untouched.
		 */
		static class ChecksumSettingsClickListener implements View.OnClickListener {
			@Override
			public void onClick(View view) {
				String[] names = ctx.getResources().getStringArray(R.array.checksum_names);
				String[] keys = ctx.getResources().getStringArray(R.array.checksum_keys);
				boolean[] checked = new boolean[keys.length];
				for (int i = 0; i < keys.length; i++) {
					checked[i] = AppSettings.getPrefBoolean(ctx, keys[i], false);
				}
				new AlertDialog.Builder(ctx)
					.setTitle(R.string.checksum_format)
					.setMultiChoiceItems(names, checked, new ChecksumChoiceListener(checked))
					.setPositiveButton(R.string.save, new ChecksumSaveListener(keys, ctx, checked, dialog, file, listener))
					.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null)
					.create()
					.show();
			}

			private final Context ctx;
			private final AlertDialog dialog;
			private final File file;
			private final FileBrowser listener;

			ChecksumSettingsClickListener(Context ctx, AlertDialog dialog, File file, FileBrowser listener) {
				this.ctx = ctx;
				this.dialog = dialog;
				this.file = file;
				this.listener = listener;
			}
		}

		/**
		 * Records each toggle in the shared checked array. Nothing is stored until
		 * ChecksumSaveListener runs.
		 */
		static class ChecksumChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}

			private final boolean[] checked;

			ChecksumChoiceListener(boolean[] checked) {
				this.checked = checked;
			}
		}

		/**
		 * Stores every box under its key, closes this dialog and the properties dialog, then calls
		 * analyzeFile so FileInfoTask2 runs again with the saved choices.
		 */
		static class ChecksumSaveListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				for (int i = 0; i < keys.length; i++) {
					AppSettings.setPrefBoolean(ctx, keys[i], checked[i]);
				}
				dialog.cancel();
				propertiesDialog.cancel();
				analyzeFile(ctx, file, listener);
			}

			private final String[] keys;
			private final Context ctx;
			private final boolean[] checked;
			private final AlertDialog propertiesDialog;
			private final File file;
			private final FileBrowser listener;

			ChecksumSaveListener(String[] keys, Context ctx, boolean[] checked, AlertDialog propertiesDialog,
								 File file, FileBrowser listener) {
				this.keys = keys;
				this.ctx = ctx;
				this.checked = checked;
				this.propertiesDialog = propertiesDialog;
				this.file = file;
				this.listener = listener;
			}
		}

		private final File file;
		private final AlertDialog dialog;
		private final Context ctx;
		private final FileBrowser listener;

		ChecksumShowListener(File file, AlertDialog dialog, Context ctx, FileBrowser listener) {
			this.file = file;
			this.dialog = dialog;
			this.ctx = ctx;
			this.listener = listener;
		}
	}

	static class ShowDialogRunnable implements Runnable {
		@Override
		public void run() {
			dialog.show();
		}
		private final AlertDialog dialog;
		ShowDialogRunnable(AlertDialog dialog) {
			this.dialog = dialog;
		}
	}

	/**
	 * Converts the text with toString, so any styling spans are dropped from the toast.
	 */
	static class ShowMessageRunnable implements Runnable {
		@Override
		public void run() {
			Toaster.showToast(ctx, text.toString());
		}

		private final Context ctx;
		private final CharSequence text;

		ShowMessageRunnable(Context ctx, CharSequence text) {
			this.ctx = ctx;
			this.text = text;
		}
	}

	static class ShowMessageRunnable2 implements Runnable {
		@Override
		public void run() {
			Toaster.showToast(ctx, text.toString());
		}

		private final Context ctx;
		private final CharSequence text;

		ShowMessageRunnable2(Context ctx, CharSequence text) {
			this.ctx = ctx;
			this.text = text;
		}
	}

	static class RunClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			runnable.run();
		}

		private final Runnable runnable;

		RunClickListener(Runnable runnable) {
			this.runnable = runnable;
		}
	}

	/**
	 * Returns true, so the long press is consumed after the runnable runs.
	 */
	static class RunLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View view) {
			runnable.run();
			return true;
		}

		private final Runnable runnable;

		RunLongClickListener(Runnable runnable) {
			this.runnable = runnable;
		}
	}

	/**
	 * Reads the dialog state when the positive button is pressed. ch1 decodes resources, ch2
	 * decodes dex, ch3 optimizes and applies only together with ch2, and ch4 sets the nomedia
	 * option. The boxes are saved for next time, and the resource mode is saved only when
	 * resources are decoded. The task runs on the shared pool, and a rejected start shows a toast.
	 */
	static class DecompileClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			DecompileTask task = new DecompileTask(context, listener, destination);
			task.setDecodeResources(ch1.isChecked());
			task.setDecodeDex(ch2.isChecked());
			task.setOptimize(ch2.isChecked() && ch3.isChecked());
			task.setResourceMode(spinner.getSelectedItemPosition());
			task.setAddNomedia(ch4.isChecked());
			AppSettings.setPrefBoolean(context, "dcode_rs", ch1.isChecked());
			AppSettings.setPrefBoolean(context, "dcode_dx", ch2.isChecked());
			AppSettings.setPrefBoolean(context, "add_nomedia", ch4.isChecked());
			if (ch1.isChecked()) {
				AppSettings.setPrefInt(context, "dcode_mrs", spinner.getSelectedItemPosition());
			}
			try {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
			} catch (RejectedExecutionException e) {
				Toaster.showToast(context, R.string.error_try_again);
			}
			dialog.dismiss();
		}
		private final Context context;
		private final FileBrowser listener;
		private final String destination;
		private final CheckBox ch1;
		private final CheckBox ch2;
		private final CheckBox ch3;
		private final Spinner spinner;
		private final CheckBox ch4;
		private final File[] files;
		DecompileClickListener(Context context, FileBrowser listener, String destination, CheckBox ch1, CheckBox ch2,
							   CheckBox ch3, Spinner spinner, CheckBox ch4, File[] files) {
			this.context = context;
			this.listener = listener;
			this.destination = destination;
			this.ch1 = ch1;
			this.ch2 = ch2;
			this.ch3 = ch3;
			this.spinner = spinner;
			this.ch4 = ch4;
			this.files = files;
		}
	}

	/**
	 * Keeps the controls consistent: the positive button is enabled when resources or dex is
	 * checked, optimize only with dex, and the mode spinner only with resources. DialogEnabler
	 * applies the same rules once when the dialog shows.
	 */
	static class CheckBoxEnabler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (btn[0] != null) {
				btn[0].setEnabled(check1.isChecked() || check2.isChecked());
			}
			check3.setEnabled(check2.isChecked());
			spinner.setEnabled(check1.isChecked());
		}
		private final Button[] btn;
		private final CheckBox check1;
		private final CheckBox check2;
		private final CheckBox check3;
		private final Spinner spinner;
		CheckBoxEnabler(Button[] btn, CheckBox check1, CheckBox check2,
						CheckBox check3, Spinner spinner) {
			this.btn = btn;
			this.check1 = check1;
			this.check2 = check2;
			this.check3 = check3;
			this.spinner = spinner;
		}
	}
    
    static class DialogEnabler implements DialogInterface.OnShowListener {
		@Override
		public void onShow(DialogInterface di) {
			// Runs once the dialog is shown, the first point where getButton returns the positive
			// button. Storing it in btn[0] lets CheckBoxEnabler update it later.
			btn[0] = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			btn[0].setEnabled(check1.isChecked() || check2.isChecked());
			check3.setEnabled(check2.isChecked());
			spinner.setEnabled(check1.isChecked());
		}
		private final Button[] btn;
		private final AlertDialog dialog;
		private final CheckBox check1;
		private final CheckBox check2;
		private final CheckBox check3;
		private final Spinner spinner;
		DialogEnabler(Button[] btn, AlertDialog dialog,
					  CheckBox check1, CheckBox check2, CheckBox check3, Spinner spinner) {
			this.btn = btn;
			this.dialog = dialog;
			this.check1 = check1;
			this.check2 = check2;
			this.check3 = check3;
			this.spinner = spinner;
		}
	}

	static class ShowDialogRunnable2 implements Runnable {
		
		@Override
		public void run() {
			dialog.show();
		}
		private final AlertDialog dialog;
		ShowDialogRunnable2(AlertDialog dialog) {
			this.dialog = dialog;
		}
	}

	/**
	 * Maps each checked label back to files by comparing names, so files sharing a name are all
	 * added. No selection just closes the dialog. Several files go to ExtractApksTask under
	 * prefix. One file goes to ExtractApkTask as prefix + "_" + name, for example
	 * "App_v1(2)_split_config.en.apk".
	 */
	static class ExtractClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int arg1) {
			List<File> fList = new ArrayList<File>();
			ListView lv = ((AlertDialog) dialog).getListView();
			for (int i=0; i < lv.getCount(); i++) {
				if (lv.isItemChecked(i)) {
					for (int i2=0; i2 < files.length; i2++) {
						if (files[i2].getName().equals((String)lv.getItemAtPosition(i))) {
							fList.add(files[i2]);
						}
					}
				}
			}
			if (fList.isEmpty()) {
				dialog.dismiss();
			} else {
				File[] fs = fList.toArray(new File[fList.size()]);
				try {
					if (fs.length > 1) {
						new ExtractApksTask(context, prefix, flag, null)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fs);
					} else {
						new ExtractApkTask(context, prefix + "_" + fs[0].getName(), flag, null)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fs);
					}
				} catch (RejectedExecutionException e) {
					Toaster.showToast(context, R.string.error_try_again);
				}
				dialog.dismiss();
			}
		}
		private final File[] files;
		private final Context context;
		private final String prefix;
		private final boolean flag;
		ExtractClickListener(File[] mainFile, Context context, String prefix, boolean flag) {
			this.files = mainFile;
			this.context = context;
			this.prefix = prefix;
			this.flag = flag;
		}
	}

	/**
	 * Checks every item when the dialog shows and takes over item clicks, so the positive button
	 * stays enabled only while something is checked. The neutral button's listener is set here, so
	 * pressing it does not close the dialog.
	 */
	static class SelectAllShowListener implements DialogInterface.OnShowListener {
		@Override
		public void onShow(DialogInterface di) {
			Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			button.setEnabled(true);
			ListView lv = dialog.getListView();
			for (int i = 0; i < lv.getCount(); i++) {
				lv.setItemChecked(i, true);
			}
			lv.setOnItemClickListener(new ItemCheckListener(lv, button));
			Button neutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			neutral.setOnClickListener(new InvertSelectionClickListener(lv, button));
			neutral.setOnLongClickListener(new SelectAllLongClickListener(lv, button));
		}

		static class ItemCheckListener implements AdapterView.OnItemClickListener {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				for (int i = 0; i < lv.getCount(); i++) {
					if (lv.isItemChecked(i)) {
						button.setEnabled(true);
						return;
					}
				}
				button.setEnabled(false);
			}

			private final ListView lv;
			private final Button button;

			ItemCheckListener(ListView lv, Button button) {
				this.lv = lv;
				this.button = button;
			}
		}

		/**
		 * Flips every item. The button is enabled when any item was unchecked before the flip,
		 * which is exactly when something is checked afterward.
		 */
		static class InvertSelectionClickListener implements View.OnClickListener {
			@Override
			public void onClick(View view) {
				boolean anyChecked = false;
				for (int i = 0; i < lv.getCount(); i++) {
					boolean itemChecked = lv.isItemChecked(i);
					lv.setItemChecked(i, !itemChecked);
					if (!itemChecked) {
						anyChecked = true;
					}
				}
				button.setEnabled(anyChecked);
			}

			private final ListView lv;
			private final Button button;

			InvertSelectionClickListener(ListView lv, Button button) {
				this.lv = lv;
				this.button = button;
			}
		}

		/**
		 * Selects every item and enables the button. Returning true consumes the long press.
		 */
		static class SelectAllLongClickListener implements View.OnLongClickListener {
			@Override
			public boolean onLongClick(View view) {
				for (int i = 0; i < lv.getCount(); i++) {
					lv.setItemChecked(i, true);
				}
				button.setEnabled(true);
				return true;
			}

			private final ListView lv;
			private final Button button;

			SelectAllLongClickListener(ListView lv, Button button) {
				this.lv = lv;
				this.button = button;
			}
		}

		private final AlertDialog dialog;

		SelectAllShowListener(AlertDialog dialog) {
			this.dialog = dialog;
		}
	}

	static class ShowDialogRunnable3 implements Runnable {
		@Override
		public void run() {
			dialog.show();
		}
		private final AlertDialog dialog;
		ShowDialogRunnable3(AlertDialog dialog) {
			this.dialog = dialog;
		}
	}

	/**
	 * First tries the per-app all-files screen with this package's URI, then the general list with
	 * no data. An error toast appears only if both fail, and the prompt closes either way.
	 */
	static class OpenSettingsClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String[] actions = getAllFilesAccessActions();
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
					Toaster.showToast(activity, R.string.error);
				}
			}
			dialog.cancel();
		}

		private final Activity activity;

		OpenSettingsClickListener(Activity activity) {
			this.activity = activity;
		}
	}

	/**
	 * Stores false under "new_scoped_storage_dialog" and closes the prompt.
	 */
	static class DisableHintClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			AppSettings.setPrefBoolean(activity, "new_scoped_storage_dialog", false);
			dialog.dismiss();
		}
		private final Activity activity;
		DisableHintClickListener(Activity activity) {
			this.activity = activity;
		}
	}

	/**
	 * A masked field is detected by comparing its transformation with the shared
	 * PasswordTransformationMethod instance. A masked field switches to plain text and shows the
	 * hide icon; otherwise it goes back to masked with the visible icon. Drawables are picked by
	 * AppSettings.lightTheme. Focus then returns to the field with the cursor at the end.
	 */
	static class PasswordToggleClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (input.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
				if (AppSettings.lightTheme) {
					icon.setImageResource(R.drawable.ic_pass_hide);
				} else {
					icon.setImageResource(R.drawable.ic_pass_hide_dark);
				}
				input.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			} else {
				if (AppSettings.lightTheme) {
					icon.setImageResource(R.drawable.ic_pass_visible);
				} else {
					icon.setImageResource(R.drawable.ic_pass_visible_dark);
				}
				input.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			input.requestFocus();
			input.setSelection(input.getText().length());
		}

		private final EditText input;
		private final ImageView icon;

		PasswordToggleClickListener(EditText input, ImageView icon) {
			this.input = input;
			this.icon = icon;
		}
	}
}
