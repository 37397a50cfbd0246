/*
 * Replacement of the server's Java API (stubs/): new unique identifiers.
 */
package matrix.util;

public class UUID {
	/** A new random UUID as 32 upper-case hex digits. */
	public static String getNewUUIDHEXString() {
		return java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}
}
