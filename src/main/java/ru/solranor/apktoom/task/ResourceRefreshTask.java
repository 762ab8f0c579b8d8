/*
 * Rewrites a project's res/values/public.xml so that, for every type except id, it keeps only
 * entries whose resources are still found. processFiles reads public.xml and groups the entries by
 * type. For each type it runs findResources, which scans the values XML files and the resource
 * directories on a thread pool. Scanners report matches through addUsedResource and
 * addExistingResource into two list fields that each findResources call replaces, so these calls
 * must not overlap. Entries not found are logged and dropped, and the file is rewritten sorted by
 * type and id only when something was removed.
 */
package ru.solranor.apktoom.task;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.PublicResourceEntry;
import ru.solranor.apktoom.util.files.ResourceUtils;

public class ResourceRefreshTask extends AbstractTask {

	/**
	 * Both flags start false and change only through their setters. A run with neither set does
	 * nothing but report not found.
	 */
	private boolean removeUnused, checkPublic;
	private Context context;
	/**
	 * These lists are shared between the scanner threads and the task. Each findResources call
	 * creates them anew, and they are written only through the synchronized add methods.
	 */
	private List<PublicResourceEntry> foundResources;
	private List<PublicResourceEntry> existingResources;

	public ResourceRefreshTask(Context context) {
		super(context, null);
		this.context = context;
		this.removeUnused = false;
		this.checkPublic = false;
	}

