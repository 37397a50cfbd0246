/*
 * Replacement of the server's Java API (stubs/): paths with their selected values.
 */
package matrix.db;

import java.util.ArrayList;

public class PathWithSelectList extends ArrayList<PathWithSelect> {
	private static final long serialVersionUID = 1L;
}
