/*
 * Replacement of the server's Java API (stubs/): what a query on business objects and one on
 * relationships share. There is one vault, so the vault pattern matches all.
 */
package matrix.db;

import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

abstract class Search {
	String _type;
	private String _where;

	public void open(Context context) {
	}

	public void close(Context context) {
	}

	public void setVaultPattern(String pattern) {
	}

	public void setWhereExpression(String where) {
		_where = where;
	}

	List<Database.Item> find(Context context, String kind, StringList sortSelects) throws MatrixException {
		return context._database.query(kind, _type, _where, sortSelects);
	}
}
