/*
 * Replacement of the server's Java API (stubs/): the results of a RelationshipQuery.
 */
package matrix.db;

import java.util.List;

public class RelationshipQueryIterator extends Results<RelationshipWithSelect> {
	RelationshipQueryIterator(List<RelationshipWithSelect> results) {
		super(results);
	}
}
