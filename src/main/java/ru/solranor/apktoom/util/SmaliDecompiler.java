/*
 * Turns a smali class file into Java source text. The given file's sibling Name$*.smali files are
 * read into the writer object, which writes a temporary .dex file, and jadx loads that file to
 * produce the code of its first class. Any Exception or OutOfMemoryError is returned as a string
 * starting with "//" instead of being thrown, and the temporary file is deleted in every case.
 */
package ru.solranor.apktoom.util;

import java.io.File;
import java.io.IOException;

import jadx.api.JadxArgs;
import jadx.api.JadxDecompiler;
import jadx.api.JavaClass;

import org.c.b.g_2;
import org.jf.dexlib2.writer.io.FileDataStore;

import ru.solranor.smali.SmaliReader;

public class SmaliDecompiler {

	public static String decompile(org.c.b.e.d_2 options, File file, g_2 api) throws IOException {
		File tmp = File.createTempFile("Apktool_M", ".dex");
		try {
			org.c.b.h.b.i dexWriter = new org.c.b.h.b.i(api);
			addSmaliSiblings(dexWriter, file, api);
			dexWriter.a(options);
			dexWriter.a(new FileDataStore(tmp));
			JadxArgs attach = new JadxArgs();
			attach.setShowInconsistentCode(true);
			attach.setSkipResources(true);
			attach.setInputFiles(com.e.a.c.w.a(tmp));
			JadxDecompiler decompile = new JadxDecompiler(attach);
			decompile.load();
			// Only the first class from the iterator is returned. If there are none, next()
			// throws, and the error string is returned.
			JavaClass clazz = (JavaClass) decompile.getClasses().iterator().next();
			clazz.decompile();
			return clazz.getCode();
		} catch (Exception ex) {
			return "// Error: " + ex.toString();
		} catch (OutOfMemoryError oom) {
			return "// OOM Error: " + oom.toString();
		} finally {
			tmp.delete();
		}
	}

	// Adds the inner and anonymous classes (Name$*.smali) lying next to the given file
	private static void addSmaliSiblings(org.c.b.h.b.i dexWriter, File file, g_2 api) throws IOException {
		if (file != null) {
			String baseName = file.getName();
			// "Foo.smali" gives the prefix "Foo$", which matches files such as "Foo$1.smali" and
			// "Foo$Bar.smali" in the same folder.
			baseName = baseName.substring(0, baseName.lastIndexOf('.')) + "$";
			File[] files = file.getParentFile().listFiles();
			for (int i = 0; i < files.length; ++i) {
				File f = files[i];
				String filename = f.getName();
				if (filename.startsWith(baseName) && filename.endsWith(".smali")) {
					dexWriter.a(SmaliReader.read(f.getAbsolutePath(), api));
				}
			}
		}
	}

}
