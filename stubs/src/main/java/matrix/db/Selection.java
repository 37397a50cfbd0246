/*
 * Replacement of the server's Java API (stubs/): the selected values of one object, read when it
 * was fetched.
 */
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.StringList;

abstract class Selection {
	private final Map<String, StringList> _data;

	Selection(Database database, Database.Item item, List<String> selects) {
		_data = database.selectAll(item, selects);
	}

	/** The value of a selectable, several joined with the BEL character, "" when there is none. */
	public String getSelectData(String select) {
		return String.join("\u0007", getSelectDataList(select));
	}

	StringList getSelectDataList(String select) {
		return _data.getOrDefault(select, new StringList());
	}
}
