/*
 * Replacement of the server's Java API (stubs/): walks the results of a query.
 */
package matrix.db;

import java.util.List;

import matrix.util.MatrixException;

abstract class Results<T> {
	private final List<T> _results;
	private int _next = 0;

	Results(List<T> results) {
		_results = results;
	}

	public boolean hasNext() {
		return _next < _results.size();
	}

	public T next() throws MatrixException {
		if (!hasNext())
			throw new MatrixException("No more results");
		return _results.get(_next++);
	}

	public void close() {
	}
}
