/*
 * Declares the text accessors, ordinal and listing flag of enum-like types.
 */
package cps.util;

public interface ExtendedEnum {
	String title();
	String description();
	String label();
	String what();
	int ordinal();
	boolean isListable();
}
