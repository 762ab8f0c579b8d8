/*
 * Reads one file's content through a stream and, when the instance obtained from classWriter.e()
 * comes with a zero cr() count, either walks it with a CallVisitor or hands it to DexVerifier.
 * Each thread lazily gets one q, one r and one CallVisitor, reused across calls and reset with
 * cD() before each analysis. During trace, CallVisitor gathers names from the nodes under each
 * r.gb and, once that node's walk ends, writes them to UsageStore under the name from its r.q
 * node.
 */
package ru.solranor.apktoom.service;

import com.bralabex.p;
import com.bralabex.q;
import com.bralabex.r;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.a.a.a.ac;
import org.a.a.a.af;
import org.a.a.a.f;
import org.a.a.a.l;

import ru.solranor.apktoom.storage.UsageStore;

public class CallGraphAnalyzer {

	/**
	 * Per-thread instances are created on first need and then reused, so analyses on different
	 * threads never share this state.
	 */
	private static ThreadLocal<q> classReaderLocal = new ThreadLocal<q>();
	private static ThreadLocal<r> classWriterLocal = new ThreadLocal<r>();
	private static ThreadLocal<CallGraphAnalyzer.CallVisitor> collectorLocal = new ThreadLocal<CallGraphAnalyzer.CallVisitor>();

	/**
	 * The thread's visitor is reused, so methodRef and trackingEnabled are overwritten here before
	 * root.a starts the walk that reads them.
	 */
	public static void trace(r.gb root, l methodRef, boolean trackingEnabled) {
		CallVisitor collector = collectorLocal.get();
		if (collector == null) {
			collector = new CallVisitor();
			collectorLocal.set(collector);
		}
		collector.trackingEnabled = trackingEnabled;
		collector.methodRef = methodRef;
		root.a(collector);
	}

	/**
	 * A null file does nothing; otherwise the stream is closed in the finally block even when the
	 * later steps throw.
	 */
	public static void analyze(FileItem file, int mode, boolean trackingEnabled) throws IOException {
		if (file != null) {
			FileInputStream input = new FileInputStream(file.getFile());
			try {
			org.a.a.a.c_2 dexFile = new org.a.a.a.c_2(input);
			// Old children are dropped first, so getErrorCount afterwards counts only what this
			// run adds.
			file.clearChildren();
			q classReader = classReaderLocal.get();
			r classWriter = classWriterLocal.get();
			if (classReader == null) {
				classReader = new q((f) null);
				classReaderLocal.set(classReader);
			}
			if (classWriter == null) {
				classWriter = new r((af) null);
				classWriterLocal.set(classWriter);
			}
			// cD() runs before the file and the stream are passed in, so nothing left from this
			// thread's previous analysis carries over.
			classReader.cD();
			classWriter.cD();
			classReader.a(file);
			classWriter.a(file);
			classReader.a(dexFile);
			l methodRef = new l(classReader);
			classWriter.a(methodRef);
			r.gb root = classWriter.e();
			// Only continue when parsing produced no syntax errors
			if (classWriter.cr() == 0) {
				// Mode 0 always traces with tracking off, whatever trackingEnabled says; any other
				// mode passes the caller's flag to DexVerifier.
				if (mode == 0) {
					trace(root, methodRef, false);
				} else {
					DexVerifier.get().verify(file, root, methodRef, true, trackingEnabled);
				}
			}
			} finally {
				input.close();
			}
		}
	}

	/**
	 * Its fields are mutable scratch state for one r.gb at a time, which is why analyze keeps one
	 * visitor per thread.
	 */
	private static class CallVisitor extends p<Object> {

		String currentClass = null;
		String superClass = null;
		List<String> members = new ArrayList<String>();
		List<String> interfaces = new ArrayList<String>();
		l methodRef;
		boolean trackingEnabled;
		
		public CallVisitor() {
			
		}
		
		@Override
		public Object a(r.aj p1) {
			interfaces.add(p1.b().n());
			return null;
		}

		@Override
		public Object a(r.fa p1) {
			members.add(qualifiedName(p1.c().f, p1.d().g));
			return null;
		}

		@Override
		public Object a(r.gb p1) {
			// Reset at each r.gb so names from a previously visited node do not leak into this
			// record.
			currentClass = null;
			superClass = null;
			members.clear();
			interfaces.clear();
			try {
				return super.a(p1);
			} finally {
				// Runs even if the walk throws, but writes only when an r.q node set currentClass;
				// the lists are copied so the next reset cannot empty the stored record.
				if (currentClass != null) {
					UsageStore.UsageRecord usage = new UsageStore.UsageRecord();
					usage.superClass = superClass;
					usage.members = new ArrayList<String>(members);
					usage.interfaces = new ArrayList<String>(interfaces);
					UsageStore.record(currentClass, usage, trackingEnabled);
				}
			}
		}

		@Override
		public Object a(r.gl p1) {
			// Only the last super class seen is kept for the record.
			superClass = p1.b().n();
			return null;
		}

		@Override
		public Object a(r.q p1) {
			// If several r.q nodes appear, the last one names the record.
			currentClass = p1.c().n();
			return null;
		}

		@Override
		public Object a(r.z p1) {
			// "<clinit>" targets are left out of members.
			if (p1.c().n().equals("<clinit>")) {
				return null;
			}
			members.add(qualifiedName(p1.c().f, p1.d().g));
			return null;
		}

		protected String qualifiedName(ac p1, ac p2) {
			// Uses the methodRef that trace set, so members can only be added after trace has
			// assigned it.
			return methodRef.a(p1, p2);
		}

	}
}
