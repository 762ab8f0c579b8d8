/*
 * Full-screen viewer for the images in the folder of the file named by the "data" extra. onCreate
 * lists that folder's image files by extension and sorts them with the folder's saved sort order
 * or the default one. It opens the pager on the passed file and wires up the buttons. The pager
 * adapter decodes each page and records its resolution in resolutions, which the page listener
 * reads for the info line. Files ticked with the checkbox collect in selection; the share button
 * uses them, and back returns their paths in the "selection" extra.
 */
package ru.solranor.apktoom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.d.c_2;

import ru.solranor.apktoom.fragment.apps.FileSorter;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.BitmapUtils;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.view.AnimatedGifView;

public class PreviewActivity extends BaseActivity {
	
	/**
	 * Sorted image list; an index here is the pager position and the index into resolutions.
	 */
	private File[] files;
	private File openedFile;
	private File directory;
	/**
	 * Filled by instantiateItem with "WxH" of the full-size image, or null when decoding failed.
	 */
	private String[] resolutions;
	
	private LinearLayout topLayout;
	private LinearLayout bottomLayout;
	private CheckBox selectCheckBox;
 	private TextView titleView;
	private TextView infoView;
	private ProgressBar progressBar;
	private androidx.viewpager.widget.ViewPager pager;
	private Button openButton;
	private Button shareButton;
	private ImageView syncButton;
	private LinearLayout backgroundLayout;
	
	/**
	 * Created only when the intent carries "data". Membership uses File.equals, so it compares
	 * paths.
	 */
	private List<File> selection;

	private boolean barsHidden;
	
    /**
     * Indexes 1 to 7 select a pattern or colour; 0 and any other value give a transparent
     * background. The index is saved under "preview_background", so the next viewer opens with it.
     */
    private void applyBackground(LinearLayout layout, int position) {
        switch (position) {
			case 1:
				layout.setBackgroundResource(R.drawable.solranor_picker_alpha_repeat);
				break;
			case 2:
				layout.setBackgroundColor(Color.WHITE);
				break;
			case 3:
				layout.setBackgroundColor(Color.GRAY);
				break;
			case 4:
				layout.setBackgroundColor(Color.BLACK);
				break;
			case 5:
				layout.setBackgroundColor(Color.RED);
				break;
			case 6:
				layout.setBackgroundColor(Color.GREEN);
				break;
			case 7:
				layout.setBackgroundColor(Color.BLUE);
				break;
			default:
				layout.setBackgroundColor(Color.TRANSPARENT);
		}
		layout.invalidate();
		AppSettings.setPrefInt(this, "preview_background", position);
    }

	/**
	 * ImageFilter compares these against the lower-cased file name, so "PHOTO.JPG" matches "jpg".
	 */
	private final String[] imageExtensions = new String[] {
		"gif",
		"png",
		"jpg",
		"jpeg",
		"bmp",
		"webp"
	};
 
	public void toggleSelection(File file) {
		if (isSelected(file)) {
			selection.remove(file);
		} else {
			selection.add(file);
		}
	} 

	public boolean isSelected(File file) {
		return selection.contains(file);
	}
	
	/**
	 * listFiles returns null for an unreadable path or one that is not a directory; onCreate
	 * treats null like an empty list.
	 */
	private File[] listImages(File directory) {
        return directory.listFiles(new ImageFilter());
    }

