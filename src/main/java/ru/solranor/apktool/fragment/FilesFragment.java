/*
 * Shows a tabbed file pager, but only after a license dialog and the storage permission checks
 * have passed. onCreate builds the adapter and onCreateView links the tab strip to the pager.
 * onActivityCreated keeps the saved state and shows the license dialog. Accepting it runs
 * LicenseRunnable, which checks permissions; once they are granted, initPager fills the pager. The
 * show and listener methods pass calls straight on to the host EditorFragment, so setHost must be
 * called before any of them run.
 */
package ru.solranor.apktool.fragment;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;

import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.fragment.apps.FilePagerAdapter;
import ru.solranor.apktool.fragment.apps.PackageNode;
import ru.solranor.apktool.util.AppUtils;
import ru.solranor.apktool.util.Globals;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktoom.R;

public class FilesFragment extends Fragment {
    
    /**
     * Created in onCreate but given to the pager only in initPager, so the pager has no adapter
     * until the license is accepted and the permissions are granted.
     */
    private FilePagerAdapter adapter;
    
    private ViewPager pager;
    
    /**
     * Set through setHost; initPager and each forwarding method call it directly.
     */
    private EditorFragment host;
    
    /**
     * A compile-time constant, which is what lets the switch in onRequestPermissionsResult use it
     * as a case label.
     */
    private final int requestCode = 1010;
    
    /**
     * Kept from onActivityCreated because the adapter is set up later, after the license dialog
     * and permission request, when the lifecycle Bundle is no longer at hand.
     */
    private Bundle savedState;
    
    /**
     * Order matters: the adapter restores its state before it is attached, and the host and
     * activity are told only once the pager has an adapter.
     */
    private void initPager(Bundle savedInstanceState) {
        adapter.init(savedInstanceState, this);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new PageChangeListener());
        host.onPagerReady();
        Globals.prepare((AppCompatActivity) getActivity());
        ((MainActivity) getActivity()).onFilesReady();
        }
    
    // Requests the missing permissions, or sets up the pager when all are granted
    private void checkPermissions(String[] permissions) {
        if (Build.VERSION.SDK_INT >= 23) {
            ArrayList<String> request = new ArrayList<String>();
            for (int i=0;i<permissions.length;i++) {
                // Short names get the platform prefix, so "READ_EXTERNAL_STORAGE" becomes
                // "android.permission.READ_EXTERNAL_STORAGE".
                String permission = "android.permission." + permissions[i];
                int check = ContextCompat.checkSelfPermission((AppCompatActivity) getActivity(), permission);
                if (check != PackageManager.PERMISSION_GRANTED) request.add(permission);
                }
            // An empty list means every permission is already granted, so no dialog is shown.
            if (request.size() == 0) {
                initPager(savedState);
                } else {
                    requestPermissions(request.toArray(new String[request.size()]), requestCode);
                    }
            } else {
                // Below API 23 permissions are granted at install time, so the pager is set up at
                // once.
                initPager(savedState);
                }
        }
    
    public void focusPager() {
        pager.requestFocus();
        }
    
    public void setPage(int position) {
        pager.setCurrentItem(position);
        }
    
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        AppCompatActivity context = (AppCompatActivity) getActivity();
        switch (code) {
            case requestCode:
                // An empty result means the request was interrupted; nothing is set up and no
                // message is shown.
                if (grantResults.length == 0) return;
                // Only the first result decides, even when two permissions were requested.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    initPager(savedState);
                    } else {
                        // A false rationale after a denial means the system will not prompt again,
                        // so the user is sent to the app settings and the activity closes.
                        if (!shouldShowRequestPermissionRationale(permissions[0])) {
                            Toaster.showText(context, context.getString(R.string.storage_error));
                            AppUtils.openAppSettings(context, context.getPackageName());
                            ((MainActivity) getActivity()).finish();
                            } else {
                                Toaster.showText(context, context.getString(R.string.storage_error));
                                // Asks again, so this repeats until the user grants the permission
                                // or blocks further prompts.
                                checkPermissions(new String[] {"READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE"});
                                }
                        }
                return;
            }
        // Result codes other than requestCode go to the default handling.
        super.onRequestPermissionsResult(code, permissions, grantResults);
        }
    
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        }
    
    public void showFile(File file) {
        host.showFile(file);
        }
    
    public void showFileAt(File file, int start, int end) {
        host.showFileAt(file, start, end);
        }
    
    public void showFileWithFlag(File file, boolean image) {
        host.showFileWithFlag(file, image);
        }
    
    public void setHost(EditorFragment host) {
        this.host = host;
        }
    
    public void setFileListener(PackageNode node) {
        host.setFileListener(node);
        }
    
    public int getPagerPosition() {
        return pager.getCurrentItem();
        }
    
    public FilePagerAdapter getAdapter() {
        return adapter;
        }
        
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.files_pager, container, false);
        pager = (ViewPager) rootView.findViewById(R.id.files_pager);
        ((TabLayout) rootView.findViewById(R.id.tab)).setupWithViewPager(pager, true);
        return rootView;
        }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new FilePagerAdapter((AppCompatActivity) getActivity());
        }
    
    /**
     * Index of the last selected page among the first two; stays 0 until the page listener sets
     * it.
     */
    private int lastPage = 0;
    
    public int getLastPage() {
        return lastPage;
        }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The adapter writes its own state here, and initPager reads it back through savedState on
        // the next creation.
        adapter.saveState(outState);
        }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        savedState = savedInstanceState;
        LicenseRunnable license = new LicenseRunnable();
        ExitRunnable cancel = new ExitRunnable();
        // LicenseRunnable runs when the license is accepted and ExitRunnable when it is declined.
        Globals.showLicense((AppCompatActivity) getActivity(), license, cancel, false);
        }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        }
        
    class PageChangeListener implements ViewPager.OnPageChangeListener {
        
        private final FilesFragment owner = FilesFragment.this;
        
        @Override
        public void onPageScrollStateChanged(int p1) {}
        
        @Override
        public void onPageScrolled(int p1, float p2, int p3) {}
        
        @Override
        public void onPageSelected(int page) {
            // The newly selected page is reloaded every time it is selected, not just the first
            // time.
            owner.adapter.reloadPage(page);
            // Only the first two pages are remembered
            if (page < 2) lastPage = page;
            }
        
        }
        
    class LicenseRunnable implements Runnable {
        
        private final FilesFragment owner = FilesFragment.this;
        
        @Override
        public void run() {
            // Stores version 1 under "license_version" before moving on to the storage permission
            // check.
            Globals.putInt((AppCompatActivity) owner.getActivity(), "license_version", 1);
            owner.checkPermissions(new String[] {"READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE"});
            }
        
        }
        
    /**
     * Declining the license closes the whole activity.
     */
    class ExitRunnable implements Runnable {
        
        private final FilesFragment owner = FilesFragment.this;
        
        @Override
        public void run() {
            ((MainActivity) owner.getActivity()).finish();
            }
        
        }
    
    }
