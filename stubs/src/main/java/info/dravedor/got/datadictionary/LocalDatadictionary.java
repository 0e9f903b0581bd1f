// Stand-in for the GOT model's local data dictionary.
package info.dravedor.got.datadictionary;

import dravedor.erp.framework.core.Definitions;
import dravedor.erp.gotmodel.core.EntityType;

import info.dravedor.got.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Stand-in for the GOT model's local data dictionary: the tables of the added dictionaries (their tables/*.xml
 * files), with the data types (&lt;dataType name=".." type="SQL type"/&gt;) and enums (&lt;enum name=".."&gt;,
 * kept as text) of the added entity files.
 */
public class LocalDatadictionary {

	private final List<File> datadictionaries = new ArrayList<>();
	private final Map<String, String> types = new HashMap<>();

	public void addDatadictionary(File datadictionaryDir) {
		datadictionaries.add(datadictionaryDir);
	}

	public void addEntityFiles(EntityType type, Collection<File> files) {
		for (File file : files) {
			Element root = Definitions.read(file);
			types.put(root.attributeValue("name"), type == EntityType.Enum ? "VARCHAR(64)" : root.attributeValue("type"));
		}
	}

	public Collection<Table> readerTables() {
		List<Table> tables = new ArrayList<>();
		for (File datadictionary : datadictionaries) {
			File[] files = new File(datadictionary, "tables").listFiles((dir, name) -> name.endsWith(".xml"));
			for (File file : files == null ? new File[0] : files) {
				tables.add(new Table(Definitions.read(file), types));
			}
		}
		return tables;
	}
}
