/*
 * Supplies the pages of a ViewPager from views built once in the constructor: two file tabs, an
 * app list page and, when error display is on, an errors page. Each page's view is also its key,
 * so instantiateItem adds it to the container, isViewFromObject compares by identity and
 * destroyItem removes it again. The other methods route calls from the hosting fragment to a tab
 * by index, and restoreState must run to hand the fragment to every tab before they are used.
 */
package ru.solranor.apktoom.fragment.apps;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.io.File;

import ru.solranor.apktoom.fragment.FilesPagerFragment;
import ru.solranor.apktoom.util.AppSettings;

public class TabPagerAdapter extends PagerAdapter {

	private Context context;
	private FilesView primaryTab, secondaryTab;
	private AppListPage historyTab;
	private ErrorsView toolsTab;
	
	/**
	 * Fixed at construction from AppSettings.showErrors, so changing that setting later does not
	 * add or remove the errors page for this adapter.
	 */
	private int pageCount;

	public TabPagerAdapter(Context context) {
		this.context = context;
		primaryTab = new FilesView(this.context, this, 0);
		secondaryTab = new FilesView(this.context, this, 1);
		historyTab = new AppListPage(this.context);
		if (AppSettings.showErrors) {
			toolsTab = new ErrorsView(this.context);
			pageCount = 4;
		} else {
			toolsTab = null;
			pageCount = 3;
		}
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The pager asks only for positions below getCount, so case 3 is reached only when the
		// errors page was built.
		CharSequence title;
		switch (position) {
			case 0:
				title = primaryTab.getTitle();
				break;
			case 1:
				title = secondaryTab.getTitle();
				break;
			case 2:
				title = historyTab.getTitle();
				break;
			case 3:
				title = toolsTab.getTitle();
				break;
			default:
				title = super.getPageTitle(position);
				break;
		}
		return title;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = null;
		switch (position) {
			case 0:
				view = primaryTab.getView();
				break;
			case 1:
				view = secondaryTab.getView();
				break;
			case 2:
				view = historyTab.getView();
				break;
			case 3:
				if (toolsTab != null) {
					view = toolsTab.getView();
				}
				break;
		}
		// The same View instance is returned as the page key, which is what isViewFromObject
		// checks for.
		container.addView(view);
		return view;
	}

	public void onPermissionsResult(int requestCode, String[] perms) {
		// Request code 0 goes to the primary tab and 1 to the secondary; other codes are ignored.
		switch (requestCode) {
			case 0:
				primaryTab.toggleSelections(perms);
				break;
			case 1:
				secondaryTab.toggleSelections(perms);
				break;
		}
	}

	public void saveState(Bundle state) {
		primaryTab.saveState(state);
		secondaryTab.saveState(state);
	}

	public void restoreState(Bundle state, FilesPagerFragment fragment) {
		primaryTab.init(state, fragment);
		secondaryTab.init(state, fragment);
		historyTab.init(fragment);
		if (toolsTab != null) {
			toolsTab.attachTo(fragment);
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	public void addFile(String path, int tabIndex) {
		File file = new File(path);
		if (tabIndex == 1) {
			primaryTab.getFileList().onFileChosen(file);
		} else {
			secondaryTab.getFileList().onFileChosen(file);
		}
	}

	public void searchInProject(String name, String entry, int index) {
		FilesView tab = getTab(index);
		tab.startSearch(name, entry);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	public String getTabPath(int index) {
		FilesView tab = getTab(index);
		return tab.getCurrentDir();
	}

	/**
	 * Any index other than 1 falls back to the primary tab, so getTabPath and searchInProject always
	 * get a tab.
	 */
	public FilesView getTab(int index) {
		FilesView tab;
		switch (index) {
			case 0:
				tab = primaryTab;
				break;
			case 1:
				tab = secondaryTab;
				break;
			default:
				tab = primaryTab;
				break;
		}
		return tab;
	}

	public void refresh() {
		primaryTab.stopHighlight();
		secondaryTab.stopHighlight();
	}

	public void release() {
		// Refreshes the app list, updates each tab's refresh state and empties both file tabs'
		// lists, null-checking every tab and list first.
		FileCollector filelist;
		if (historyTab != null) {
			historyTab.updateRefreshEnabled();
			historyTab.startRefresh();
		}
		if (primaryTab != null) {
			primaryTab.updateRefreshEnabled();
			filelist = primaryTab.getFileList();
			if (filelist != null) {
				filelist.clear();
			}
		}
		if (secondaryTab != null) {
			secondaryTab.updateRefreshEnabled();
			filelist = secondaryTab.getFileList();
			if (filelist != null) {
				filelist.clear();
			}
		}
		if (toolsTab != null) {
			toolsTab.refresh();
		}
	}

	public void reloadTab(int tabIndex) {
		// Only the two file tabs can be reloaded; any other index does nothing.
		switch (tabIndex) {
			case 0:
				primaryTab.refresh();
				break;
			case 1:
				secondaryTab.refresh();
				break;
		}
	}
}
