/*
 * Supplies the pages of a ViewPager: two file-browser pages at positions 0 and 1, an apps page at
 * 2, and a tools page at 3 only when Prefs.toolsEnabled is set. Each page is built once in the
 * constructor and kept in a field; the pager only attaches and detaches their views. init must be
 * called after construction to hand the owning fragment to every page. The remaining methods route
 * actions to the folder page or the file page by a filesPage index of 0 or 1.
 */
package ru.solranor.apktool.fragment.apps;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.io.File;

import ru.solranor.apktool.fragment.FilesFragment;
import ru.solranor.apktool.util.Prefs;

public class FilePagerAdapter extends PagerAdapter {
	
	private int pageCount;
	
	private AppsView appPage;
	
	private ToolsView toolsPage;
	
	private Context context;
	
	private FilesView folderPage, filePage;
	
	public FilePagerAdapter(Context context) {
		this.context = context;
		folderPage = new FilesView(context, this, 0);
		filePage = new FilesView(context, this, 1);
		appPage = new AppsView(context);
		// pageCount is fixed here from Prefs.toolsEnabled; instantiateItem and setListener
		// follow the tools page created here.
		if (Prefs.toolsEnabled) {
			toolsPage = new ToolsView(context);
			pageCount = 4;
		} else {
			toolsPage = null;
			pageCount = 3;
		}
	}

	/**
	 * Only the two file pages drop the given paths; other positions are ignored.
	 */
	public void onPermissionsResult(int position, String[] paths) {
		switch (position) {
			case 0:
				folderPage.removeFiles(paths);
				break;
			case 1:
				filePage.removeFiles(paths);
				break;
		}
	}
	
	/**
	 * Both file pages write into the same Bundle.
	 */
	public void saveState(Bundle instance) {
		folderPage.saveState(instance);
		filePage.saveState(instance);
	}
	
	@Override
	public Object instantiateItem(ViewGroup p1, int p2) {
		// This only attaches an existing page view. The view itself is returned as the key object,
		// which isViewFromObject matches by identity.
		View v = (View)null;
		switch (p2) {
			case 0:
				v = folderPage.getRootView();
				break;
			case 1:
				v = filePage.getRootView();
				break;
			case 2:
				v = appPage.getView();
				break;
			case 3:
				if (toolsPage != null) {
					v = toolsPage.getView();
				}
				break;
		}
		p1.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)  {
		// This only detaches the view; the page objects stay in their fields and are reused.
		container.removeView((View) object);
	}
	
	@Override
	public int getCount() {
		return pageCount;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		CharSequence title;
		switch (position) {
			case 0:
				title = folderPage.getTitle();
				break;
			case 1:
				title = filePage.getTitle();
				break;
			case 2:
				title = appPage.getTitle();
				break;
			case 3:
				title = toolsPage.getTitle();
				break;
			default:
				title = super.getPageTitle(position);
		}
		return title;
	}
	
	@Override
	public boolean isViewFromObject(View p1, Object p2) {
		return p1 == p2;
	}
	
	/**
	 * The tools page is attached only if the constructor created it.
	 */
	public void init(Bundle instance, FilesFragment fragment) {
		folderPage.init(instance, fragment);
		filePage.init(instance, fragment);
		appPage.attach(fragment);
		if (toolsPage != null) {
			toolsPage.attach(fragment);
		}
	}
	
	/**
	 * Any index other than 1 maps to the folder page, so getPage(2) returns folderPage.
	 */
	public FilesView getPage(int filesPage) {
		FilesView page;
		switch (filesPage) {
			case 0:
				page = folderPage;
				break;
			case 1:
				page = filePage;
				break;
			default:
				page = folderPage;
				break;
		}
		return page;
	}
	
	public void reloadPage(int filesPage) {
		switch (filesPage) {
			case 0:
				folderPage.refresh();
				break;
			case 1:
				filePage.refresh();
				break;
		}
	}
	
	/**
	 * Navigates the other page: filesPage 1 targets the folder page, and any other value targets
	 * the file page.
	 */
	public void openInOtherPage(String path, int filesPage) {
		File file = new File(path);
		if (filesPage == 1) {
			folderPage.getFileList().navigateTo(file);
		} else {
			filePage.getFileList().navigateTo(file);
		}
	}
	
	public void stopHighlights() {
		folderPage.stopHighlight();
		filePage.stopHighlight();
	}
	
	public String getCurrentProject(int filesPage) {
		return getPage(filesPage).getCurrentProject();
	}
	
	public void runSearch(String query, String mode, int filesPage) {
		getPage(filesPage).runSearch(query, mode);
	}
	
	/**
	 * Refreshes the apps page and both file lists, skipping lists not created yet, then releases
	 * the tools page if it exists.
	 */
	public void release() {
		if (appPage != null) {
			appPage.updateRefreshEnabled();
			appPage.refresh();
		}
		if (folderPage != null) {
			folderPage.updateRefreshEnabled();
			FileBrowserAdapter fileList = folderPage.getFileList();
			if (fileList != null) {
				fileList.refresh();
			}
		}
		if (filePage != null) {
			filePage.updateRefreshEnabled();
			FileBrowserAdapter fileList = filePage.getFileList();
			if (fileList != null) {
				fileList.refresh();
			}
		}
		if (toolsPage != null) {
			toolsPage.release();
		}
	}
	
}
