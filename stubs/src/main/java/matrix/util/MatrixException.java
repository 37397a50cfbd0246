/*
 * Replacement of the server's Java API (stubs/): the server's checked error.
 */
package matrix.util;

public class MatrixException extends Exception {
	private static final long serialVersionUID = 1L;

	public MatrixException(String message) {
		super(message);
	}

	public MatrixException(Throwable cause) {
		super(cause);
	}
}
