// Stand-in for the ERP framework's string helper.
package dravedor.erp.framework.tools;

/**
 * Stand-in for the ERP framework's string helper.
 */
public class StringHelper {

	public static boolean isBlank(String text) {
		return text == null || text.trim().isEmpty();
	}

	/**
	 * The number as text, left-padded with zeros to the given width: long2str(9, 2) gives "09".
	 */
	public static String long2str(long value, int width) {
		return String.format("%0" + width + "d", value);
	}
}
