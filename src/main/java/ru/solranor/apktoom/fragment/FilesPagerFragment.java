/*
 * Hosts a tabbed pager, and its setup waits first for the license dialog and then for storage
 * permissions. On activity creation the saved state is kept and the dialog is shown. Accepting
 * stores a license preference and requests the permissions, while declining finishes the activity.
 * Once the permissions are settled, setupPager restores and attaches the adapter, refreshes the
 * editor and runs startup tasks. Open and filter calls are passed to the EditorFragment given
 * through setCallbacks, which must be set before setup runs.
 */
package ru.solranor.apktoom.fragment;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

import ru.solranor.apktoom.MainActivity;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.TabPagerAdapter;
import ru.solranor.apktoom.fragment.apps.TreeNode;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.Toaster;

public class FilesPagerFragment extends Fragment {

	/**
	 * Matched in onRequestPermissionsResult, whose switch uses the literal 1010, so both values
	 * must change together.
	 */
	private final int requestCode = 1010;

	private androidx.viewpager.widget.ViewPager pager;
	private TabPagerAdapter pagerAdapter;
	/**
	 * Null until setCallbacks is called, yet setupPager and every forwarding method dereference
	 * it.
	 */
	private EditorFragment callbacks;
	/**
	 * Setup is deferred to a permission callback that receives no bundle, so the one from
	 * onActivityCreated is kept here.
	 */
	private Bundle savedState;
	/**
	 * Last selected page among the first two, e.g. selecting page 1 and then page 3 leaves it at
	 * 1.
	 */
	private int currentPage = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.files_pager, container, false);
		pager = (androidx.viewpager.widget.ViewPager) view.findViewById(R.id.files_pager);
		TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab);
		// The true argument makes the tabs rebuild when the adapter's content changes.
		tabLayout.setupWithViewPager(pager, true);
		return view;
	}

	// Диалог подтверждения лицензионного соглашения
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		savedState = savedInstanceState;

		PermissionRunnable show = new PermissionRunnable();

		// Выход из приложения
		FinishRunnable cancel = new FinishRunnable();

		// Pager setup starts only from the accept runnable, and declining closes the activity
		// instead.
		AppSettings.showLicenseDialog((AppCompatActivity) getActivity(), show, cancel, false);

	}

	private void setupPager(Bundle savedInstanceState) {

		// Adapter state is restored before the adapter is attached to the pager.
		pagerAdapter.restoreState(savedInstanceState, this);

		pager.setAdapter(pagerAdapter);

		pager.addOnPageChangeListener(new PageListener());

		// Throws if setCallbacks has not been called yet.
		callbacks.refresh();

		AppSettings.ensureOutputDirectory((AppCompatActivity) getActivity());

		((MainActivity) getActivity()).checkStartupTasks();

	}

	public void focusPager() {
		pager.requestFocus();
	}

	public void selectPage(int position) {
		pager.setCurrentItem(position);
	}

	private void requestStoragePermissions(String[] perm) {

		// Runtime permissions start at API 23, and below that level setup runs straight away.
		if (Build.VERSION.SDK_INT >= 23) {

			ArrayList<String> perms = new ArrayList<>();
			for (int i = 0; i < perm.length; i++) {
				// Short names get the platform prefix, e.g. READ_EXTERNAL_STORAGE becomes
				// android.permission.READ_EXTERNAL_STORAGE.
				String p = "android.permission." + perm[i];
				if (androidx.core.content.ContextCompat.checkSelfPermission((AppCompatActivity) getActivity(), p) != PackageManager.PERMISSION_GRANTED) {
					perms.add(p);
				}
			}

			// Every permission is already granted, so no dialog appears and setup runs at once.
			if (perms.size() == 0) {
				setupPager(savedState);
				return;
			}

			// Only the missing permissions are requested, and the result arrives in this
			// fragment's onRequestPermissionsResult.
			requestPermissions(perms.toArray(new String[perms.size()]), requestCode);
		} else {
			setupPager(savedState);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		AppCompatActivity activity = (AppCompatActivity) getActivity();
		switch (requestCode) {
			case 1010: // Запрос разрешений
				// Setup follows from the first result alone, and an empty result array, from an
				// interrupted request, does nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setupPager(savedState);
				} else if (grantResults.length > 0) {
					// No rationale after a denial means the user chose not to be asked again, so
					// the app settings open and the activity finishes.
					if (!shouldShowRequestPermissionRationale(permissions[0])) {
						Toaster.show(activity, activity.getString(R.string.storage_error));
						AppUtils.openAppSettings(activity, activity.getPackageName());
						((MainActivity) getActivity()).finish();
					} else {
						Toaster.show(activity, activity.getString(R.string.storage_error));
						// Otherwise the same request repeats, until it is granted or denied for
						// good.
						String[] allowed = {"READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE"};
						requestStoragePermissions(allowed);
					}
				}

				break;
			default:
				// Any other request code goes to the default handling.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public void openFile(File file) {
		callbacks.openFile(file);
	}

	public void openFileRange(File file, int start, int end) {
		callbacks.openFileAt(file, start, end);
	}

	public void openFileFlagged(File file, boolean convert) {
		callbacks.openFile(file, convert);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pagerAdapter = new TabPagerAdapter((AppCompatActivity) getActivity());
	}

	public void setCallbacks(EditorFragment fragment) {
		callbacks = fragment;
	}

	public void applyFilter(TreeNode filter) {
		callbacks.attach(filter);
	}

	public int getCurrentItem() {
		return pager.getCurrentItem();
	}

	/**
	 * Unlike getCurrentItem, which reads the live pager, this returns the last selected page among
	 * the first two.
	 */
	public int getCurrentPage() {
		return currentPage;
	}

	public TabPagerAdapter getPagerAdapter() {
		return pagerAdapter;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only the adapter's state is written to the bundle here.
		pagerAdapter.saveState(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	class PermissionRunnable implements Runnable {

		@Override
		public void run() {
			// Acceptance is recorded as value 1 under "license_version" before the permission
			// request.
			AppSettings.setPrefInt((AppCompatActivity) getActivity(), "license_version", 1);
			String[] allowed = {"READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE"};
			requestStoragePermissions(allowed);
		}

	}

	/**
	 * Runs when the license dialog is declined.
	 */
	class FinishRunnable implements Runnable {

		@Override
		public void run() {
			((MainActivity) getActivity()).finish();
		}

	}

	class PageListener implements androidx.viewpager.widget.ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageSelected(int position) {
			// Each selection reloads the content of the chosen tab.
			pagerAdapter.reloadTab(position);
			// Only pages 0 and 1 update currentPage.
			if (position < 2) {
				currentPage = position;
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {}

	}

}
