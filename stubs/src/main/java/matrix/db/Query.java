/*
 * Replacement of the server's Java API (stubs/): a query on business objects.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Query extends Search {
	/** The type searched; its derived types are found too. */
	public void setBusinessObjectType(String type) {
		_type = type;
	}

	public QueryIterator getIterator(Context context, StringList selects, short pageSize) throws MatrixException {
		return getIterator(context, selects, pageSize, null);
	}

	/** The matching objects with their selected values, sorted by sortSelects when given. */
	public QueryIterator getIterator(Context context, StringList selects, short pageSize, StringList sortSelects) throws MatrixException {
		List<BusinessObjectWithSelect> results = new ArrayList<>();
		for (Database.Item item : find(context, "bus", sortSelects))
			results.add(new BusinessObjectWithSelect(context._database, item, selects));
		return new QueryIterator(results);
	}
}
