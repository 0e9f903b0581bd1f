// Stand-in for the GOT model's database factory.
package info.dravedor.got.database;

import dravedor.erp.framework.core.FrameworkEnvironment;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

/**
 * Stand-in for the GOT model's database factory: the development database is the JDBC URL of the
 * dravedor.devdata.url setting, by default an embedded H2 database in &lt;dravedor.dir&gt;/DevData.
 */
public class DatabaseFactory {

	public static Database createDatabaseByDevDataArea(List<?> listeners) throws SQLException {
		String url = System.getProperty("dravedor.devdata.url",
				"jdbc:h2:" + new File(FrameworkEnvironment.getDravedorDir(), "DevData/devdata").getAbsolutePath());
		try {
			// registers the embedded driver where DriverManager's own lookup does not see it (inside OSGi)
			Class.forName("org.h2.Driver");
		} catch (ClassNotFoundException e) {
			throw new SQLException(e);
		}
		return new Database(DriverManager.getConnection(url));
	}
}
