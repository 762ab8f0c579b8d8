package ru.solranor.apktoom.storage;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the classes of the open project declare, for the smali checks: CallGraphAnalyzer records
 * each class of the project, DexVerifier asks which members a class has (its own and those of its
 * super class and interfaces). A class the project does not declare is looked up in the optional
 * asset list (load), then among the classes of the platform the app runs on. Members are written
 * as in smali: "name(params)return" and "name:type".
 */
public class UsageStore {

	/** The optional list of classes: a class descriptor on a line, its members below it indented. */
	static final String ASSET = "usages.txt";

	/** One class of the project. */
	public static class UsageRecord {
		/** The super class (the class has none when null). */
		public String superClass;
		/** The members the class declares. */
		public List<String> members;
		/** The interfaces the class implements. */
		public List<String> interfaces;
	}

	private static final Map<String, UsageRecord> records = new ConcurrentHashMap<>();
	private static final Map<String, List<String>> listed = new ConcurrentHashMap<>();
	// members of platform classes by descriptor; an empty list for a class that is not there
	private static final Map<String, List<String>> platform = new ConcurrentHashMap<>();
	private static volatile boolean loaded;

	/**
	 * Reads the asset list of classes, when the app ships one.
	 */
	public static void load(AssetManager assets) throws IOException {
		if (!Arrays.asList(assets.list("")).contains(ASSET)) return;
		InputStream in = assets.open(ASSET);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			List<String> members = null;
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty() || line.startsWith("#")) continue;
				if (Character.isWhitespace(line.charAt(0))) {
					if (members != null) members.add(line.trim());
				} else {
					members = new ArrayList<>();
					listed.put(line.trim(), members);
				}
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Starts over for a project: the classes recorded before are dropped, and the store counts as
	 * not loaded until setLoaded.
	 */
	public static void init() {
		loaded = false;
		records.clear();
	}

	/** Set once every class of the project is recorded. */
	public static void setLoaded(boolean value) {
		loaded = value;
	}

	public static boolean isNotLoaded() {
		return !loaded;
	}

	/**
	 * Records a class of the project. Without replace, a class recorded before is kept (the same
	 * class in two smali folders: the first one counts, as in the app).
	 */
	public static void record(String type, UsageRecord usage, boolean replace) {
		if (replace) {
			records.put(type, usage);
		} else {
			records.putIfAbsent(type, usage);
		}
	}

	/**
	 * The members of the class or array type, inherited ones included; empty for a class that is
	 * neither in the project nor anywhere else known.
	 */
	public static List<String> getMembers(String type) {
		Set<String> members = new LinkedHashSet<>();
		collect(type, members, new HashSet<String>());
		return new ArrayList<>(members);
	}

	private static void collect(String type, Set<String> members, Set<String> seen) {
		if (type == null || !seen.add(type)) return;
		if (type.startsWith("[")) {
			// an array has the members of Object, when its element type exists
			String element = type.replaceFirst("^\\[+", "");
			if (element.length() == 1 || !getMembers(element).isEmpty()) {
				members.add("clone()Ljava/lang/Object;");
				collect("Ljava/lang/Object;", members, seen);
			}
			return;
		}
		UsageRecord record = records.get(type);
		if (record != null) {
			members.addAll(record.members);
			collect(record.superClass, members, seen);
			for (String iface : record.interfaces) {
				collect(iface, members, seen);
			}
			return;
		}
		List<String> list = listed.get(type);
		if (list != null) {
			members.addAll(list);
			return;
		}
		members.addAll(platformMembers(type));
	}

	private static List<String> platformMembers(String type) {
		List<String> members = platform.get(type);
		if (members == null) {
			members = new ArrayList<>();
			if (type.startsWith("L") && type.endsWith(";")) {
				try {
					// the loader of the framework classes: not the app's own classes and libraries
					ClassLoader loader = Context.class.getClassLoader();
					Class<?> cls = Class.forName(type.substring(1, type.length() - 1).replace('/', '.'), false, loader);
					addMembers(cls, members, new HashSet<Class<?>>());
				} catch (ClassNotFoundException | LinkageError e) {
					members.clear();
				}
			}
			platform.put(type, members);
		}
		return members;
	}

	private static void addMembers(Class<?> cls, List<String> members, Set<Class<?>> seen) {
		if (cls == null || !seen.add(cls)) return;
		for (Constructor<?> c : cls.getDeclaredConstructors()) {
			members.add("<init>(" + descriptors(c.getParameterTypes()) + ")V");
		}
		for (Method m : cls.getDeclaredMethods()) {
			members.add(m.getName() + "(" + descriptors(m.getParameterTypes()) + ")" + descriptor(m.getReturnType()));
		}
		for (Field f : cls.getDeclaredFields()) {
			members.add(f.getName() + ":" + descriptor(f.getType()));
		}
		addMembers(cls.getSuperclass(), members, seen);
		for (Class<?> iface : cls.getInterfaces()) {
			addMembers(iface, members, seen);
		}
		if (cls.isInterface()) {
			addMembers(Object.class, members, seen);
		}
	}

	private static String descriptors(Class<?>[] types) {
		StringBuilder sb = new StringBuilder();
		for (Class<?> type : types) {
			sb.append(descriptor(type));
		}
		return sb.toString();
	}

	private static String descriptor(Class<?> type) {
		if (type.isArray()) return type.getName().replace('.', '/');
		if (type == void.class) return "V";
		if (type == boolean.class) return "Z";
		if (type == byte.class) return "B";
		if (type == short.class) return "S";
		if (type == char.class) return "C";
		if (type == int.class) return "I";
		if (type == long.class) return "J";
		if (type == float.class) return "F";
		if (type == double.class) return "D";
		return "L" + type.getName().replace('.', '/') + ";";
	}

}
