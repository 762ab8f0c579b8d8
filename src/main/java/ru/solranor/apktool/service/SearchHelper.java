/*
 * Parses a smali file with a lexer and a parser cached per thread. When parsing reports no syntax
 * errors, it either collects the file's references into ResultStore or passes the tree to
 * InstructionChecker. ReferenceCollector walks the tree, recording the class name, member name,
 * invoked methods, fields and types, and stores one entry per class. Its state is reset at each
 * root visit because one instance is reused per thread.
 */
package ru.solranor.apktool.service;

import com.smali.parser.SmaliBaseVisitor;
import com.smali.parser.SmaliLexer;
import com.smali.parser.SmaliParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.a.a.a.ac;
import org.a.a.a.af;
import org.a.a.a.f;
import org.a.a.a.l;

import ru.solranor.apktool.xml.ResultStore;

public class SearchHelper {

	/**
	 * Each thread lazily builds and then reuses its own lexer, parser and collector, so concurrent
	 * scans never share one.
	 */
	private static ThreadLocal<SmaliLexer> classVisitor = new ThreadLocal<>();
	private static ThreadLocal<SmaliParser> methodVisitor = new ThreadLocal<>();
	private static ThreadLocal<ReferenceCollector> collector = new ThreadLocal<>();

	public static void scanMethod(SmaliParser.RootContext methodAnnotation, l resolver, boolean external) {
		ReferenceCollector collector = SearchHelper.collector.get();
        if (collector == null) {
            collector = new ReferenceCollector();
            SearchHelper.collector.set(collector);
        }
		// The flag and resolver are replaced on each call because the collector is reused.
		collector.flag = external;
        collector.resolver = resolver;
        methodAnnotation.a(collector);
	}

	public static void scanFile(FileItem item, int what, boolean external) throws IOException {
        if (item != null) {
            // A null item does nothing; the stream is closed in finally even when parsing throws.
            FileInputStream fis = new FileInputStream(item.getFile());
            try {
            org.a.a.a.c_2 reader = new org.a.a.a.c_2(fis);
            // Earlier error children are removed before the new parse adds its own.
            item.clearChildren();
            SmaliLexer classVisitor = SearchHelper.classVisitor.get();
			SmaliParser methodVisitor = SearchHelper.methodVisitor.get();
            if (classVisitor == null) {
                classVisitor = new SmaliLexer((f) null);
                SearchHelper.classVisitor.set(classVisitor);
            }
            if (methodVisitor == null) {
                methodVisitor = new SmaliParser((af) null);
                SearchHelper.methodVisitor.set(methodVisitor);
            }
            classVisitor.cD();
            methodVisitor.cD();
            classVisitor.a(item);
            methodVisitor.a(item);
            classVisitor.a(reader);
            // The same resolver is later passed to the collector, whose formatRef builds reference
            // strings through it.
            l resolver = new l(classVisitor);
            methodVisitor.a(resolver);
            SmaliParser.RootContext annotation = methodVisitor.root();
            // Only files without syntax errors are scanned
            if (methodVisitor.cr() == 0) {
				// A what of 0 collects references and stores them with flag false, ignoring
				// external; any other value runs InstructionChecker with external.
				if (what == 0) {
					scanMethod(annotation, resolver, false);
				} else {
                	InstructionChecker.getInstance().check(item, annotation, resolver, true, external);
				}
            }
            } finally {
                fis.close();
            }
        }
    }
	
	private static class ReferenceCollector extends SmaliBaseVisitor<Object> {
        String currentClass = null;
        String currentMember = null;
        List<String> methodRefs = new ArrayList<>();
        List<String> typeRefs = new ArrayList<>();
        l resolver;
        boolean flag;

        @Override
        public Object visitMethod(SmaliParser.RootContext methodAnnotation) {
            currentClass = null;
            currentMember = null;
            methodRefs.clear();
            typeRefs.clear();

            try {
                return super.visitMethod(methodAnnotation);
            } finally {
                // Collected references are stored even when visiting fails
                if (currentClass != null) {
                    // An entry is stored only when a class name was seen; the lists are copied
                    // because the next visit clears them.
                    ResultStore.ResultEntry entry = new ResultStore.ResultEntry();
                    entry.member = currentMember;
                    entry.methodRefs = new ArrayList<>(methodRefs);
                    entry.typeRefs = new ArrayList<>(typeRefs);
                    ResultStore.put(currentClass, entry, flag);
                }
            }
        }

        /**
         * These overrides return null without calling super, so any default descent into child
         * nodes is skipped.
         */
        @Override
        public Object collectFieldRef(SmaliParser.FieldRefContext fieldAnnotation) {
            // Field references go into the same list as method references.
            methodRefs.add(formatRef(fieldAnnotation.fieldName().f, fieldAnnotation.fieldType().g));
            return null;
        }

        @Override
        public Object collectInvoke(SmaliParser.InvokeContext invokeAnnotation) {
            // Calls to static initializers are not recorded.
            if (!invokeAnnotation.methodName().n().equals("<clinit>")) {
				methodRefs.add(formatRef(invokeAnnotation.methodName().f, invokeAnnotation.methodType().g));
			}
            return null;
        }

        @Override
        public Object collectTypeName(SmaliParser.TypeRefContext typeAnnotation) {
            typeRefs.add(typeAnnotation.typeName().n());
            return null;
        }

        @Override
        public Object visitClass(SmaliParser.ClassSpecContext classAnnotation) {
            currentClass = classAnnotation.className().n();
            return null;
        }

        @Override
        public Object collectMemberName(SmaliParser.MemberSpecContext memberAnnotation) {
            currentMember = memberAnnotation.memberName().n();
            return null;
        }

		protected String formatRef(ac defId, ac nameId) {
            return resolver.a(defId, nameId);
        }
		
    }
	
}
