package cps.tact;

/**
 * The part of the TACT main class that cps.util uses: its log.
 */
public class Tact {
	// write a formatted line to standard error
	public static void log(String fmt, Object... args) {
		System.err.println(String.format(fmt, args));
	}
}
