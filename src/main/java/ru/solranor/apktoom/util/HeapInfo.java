package ru.solranor.apktoom.util;

/**
 * A snapshot of the Java heap taken when the object is built, in megabytes: the most the heap may
 * grow to, what it holds now, and the free part of that.
 */
public class HeapInfo {

	private final long maxMemory, totalMemory, freeMemory;

	public HeapInfo() {
		Runtime runtime = Runtime.getRuntime();
		maxMemory = runtime.maxMemory() / 1048576L;
		totalMemory = runtime.totalMemory() / 1048576L;
		freeMemory = runtime.freeMemory() / 1048576L;
	}

	public long getMaxMemory() {
		return maxMemory;
	}

	public long getTotalMemory() {
		return totalMemory;
	}

	public long getFreeMemory() {
		return freeMemory;
	}

	@Override
	public String toString() {
		return "max " + maxMemory + " MB, total " + totalMemory + " MB, free " + freeMemory + " MB";
	}
}
