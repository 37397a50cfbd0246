/*
 * Replacement of the server's Java API (stubs/): the results of a Query.
 */
package matrix.db;

import java.util.List;

public class QueryIterator extends Results<BusinessObjectWithSelect> {
	QueryIterator(List<BusinessObjectWithSelect> results) {
		super(results);
	}
}
