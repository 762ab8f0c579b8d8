/*
 * Each public method decodes one manifest attribute. Single-value attributes go through a switch
 * and fall back to the decimal number. Flag attributes go through flagsToString with a parallel
 * pair of bit and name arrays. softInputModeToString and protectionLevelToString first split off a
 * low nibble that holds one choice, then decode the higher bits. Every method is static and
 * stateless.
 */
package ru.solranor.apktoom.util;

/**
 * Turns the integer values of manifest attributes, as a binary AndroidManifest.xml stores them,
 * back into the names written in the source manifest (ManifestParser.toString). Flag attributes
 * give the names joined with '|'; a value or bits with no name are written in hex.
 */
public class ManifestValues {

	/**
	 * CONFIG_BITS and CONFIG_NAMES are parallel: flagsToString names bit i with CONFIG_NAMES[i],
	 * so both arrays must keep the same length and order.
	 */
	private static final int[] CONFIG_BITS = {
		0x0001, 0x0002, 0x0004, 0x0008, 0x0010, 0x0020, 0x0040, 0x0080, 0x0100, 0x0200, 0x0400,
		0x0800, 0x1000, 0x2000, 0x4000, 0x8000, 0x10000000, 0x40000000
	};
	private static final String[] CONFIG_NAMES = {
		"mcc", "mnc", "locale", "touchscreen", "keyboard", "keyboardHidden", "navigation",
		"orientation", "screenLayout", "uiMode", "screenSize", "smallestScreenSize", "density",
		"layoutDirection", "colorMode", "grammaticalGender", "fontWeightAdjustment", "fontScale"
	};

	/**
	 * These bits start at 0x10 because the low four bits hold the base protection level, which
	 * protectionLevelToString decodes before these flags.
	 */
	private static final int[] PROTECTION_BITS = {
		0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000, 0x8000,
		0x10000, 0x20000, 0x40000, 0x80000, 0x100000, 0x200000, 0x400000, 0x800000, 0x1000000,
		0x2000000, 0x4000000, 0x8000000
	};
	private static final String[] PROTECTION_NAMES = {
		"privileged", "development", "appop", "pre23", "installer", "verifier", "preinstalled",
		"setup", "instant", "runtime", "oem", "vendorPrivileged", "textClassifier", "wellbeing",
		"documenter", "configurator", "incidentReportApprover", "appPredictor", "module",
		"companion", "retailDemo", "recents", "role", "knownSigner"
	};

	private static final int[] SERVICE_TYPE_BITS = {
		0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000,
		0x40000000
	};
	private static final String[] SERVICE_TYPE_NAMES = {
		"dataSync", "mediaPlayback", "phoneCall", "location", "connectedDevice", "mediaProjection",
		"camera", "microphone", "health", "remoteMessaging", "systemExempted", "shortService",
		"fileManagement", "mediaProcessing", "specialUse"
	};

	public static String installLocationToString(int value) {
		switch (value) {
			case 0: return "auto";
			case 1: return "internalOnly";
			case 2: return "preferExternal";
		}
		return String.valueOf(value);
	}

	/**
	 * The low nibble is the state, the next nibble the adjust mode, and any higher bits are
	 * written in hex. For example, 0x25 gives "stateAlwaysVisible|adjustPan" and 0x120 gives
	 * "adjustPan|0x100".
	 */
	public static String softInputModeToString(int value) {
		StringBuilder sb = new StringBuilder();
		switch (value & 0x0f) {
			case 1: sb.append("stateUnchanged"); break;
			case 2: sb.append("stateHidden"); break;
			case 3: sb.append("stateAlwaysHidden"); break;
			case 4: sb.append("stateVisible"); break;
			case 5: sb.append("stateAlwaysVisible"); break;
			case 0: break;
			default: sb.append("0x").append(Integer.toHexString(value & 0x0f));
		}
		String adjust = null;
		switch (value & 0xf0) {
			case 0x10: adjust = "adjustResize"; break;
			case 0x20: adjust = "adjustPan"; break;
			case 0x30: adjust = "adjustNothing"; break;
			case 0: break;
			default: adjust = "0x" + Integer.toHexString(value & 0xf0);
		}
		if (adjust != null) {
			if (sb.length() > 0) sb.append('|');
			sb.append(adjust);
		}
		// Clearing the two decoded nibbles leaves only the bits neither switch could name.
		int rest = value & ~0xff;
		if (rest != 0) {
			if (sb.length() > 0) sb.append('|');
			sb.append("0x").append(Integer.toHexString(rest));
		}
		// An empty builder means both nibbles and all higher bits were 0, so the default name
		// stands in.
		return sb.length() == 0 ? "stateUnspecified" : sb.toString();
	}

