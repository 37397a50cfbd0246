/*
 * Replacement of the server's Java API (stubs/): a query on paths by their last element.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class PathQuery {
	/** Criterion: the path ends with one of the given physicalids. */
	public static final short ENDS_WITH_ANY = 1;

	private String _pathType;
	private List<String> _lastElements = new ArrayList<>();

	public void setVaultPattern(String pattern) {
	}

	/** The type searched; its derived types are found too. */
	public void setPathType(String pathType) {
		_pathType = pathType;
	}

	public void setCriterion(short criterion, List<String> physicalIds) {
		_lastElements = physicalIds;
	}

	/** The matching paths with their selected values, sorted by sortSelects when given. */
	public PathQueryIterator getIterator(Context context, StringList selects, short pageSize, StringList sortSelects, boolean getFrom) throws MatrixException {
		List<PathWithSelect> results = new ArrayList<>();
		for (Database.Item item : context._database.query("path", _pathType, null, sortSelects)) {
			String[] elements = item.get("element").split(",");
			if (_lastElements.contains(elements[elements.length - 1]))
				results.add(new PathWithSelect(context._database, item, selects));
		}
		return new PathQueryIterator(results);
	}
}
