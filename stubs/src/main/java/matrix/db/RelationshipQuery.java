/*
 * Replacement of the server's Java API (stubs/): a query on relationships.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class RelationshipQuery extends Search {
	/** The type searched; its derived types are found too. */
	public void setRelationshipType(String type) {
		_type = type;
	}

	public RelationshipQueryIterator getIterator(Context context, StringList selects, short pageSize) throws MatrixException {
		return getIterator(context, selects, pageSize, null);
	}

	/** The matching relationships with their selected values, sorted by sortSelects when given. */
	public RelationshipQueryIterator getIterator(Context context, StringList selects, short pageSize, StringList sortSelects) throws MatrixException {
		List<RelationshipWithSelect> results = new ArrayList<>();
		for (Database.Item item : find(context, "rel", sortSelects))
			results.add(new RelationshipWithSelect(context._database, item, selects));
		return new RelationshipQueryIterator(results);
	}
}