	public static String launchModeToString(int value) {
		switch (value) {
			case 0: return "standard";
			case 1: return "singleTop";
			case 2: return "singleTask";
			case 3: return "singleInstance";
			case 4: return "singleInstancePerTask";
		}
		return String.valueOf(value);
	}

	public static String screenOrientationToString(int value) {
		switch (value) {
			case -1: return "unspecified";
			case 0: return "landscape";
			case 1: return "portrait";
			case 2: return "user";
			case 3: return "behind";
			case 4: return "sensor";
			case 5: return "nosensor";
			case 6: return "sensorLandscape";
			case 7: return "sensorPortrait";
			case 8: return "reverseLandscape";
			case 9: return "reversePortrait";
			case 10: return "fullSensor";
			case 11: return "userLandscape";
			case 12: return "userPortrait";
			case 13: return "fullUser";
			case 14: return "locked";
		}
		return String.valueOf(value);
	}

	public static String configChangesToString(int value) {
		return flagsToString(value, CONFIG_BITS, CONFIG_NAMES);
	}

	public static String protectionLevelToString(int value) {
		String base;
		switch (value & 0x0f) {
			case 0: base = "normal"; break;
			case 1: base = "dangerous"; break;
			case 2: base = "signature"; break;
			case 3: base = "signatureOrSystem"; break;
			case 4: base = "internal"; break;
			default: base = "0x" + Integer.toHexString(value & 0x0f);
		}
		// For example, 0x12 has base 2 and flags 0x10, so it gives "signature|privileged".
		int flags = value & ~0x0f;
		if (flags == 0) return base;
		String names = flagsToString(flags, PROTECTION_BITS, PROTECTION_NAMES);
		// "normal" is the base value 0 and is left out when flags follow, as manifests write it
		return (value & 0x0f) == 0 ? names : base + "|" + names;
	}

	public static String appCategoryToString(int value) {
		switch (value) {
			case 0: return "game";
			case 1: return "audio";
			case 2: return "video";
			case 3: return "image";
			case 4: return "social";
			case 5: return "news";
			case 6: return "maps";
			case 7: return "productivity";
			case 8: return "accessibility";
		}
		return String.valueOf(value);
	}

	public static String foregroundServiceTypeToString(int value) {
		// These values are checked before the flags: -1 has every bit set, so flagsToString would
		// list every name plus the leftover bits.
		if (value == 0) return "none";
		if (value == -1) return "manifest";
		return flagsToString(value, SERVICE_TYPE_BITS, SERVICE_TYPE_NAMES);
	}

	public static String gwpAsanModeToString(int value) {
		switch (value) {
			case -1: return "default";
			case 0: return "never";
			case 1: return "always";
		}
		return String.valueOf(value);
	}

	public static String uiOptionsToString(int value) {
		switch (value) {
			case 0: return "none";
			case 1: return "splitActionBarWhenNarrow";
		}
		return String.valueOf(value);
	}

	/**
	 * Names come out in array order, not in the order of the bits in value. Each matched bit is
	 * cleared from rest, so rest keeps only unnamed bits. For example, 0x0480 matches 0x80 and
	 * 0x400 and gives "orientation|screenSize".
	 */
	private static String flagsToString(int value, int[] bits, String[] names) {
		StringBuilder sb = new StringBuilder();
		int rest = value;
		for (int i = 0; i < bits.length; i++) {
			if ((value & bits[i]) == bits[i]) {
				if (sb.length() > 0) sb.append('|');
				sb.append(names[i]);
				rest &= ~bits[i];
			}
		}
		// The second test makes a value of 0 give "0x0" instead of an empty string; unnamed bits
		// follow the names, as in "mcc|0x20000".
		if (rest != 0 || sb.length() == 0) {
			if (sb.length() > 0) sb.append('|');
			sb.append("0x").append(Integer.toHexString(rest));
		}
		return sb.toString();
	}
}
