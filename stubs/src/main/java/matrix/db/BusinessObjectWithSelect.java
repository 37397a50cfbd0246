/*
 * Replacement of the server's Java API (stubs/): a business object with its selected values.
 */
package matrix.db;

import java.util.List;

import matrix.util.StringList;

public class BusinessObjectWithSelect extends Selection {
	BusinessObjectWithSelect(Database database, Database.Item item, List<String> selects) {
		super(database, item, selects);
	}

	/** All values of a selectable, empty when there are none. */
	@Override
	public StringList getSelectDataList(String select) {
		return super.getSelectDataList(select);
	}
}
