// Stand-in for the GOT model's entity types.
package dravedor.erp.gotmodel.core;

/**
 * Stand-in for the GOT model's entity types; each type's files lie in model/got/&lt;type in lower case&gt; of a layer.
 */
public enum EntityType {
	Enum, DataType
}
