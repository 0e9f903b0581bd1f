// Stand-in for the GOT model's table.
package info.dravedor.got;

import java.util.Map;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * Stand-in for the GOT model's table, read from a table file of a data dictionary:
 * &lt;table id="app.name"&gt;&lt;column name=".." type="SQL type, data type or enum"/&gt;...&lt;/table&gt;
 */
public class Table {

	private final Element root;
	private final Map<String, String> types;

	public Table(Element root, Map<String, String> types) {
		this.root = root;
		this.types = types;
	}

	public String getTableId() {
		return root.attributeValue("id");
	}

	public String getGOTTableName() {
		return getTableId();
	}

	public String getDBTableName() {
		return getTableId().replace('.', '_');
	}

	/** The column definitions of CREATE TABLE, data types and enums replaced by their SQL types */
	public String columnsSql() {
		return root.elements("column").stream().map(column -> column.attributeValue("name") + " "
				+ types.getOrDefault(column.attributeValue("type"), column.attributeValue("type")))
				.collect(Collectors.joining(", "));
	}
}
