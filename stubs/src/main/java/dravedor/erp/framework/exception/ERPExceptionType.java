// Stand-in for the ERP framework's exception severity.
package dravedor.erp.framework.exception;

/**
 * Stand-in for the ERP framework's exception severity.
 */
public enum ERPExceptionType {
	ERROR, WARN
}
