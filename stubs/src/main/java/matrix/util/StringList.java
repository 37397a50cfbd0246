/*
 * Replacement of the server's Java API (stubs/): a list of strings.
 */
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
	private static final long serialVersionUID = 1L;

	public StringList() {
	}

	public StringList(int capacity) {
		super(capacity);
	}

	public StringList(String element) {
		add(element);
	}
}
