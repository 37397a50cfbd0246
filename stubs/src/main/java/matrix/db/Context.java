/*
 * Replacement of the server's Java API (stubs/): a session on the in-memory database. Sign-in is a
 * plain stand-in that records the user and role and accepts them.
 */
package matrix.db;

import java.io.IOException;

public class Context {
	final Database _database;
	private String _user = "";
	private String _role = "";

	/** A session on the database read from the data file. */
	public Context(String dataFile) throws IOException {
		_database = new Database(dataFile);
	}

	/** The programs only read, so a transaction has nothing to hold back or to commit. */
	public void start(boolean bUpdate) {
	}

	public void commit() {
	}

	public void resetContext(String user, String password, String vault, String application) {
		_user = user;
	}

	public void resetRole(String role) {
		_role = role;
	}

	public void setApplication(String application) {
	}

	public String getUser() {
		return _user;
	}

	public String getRole() {
		return _role;
	}

	/** The same session, seen from the web frame. */
	public Context getFrameContext(String name) {
		return this;
	}
}
