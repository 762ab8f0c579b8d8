/*
 * Compresses the selected files as one batch through ZipUtils, using the method, thread count,
 * level and name-keeping flag configured before execution; per-file processing is not used.
 */
package ru.solranor.apktoom.task;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.util.ZipUtils;

public class CompressTask extends AbstractTask {
	
	private Context context;
	
	private String compressionMethod;
	
	private int level, threads;
	
	private boolean keepNames;
	
	private List<File> files;

	public CompressTask(Context context, String compressionMethod, int threads, FileBrowser dialog) {
		super(context, dialog);
		this.context = context;
		this.compressionMethod = compressionMethod;
		this.keepNames = false;
		this.level = 0;
		this.threads = threads;
		this.files = new ArrayList<File>();
	}
	
	@Override
	protected int getTitleResId() {
		return R.string.mcompression;
	}

	/**
	 * All inputs go to a single zipFilesWithMode call; a RuntimeException is shown through errorf
	 * with its message, and the batch reports false.
	 */
	@Override
	protected Boolean processFiles(File[] inputFiles) {
		info(R.string.mplease_wait, (Object) null);
		try {
			ZipUtils.zipFilesWithMode(inputFiles, compressionMethod, threads, keepNames, level);
		} catch (RuntimeException e) {
			error(R.string.errorf, e.getMessage());
			return new Boolean(false);
		}
		return new Boolean(true);
	}
	
	/**
	 * Must be set before the task runs; the level stays 0 otherwise.
	 */
	public void setLevel(int level) {
		this.level = level;
	}
	
	/* это нам не надо */
	@Override
	protected boolean processFile(File file) {
		return false;
	}

	@Override
	protected void onFinished(Boolean b) {
		super.onFinished(b);
	}

	@Override
	protected boolean isNotifiable() {
		return false;
	}

	public void setKeepNames(boolean flag) {
		this.keepNames = flag;
	}

}