	private List<PublicResourceEntry> findResources(File resDir, List<PublicResourceEntry> entries, String type) {
		// A new pool with one worker per available processor is made and shut down for each type.
		int parseCount = Runtime.getRuntime().availableProcessors();
		ExecutorService service = Executors.newFixedThreadPool(parseCount);
		List<PublicResourceEntry> foundResources = scanValueDirs(resDir, entries, type, service);
		List<PublicResourceEntry> existingResources = scanNamedDirs(resDir, entries, type, service);
		service.shutdown();
		// Wait until all scanners have finished
		while(true) {
			try {
				if(service.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS))
					break;
			} catch(InterruptedException e) {
				// An interrupt ends the wait early, so the lists may still be incomplete when they
				// are compared below.
				break;
			}
		}
		// A resource counts as present if a values file declares it or a matching directory holds
		// a file for it. If either scan found every entry, the entries are returned unchanged.
		// Otherwise the two results are joined: 5 entries with 2 found in values and 3 as files,
		// one of them in both, give 4.
		if(foundResources.size() != entries.size() && existingResources.size() != entries.size()) {
			return mergeResources(foundResources, existingResources);
		} else {
			return entries;
		}
	}

	private List<PublicResourceEntry> scanValueDirs(File resDir, List<PublicResourceEntry> entries, String type, ExecutorService service) {
		// The field is set before any scanner is submitted, because scanners add to this very list
		// through addUsedResource.
		this.foundResources = Collections.synchronizedList(new ArrayList<PublicResourceEntry>());
		File[] fileList = listValueDirs(resDir, type);
		if(fileList.length > 0) {
			for(int i = 0; i < fileList.length; i++) {
				File file = fileList[i];
				ResourceScanner scanner = new ResourceScanner(file, entries, this, true);
				service.submit(scanner);
			}
		}
		return this.foundResources;
	}

	private List<String> collectTypeNames(List<PublicResourceEntry> entries) {
		List<String> typeNames = new ArrayList<String>();
		for(PublicResourceEntry entry: entries) {
			if(!typeNames.contains(entry.getType())) {
				typeNames.add(entry.getType());
			}
		}
		return typeNames;
	}

	private List<PublicResourceEntry> filterByType(List<PublicResourceEntry> entries, String type) {
		List<PublicResourceEntry> typeEntries = new ArrayList<PublicResourceEntry>();
		for(PublicResourceEntry entry: entries) {
			if(entry.getType().equals(type)) {
				typeEntries.add(entry);
			}
		}
		return typeEntries;
	}

	/**
	 * Adds each element of second that first lacks and returns first itself. Duplicates are
	 * detected by PublicResourceEntry equality.
	 */
	private List<PublicResourceEntry> mergeResources(List<PublicResourceEntry> first, List<PublicResourceEntry> second) {
		for(PublicResourceEntry e: second) {
			if(!first.contains(e)) {
				first.add(e);
			}
		}
		return first;
	}

	// Collects values*/<type>s.xml files
	private File[] listValueDirs(File resDir, String type) {
		List<File> result = new ArrayList<File>();
		File[] dirs = resDir.listFiles(new ValuesDirFilter());
		if(dirs != null) {
			for(int i = 0; i < dirs.length; i++) {
				File dir = dirs[i];
				// The file name is the type plus "s" unless the type already ends in s. Type
				// string gives strings.xml in values, values-ru and the like, while plurals stays
				// plurals.xml.
				File file = new File(dir, type + (type.endsWith("s") ? "" : "s") + ".xml");
				if(file.isFile()) {
					result.add(file);
				}
			}
		}
		return result.toArray(new File[result.size()]);
	}

	class ValuesDirFilter implements FileFilter {

		@Override
		public boolean accept(File file) {
			return file.isDirectory() && file.getName().startsWith("values");
		}
	}

	private List<PublicResourceEntry> scanNamedDirs(File resDir, List<PublicResourceEntry> entries, String type, ExecutorService service) {
		this.existingResources = Collections.synchronizedList(new ArrayList<PublicResourceEntry>());
		// Matching by prefix picks every qualified variant, so type drawable scans drawable,
		// drawable-hdpi and drawable-v21.
		File[] dirs = resDir.listFiles(new NamedDirFilter(type));
		if(dirs != null) {
			ResourceScanner scanner;
			for(int i = 0; i < dirs.length; i++) {
				File dir = dirs[i];
				scanner = new ResourceScanner(dir, entries, this, false);
				service.submit(scanner);
			}
		}
		return this.existingResources;
	}

	class NamedDirFilter implements FileFilter {

		private final String prefix;

		NamedDirFilter(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public boolean accept(File file) {
			return file.isDirectory() && file.getName().startsWith(prefix);
		}
	}

	private class ResourceScanner implements Runnable {

		private File file;
		private List<PublicResourceEntry> entries;
		private ResourceRefreshTask task;
		private boolean xmlMode;

		public ResourceScanner(File file, List<PublicResourceEntry> entries, ResourceRefreshTask task, boolean xmlMode) {
			this.file = file;
			this.entries = entries;
			this.task = task;
			this.xmlMode = xmlMode;
		}

		@Override
		public void run() {
			if(xmlMode) {
				List<String> xmlLines = ResourceUtils.readLinesOrEmpty(file);
				for(String line: xmlLines) {
					for(PublicResourceEntry entry: entries) {
						// Three patterns are checked. The first is a plain element such as <string
						// name="x". The second is a hyphenated element with the type as suffix, so
						// type array matches <string-array name="x". The third is an <item
						// type="..." name="..."> declaration. Every line is tested against every
						// entry.
						if(line.contains("<" + entry.getType() + " name=\"" + entry.getName() + "\"") || line.contains("-" + entry.getType() + " name=\"" + entry.getName() + "\"") || line.contains("<item type=\"" + entry.getType() + "\" name=\"" + entry.getName() + "\"")) {
							task.addUsedResource(entry);
						}
					}
				}
			} else {
				for(PublicResourceEntry entry: entries) {
					String resName = entry.getName();
					File[] files = file.listFiles(new NameFileFilter(resName));
					if(files != null && files.length > 0) {
						task.addExistingResource(entry);
					}
				}
			}
		}

		class NameFileFilter implements FileFilter {

			private final String resName;

			NameFileFilter(String resName) {
				this.resName = resName;
			}

			@Override
			public boolean accept(File file) {
				// Accepts the exact name or the name followed by a dot. For icon it accepts
				// icon.png and icon.9.png, but not icon_big.png.
				return file.isFile() && (file.getName().startsWith(resName + ".") || file.getName().equals(resName));
			}
		}
	}

	class ResourceComparator implements Comparator {

		public int compareEntries(PublicResourceEntry e1, PublicResourceEntry e2) {
			int typeComp = e1.getType().compareTo(e2.getType());
			if(typeComp == 0) {
				return e1.getId().compareTo(e2.getId());
			} else {
				return typeComp;
			}
		}

		@Override
		public int compare(Object o1, Object o2) {
			return this.compareEntries((PublicResourceEntry)o1, (PublicResourceEntry)o2);
		}
	}

	@Override
	protected int getTitleResId() {
		return R.string.refresh_res;
	}

	@Override
	protected boolean processFile(File file) {
		return false;
	}

	@Override
	protected Boolean processFiles(File[] files) {
		try {
			info(R.string.mplease_wait, null);
			int resourceExcluded = 0;
			// Only the first argument is used, and it must be the project directory that contains
			// res.
			File resDir = new File(files[0], "res");
			if(!resDir.isDirectory()) {
				error(R.string.file_not_found, new Object[]{resDir.getAbsolutePath()});
				return new Boolean(false);
			}
			if(this.removeUnused) {
				// The count returned here is added to resourceExcluded, so it alone can suppress
				// the not found message.
				resourceExcluded = ResourceUtils.addMissingPublicIds(resDir, this);
			}
			if(checkPublic) {
				File publicXml = new File(resDir, "/values/public.xml");
				if(!publicXml.isFile()) {
					error(R.string.file_not_found, new Object[]{publicXml.getAbsolutePath()});
					return new Boolean(false);
				}
				List<PublicResourceEntry> readPublics = ResourceUtils.readPublicXml(publicXml);
				List<String> typeNames = this.collectTypeNames(readPublics);
				List<PublicResourceEntry> resultPublics = new ArrayList<PublicResourceEntry>();
				for(String type: typeNames) {
					List<PublicResourceEntry> typeEntries = filterByType(readPublics, type);
					// Entries of type id are copied over without any scan.
					if(type.equals("id")) {
						resultPublics.addAll(typeEntries);
					} else {
						List<PublicResourceEntry> actualEntries = findResources(resDir, typeEntries, type);
						for(PublicResourceEntry e: typeEntries) {
							if(actualEntries.contains(e)) {
								resultPublics.add(e);
							} else {
								info(R.string.res_removed, "@" + e.getType() + "/" + e.getName());
								resourceExcluded++;
							}
						}
					}
				}
				if(readPublics.size() > resultPublics.size()) {
					Collections.sort(resultPublics, new ResourceComparator());
					ResourceUtils.writePublicXml(publicXml, resultPublics, true, null, null);
				}
			}
			if(resourceExcluded == 0) {
				info(R.string.not_found, null);
			}
			return new Boolean(true);
		} catch(Exception e) {
			error(R.string.errorf, new Object[]{e.toString()});
		} catch(OutOfMemoryError e) {
			error(R.string.errorf, new Object[]{e.toString()});
		}
		return new Boolean(false);
	}

	@Override
	protected void onFinished(Boolean result) {
		super.onFinished(result);
		// The result notification is sent only while the build_notification preference, which
		// defaults to true, is on.
		if(AppSettings.getPrefBoolean(context, "build_notification", true)) {
			notifyResult(result.booleanValue());
		}
	}

	public void addUsedResource(PublicResourceEntry entry) {
		// Locking the list makes the contains check and the add one step, so two scanners that
		// match the same entry add it only once.
		synchronized(this.foundResources) {
			if(!this.foundResources.contains(entry)) {
				this.foundResources.add(entry);
			}
		}
	}

	public void addExistingResource(PublicResourceEntry entry) {
		synchronized(this.existingResources) {
			if(!this.existingResources.contains(entry)) {
				this.existingResources.add(entry);
			}
		}
	}

	public void setRemoveUnused(boolean removeUnused) {
		this.removeUnused = removeUnused;
	}

	public void setCheckPublic(boolean checkPublic) {
		this.checkPublic = checkPublic;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(AppSettings.getPrefBoolean(context, "ongoing_notification", true)) {
			// The ongoing notification uses the task title and the tag refresh_task. It is shown
			// only while ongoing_notification, which defaults to true, is on.
			showNotification(context.getString(getTitleResId()), "refresh_task");
		}
	}
}
