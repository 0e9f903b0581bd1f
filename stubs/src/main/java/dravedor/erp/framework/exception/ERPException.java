// Stand-in for the ERP framework's runtime exception, carrying a severity.
package dravedor.erp.framework.exception;

/**
 * Stand-in for the ERP framework's runtime exception, carrying a severity.
 */
public class ERPException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final ERPExceptionType type;

	public ERPException(String message) {
		this(ERPExceptionType.ERROR, message, null);
	}

	public ERPException(String message, Throwable cause) {
		this(ERPExceptionType.ERROR, message, cause);
	}

	public ERPException(ERPExceptionType type, String message) {
		this(type, message, null);
	}

	public ERPException(ERPExceptionType type, String message, Throwable cause) {
		super(message, cause);
		this.type = type;
	}

	public ERPExceptionType getType() {
		return type;
	}
}
