package ru.solranor.apktoom.service;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.solranor.apktoom.ApktoolApplication;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.ErrorsRootNode;
import ru.solranor.apktoom.fragment.editor.EditorPagerAdapter;
import ru.solranor.apktoom.storage.UsageStore;
import ru.solranor.apktoom.util.AppSettings;

/**
 * The smali analysis of the open project, behind the errors tab. setProject scans the project's
 * smali files on a worker thread: first every class is recorded in UsageStore, then every file is
 * checked by DexVerifier. Each file has its FileItem, which holds the faults found in it (also
 * those the editor's lexer reports while the file is edited); register puts the items with faults
 * under the errors tree.
 */
public class ProjectService {

	private final OngoingNotifier notifier;
	private final Executor mainExecutor;
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Map<String, FileItem> items = new LinkedHashMap<>();
	private volatile File project;
	// a newer setProject stops the scan that is running
	private volatile int generation;

	public ProjectService(OngoingNotifier notifier, Executor mainExecutor) {
		this.notifier = notifier;
		this.mainExecutor = mainExecutor;
	}

	/**
	 * Opens the project in the folder (none for an empty path) and, with the errors tab on, scans it.
	 */
	public void setProject(String path) {
		final File dir = path == null || path.isEmpty() ? null : new File(path);
		final int scan = ++generation;
		project = dir;
		synchronized (items) {
			items.clear();
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				scan(dir, scan);
			}
		});
	}

	/**
	 * The item of a file of the project (made on first use), null for a file outside it.
	 */
	public FileItem findItem(File file) {
		File dir = project;
		if (dir == null || !file.getAbsolutePath().startsWith(dir.getAbsolutePath() + File.separator)) {
			return null;
		}
		synchronized (items) {
			FileItem item = items.get(file.getAbsolutePath());
			if (item == null) {
				item = new FileItem(file);
				items.put(file.getAbsolutePath(), item);
			}
			return item;
		}
	}

	/** Adds the items that hold faults to the errors tree. */
	public void register(ErrorsRootNode root) {
		List<FileItem> list;
		synchronized (items) {
			list = new ArrayList<>(items.values());
		}
		for (FileItem item : list) {
			if (item.getErrorCount() > 0) {
				root.addChild(item);
			}
		}
	}

	private void scan(File dir, int scan) {
		UsageStore.init();
		if (dir == null || !AppSettings.showErrors) {
			refreshTree();
			return;
		}
		List<File> files = new ArrayList<>();
		listSmali(dir, files);
		String title = ApktoolApplication.getAppContext().getString(R.string.smali_snalysis);
		notifier.setOngoing(true);
		// the classes first, so that the checks know all of them
		for (int n = 0; n < files.size(); n++) {
			if (scan != generation) {
				notifier.cancel();
				return;
			}
			if (n % 50 == 0) notifier.updateOrBuild(title, (n + 1) + "/" + files.size() * 2);
			analyze(findItem(files.get(n)), 0);
		}
		UsageStore.setLoaded(true);
		for (int n = 0; n < files.size(); n++) {
			if (scan != generation) {
				notifier.cancel();
				return;
			}
			if (n % 50 == 0) notifier.updateOrBuild(title, (files.size() + n + 1) + "/" + files.size() * 2);
			analyze(findItem(files.get(n)), 1);
		}
		notifier.cancel();
		refreshTree();
	}

	// a fault that stops the check of a file (a literal out of range, a read error) is one of its
	// faults too
	private static void analyze(FileItem item, int mode) {
		if (item == null) return;
		try {
			CallGraphAnalyzer.analyze(item, mode, true);
		} catch (Exception e) {
			item.a(null, null, 0, 0, e.toString(), null);
		}
	}

	private void refreshTree() {
		mainExecutor.execute(new Runnable() {
			@Override
			public void run() {
				EditorPagerAdapter.INSTANCE.notifyChanged();
			}
		});
	}

	private static void listSmali(File dir, List<File> files) {
		File[] list = dir.listFiles();
		if (list == null) return;
		for (File file : list) {
			if (file.isDirectory()) {
				listSmali(file, files);
			} else if (file.getName().endsWith(".smali")) {
				files.add(file);
			}
		}
	}

}