	/**
	 * The result is set only when something is selected. For example, two ticked files give a
	 * two-element array of absolute paths, in the order they were ticked.
	 */
	@Override
	public void onBackPressed() {
		if (!selection.isEmpty()) {
			String[] s = new String[selection.size()];
			for (int i = 0; i < selection.size(); i++) {
				s[i] = selection.get(i).getAbsolutePath();
			}
			setResult(RESULT_OK, new Intent().putExtra("selection", s));
		}
		finish();
	}
  
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer);
		getSupportActionBar().hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		Intent data = getIntent();
		if (data != null && data.hasExtra("data")) {
			selection = new ArrayList<>();
			openedFile = new File(data.getStringExtra("data"));
			directory = openedFile.getParentFile();
			files = listImages(directory);
			// Returning here matters because the code below indexes into files.
			if (files == null || files.length == 0) {
				finish();
				return;
			}
			// Sorting must come before the search for the opened file's position.
			Arrays.sort(files, new FileComparator());
			resolutions = new String[files.length];
			// Stays 0 if the opened file is not in the list, for example when its extension is not
			// one of imageExtensions.
			int position = 0;
			for (int i = 0; i < files.length; i++) {
				if (files[i].equals(openedFile)) {
					position = i;
					break;
				}
			}
			barsHidden = false;
			String mess = Toaster.formatDate(openedFile.lastModified());
			mess += ", " + FileUtils.formatFileSize(openedFile.length(), AppSettings.fileSizeFlag);
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inPreferredConfig = Bitmap.Config.ARGB_8888;			
			// Only the header is read. BitmapFactory leaves outWidth and outHeight at -1 when the
			// file cannot be decoded, hence the >= 0 check.
			option.inJustDecodeBounds = true;		
			BitmapFactory.decodeFile(openedFile.getAbsolutePath(), option);		
			int bmpWidth = option.outWidth;
			int bmpHeight = option.outHeight;
			if (bmpWidth >= 0 && bmpHeight >= 0) {
				mess += " (" + bmpWidth + "x" + bmpHeight + ")";
			} else {
				Toaster.showMessage(this, R.string.image_damage);
			}
			topLayout = (LinearLayout) findViewById(R.id.viewerLinearLayout1);
			bottomLayout = (LinearLayout) findViewById(R.id.viewerLinearLayout2);
			selectCheckBox = (CheckBox) findViewById(R.id.viewerCheckBox1);
			titleView = (TextView) findViewById(R.id.viewerTextView1);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize);
			// The position is shown 1-based, so the third of 12 files reads "(3/12)".
			titleView.setText(openedFile.getName() + " (" + (position + 1) + "/" + files.length + ")");
			infoView = (TextView) findViewById(R.id.viewerTextView2);
			// Info text is drawn 4sp smaller than the title.
			infoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize - 4);
			infoView.setText(mess);
			pager = (androidx.viewpager.widget.ViewPager) findViewById(R.id.view_pager);
			progressBar = (ProgressBar) findViewById(R.id.viewerProgressBar1);
			ImagePagerAdapter adapter = new ImagePagerAdapter(files);
			pager.setAdapter(adapter);
			pager.setCurrentItem(position);
			pager.addOnPageChangeListener(new PageChangeListener()); 
			openButton = (Button) findViewById(R.id.viewerButton1);
			openButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize); 
			openButton.setOnClickListener(new OpenListener());
			shareButton = (Button) findViewById(R.id.viewerButton3);
			shareButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize); 
			shareButton.setOnClickListener(new ShareListener());
			selectCheckBox.setOnClickListener(new SelectListener());
			// Shared between the listeners so the chosen background index stays in sync
			final int[] xPos = new int[] {Math.min(7, AppSettings.getPrefInt(this, "preview_background", 0))};
			backgroundLayout = (LinearLayout) findViewById(R.id.viewerRelativeLayout1);
			// Posted, so the background is applied after onCreate returns.
			new Handler().post(new BackgroundRunnable(xPos));
			syncButton = (ImageView) findViewById(R.id.viewerButton2);
			syncButton.setClickable(true);
			if (AppSettings.lightTheme) {
				syncButton.setImageResource(R.drawable.ic_sync); 
			} else {
				syncButton.setImageResource(R.drawable.ic_sync_dark); 
			}
			syncButton.setOnClickListener(new RotateClickListener(xPos));
		} else {
			Toaster.showError(this, getString(R.string.errorf, "no data available"));
			finish();
		} 
    }

	@Override
	protected void initContent(Bundle savedInstanceState) {}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only the folder path is saved and restored, under "OPENED_DIRECTORY".
		String path = savedInstanceState.getString("OPENED_DIRECTORY", null);
		if (path != null) {
			directory = new File(path);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("OPENED_DIRECTORY", directory.getAbsolutePath());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Its constructor sets FileSorter's sort mode, which is shared state, and compare delegates to
	 * FileSorter.getInstance(). Building one therefore changes how FileSorter orders files
	 * elsewhere.
	 */
	public class FileComparator implements Comparator {

		public FileComparator() {
			try {
				// Any exception is ignored, and FileSorter keeps the mode it already had.
				FileSorter.setSortMode(loadOrder(directory.getAbsolutePath()));
			} catch (Exception e) {}
		}

		/**
		 * The string stored under "customCompator" (default "{}") is wrapped in c_2. If g(key) is
		 * true for the folder path, c(key) is the order. Otherwise the "defaultCompator"
		 * preference is used, which defaults to 0.
		 */
		private int loadOrder(String key) {
			String data = AppSettings.getPrefString(PreviewActivity.this, "customCompator", "{}");
			c_2 object = new c_2(data);
			if (object.g(key)) {
				return object.c(key);
			}
			return AppSettings.getPrefInt(PreviewActivity.this, "defaultCompator", 0);
		}

		public int compareFiles(File file1, File file2) {
			return FileSorter.getInstance().compare(file1, file2);
		}

		@Override
		public int compare(Object object1, Object object2) {
			return compareFiles((File)object1, (File)object2);
		}
	}

	class ImageFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			for (String extension : imageExtensions) {
				if (filename.toLowerCase().endsWith("." + extension)) {
					return true;
				}
			}
			return false;
		}
	}

	class PageChangeListener implements androidx.viewpager.widget.ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int p1, float p2, int p3) {}

		@Override
		public void onPageSelected(int state) {
			// resolutions[state] is null when decoding this page failed in instantiateItem, and
			// then the damage message is shown instead of a size.
			File file = files[state];
			String resolution = resolutions[state];
			String mess = Toaster.formatDate(file.lastModified());
			mess += ", " + FileUtils.formatFileSize(file.length(), AppSettings.fileSizeFlag);
			if (resolution == null) {
				Toaster.showMessage(PreviewActivity.this, R.string.image_damage);
			} else {
				mess += (" (" + resolution + ")");
			}
			titleView.setText(file.getName() + " (" + (state + 1) + "/" + files.length + ")");
			infoView.setText(mess);
			// The checkbox shows whether the newly shown file is in selection.
			selectCheckBox.setChecked(isSelected(file));
		}

		@Override
		public void onPageScrollStateChanged(int p1) {}
	}

	private class ImagePagerAdapter extends androidx.viewpager.widget.PagerAdapter {

		private File[] files;

		public ImagePagerAdapter(File[] files) { 
			this.files = files;
		}

		@Override
		public int getCount() {
			return files.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the AnimatedGifView itself, so identity comparison is enough.
			return (view == (AnimatedGifView) object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((androidx.viewpager.widget.ViewPager) container).removeView((AnimatedGifView) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Context context = PreviewActivity.this;
			File file = files[position];
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inPreferredConfig = Bitmap.Config.ARGB_8888;			
			option.inJustDecodeBounds = true;		
			// The first decode reads only the header, for the real size and the sample size.
			BitmapFactory.decodeFile(file.getAbsolutePath(), option);			
			int bmpWidth = option.outWidth;
			int bmpHeight = option.outHeight;
			// The reported resolution stays the full size from the header, even when the bitmap is
			// downsampled here.
			option.inSampleSize = BitmapUtils.calculateInSampleSize(option, 2000);
			option.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), option);
			final AnimatedGifView view = new AnimatedGifView(context);
			// A file that cannot be decoded shows the damage placeholder, which cannot be zoomed,
			// and its resolution is set to null.
			if (bitmap == null) {
				view.setZoomable(false);
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_damage);
				resolutions[position] = null;
			} else {
				view.setZoomable(true);
				view.setMaximumScale(10.0f);
				resolutions[position] = bmpWidth + "x" + bmpHeight;
			}
			view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			view.setImageBitmap(bitmap);
			view.setTag("CustomView-" + position);
			view.setOnClickListener(new ToggleBarsListener());
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// GIFs are played through the view with the shared progress bar; an exception only
			// hides the bar.
			if (file.getName().toLowerCase().endsWith(".gif")) {
				try { 
					if (!view.isPlaying()) {
						progressBar.setVisibility(View.VISIBLE);
						view.play(file, progressBar);
					}
				} catch (Exception e) {
					progressBar.setVisibility(View.GONE);
				}
			}
			return view;
		}

		/**
		 * Tapping an image hides both bars if they are shown and shows them if they are hidden.
		 */
		class ToggleBarsListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				if (barsHidden) {
					topLayout.setVisibility(View.VISIBLE);
					bottomLayout.setVisibility(View.VISIBLE);
					barsHidden = false;
				} else {
					topLayout.setVisibility(View.GONE);
					bottomLayout.setVisibility(View.GONE);
					barsHidden = true;
				}
			}
		}
	}

	class ShareListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// A non-empty selection is shared as a whole; otherwise only the current page's file
			// is shared.
			if (!selection.isEmpty()) {
				FileUtils.shareFiles(PreviewActivity.this, selection.toArray(new File[selection.size()]));
			} else {
				FileUtils.shareFiles(PreviewActivity.this, new File[] {files[pager.getCurrentItem()]});
			}
		}
	}
	
	class SelectListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// After the toggle, the share label shows the count, for example "(2)" with two files
			// selected, or the plain label when none are.
			toggleSelection(files[pager.getCurrentItem()]);
			if (selection.isEmpty()) {
				shareButton.setText(R.string.sharing_file);
			} else {
				String mess = getString(R.string.sharing_file);
				mess += " (" + selection.size() + ")";
				shareButton.setText(mess);
			}
		}
	}
	
	class OpenListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			FileUtils.openFile(PreviewActivity.this, files[pager.getCurrentItem()]);
		}
	}	
	
	/**
	 * Applies the saved background once the layout exists.
	 */
	class BackgroundRunnable implements Runnable {
		
		private final int[] xPos;
		
		BackgroundRunnable(int[] xPos) {
			this.xPos = xPos;
		}

		@Override
		public void run() {
			applyBackground(backgroundLayout, xPos[0]);
		}
	}

	class RotateClickListener implements View.OnClickListener {
		
		private final int[] xPos;
		
		RotateClickListener(int[] xPos) {
			this.xPos = xPos;
		}

		@Override
		public void onClick(View v) {
			// Cycles through 0 to 7, so 6 goes to 7 and 7 wraps to 0. The index is updated before
			// posting, so the runnable reads the new value.
			if (xPos[0] >= 7) { 
				xPos[0] = 0;
			} else {
				xPos[0] ++;
			}
			new Handler().post(new RotateRunnable(xPos));
		}

		class RotateRunnable implements Runnable {
			
			private final int[] xPos;
			
			RotateRunnable(int[] xPos) {
				this.xPos = xPos;
			}

			@Override
			public void run() {
				applyBackground(backgroundLayout, xPos[0]);
			}
		}
	}
	
}
