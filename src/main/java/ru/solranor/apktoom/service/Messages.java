/*
 * Maps the keys "1" to "15" to fault texts whose {0} holds the offending literal, register, name
 * or count, and whose {1} holds the owning class or the method's last register number.
 */
package ru.solranor.apktoom.service;

import java.util.ListResourceBundle;

/**
 * The texts of the faults that DexVerifier reports, by key, as MessageFormat patterns.
 */
public class Messages extends ListResourceBundle {

	/**
	 * ResourceBundle looks keys up in this table, and asking for a key that is not listed throws
	 * MissingResourceException.
	 */
	@Override
	protected Object[][] getContents() {
		// For example, formatting the key "15" pattern with "v20" and 15 gives "Register v20 is
		// past the last register v15 of the method".
		return new Object[][] {
			{"1", "Class {0} not found"},
			{"2", "Field {0} not found in {1}"},
			{"3", "Method {0} not found in {1}"},
			{"4", "Literal {0} does not fit in 4 bits (-8..7)"},
			{"5", "Literal {0}: the low 16 bits must be zero"},
			{"6", "Literal {0}: the low 48 bits must be zero"},
			{"7", "Literal {0} does not fit in 16 bits (-32768..32767)"},
			{"8", "Register count {0} is out of range (0..65535)"},
			{"9", "Missing .registers or .locals"},
			{"10", "Register {0} does not fit in 4 bits (v0..v15)"},
			{"11", "Register {0} does not fit in 8 bits (v0..v255)"},
			{"12", "Register {0} does not fit in 16 bits (v0..v65535)"},
			{"13", "Literal {0} does not fit in 8 bits (-128..127)"},
			{"14", "A register range of {0} registers is more than 255"},
			{"15", "Register {0} is past the last register v{1} of the method"},
		};
	}

}
