/*
 * Replacement of the server's Java API (stubs/): the results of a PathQuery.
 */
package matrix.db;

import java.util.List;

public class PathQueryIterator extends Results<PathWithSelect> {
	PathQueryIterator(List<PathWithSelect> results) {
		super(results);
	}
}
