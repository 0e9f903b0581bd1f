// Stand-in for the GOT model's database.
package info.dravedor.got.database;

import info.dravedor.got.Table;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the GOT model's database: a JDBC connection.
 */
public class Database {

	private final Connection connection;

	Database(Connection connection) {
		this.connection = connection;
	}

	public void beginTransaction() throws SQLException {
		connection.setAutoCommit(false);
	}

	public void commitTransaction() throws SQLException {
		connection.commit();
	}

	public void rollbackTransaction() throws SQLException {
		connection.rollback();
	}

	public void close() throws SQLException {
		connection.close();
	}

	public boolean exitTable(String tableName) throws SQLException {
		try (ResultSet tables = connection.getMetaData().getTables(null, null, null, new String[] { "TABLE" })) {
			while (tables.next()) {
				if (tables.getString("TABLE_NAME").equalsIgnoreCase(tableName)) {
					return true;
				}
			}
		}
		return false;
	}

	public void createTable(Table table) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			statement.execute("CREATE TABLE " + table.getDBTableName() + " (" + table.columnsSql() + ")");
		}
	}
}
