/*
 * Holds four yes/no flags for printer, scanner, fax and copier support. They are set once through
 * the constructor and read back through the four is-getters. SupportFuncParamController builds one
 * of these from bits 0 to 3 of an integer read over SNMP and stores it as a managed property
 * value. The class has no setters, so an instance keeps the values it was built with. When trace
 * logging is enabled, each getter logs the value it returns.
 */
package jp.co.velralio.xgp.rncj.extension.sdip.snmp;

import jp.co.velralio.xgp.rncj.common.log.RNCLogger;
import jp.co.velralio.xgp.rncj.common.log.RNCLoggerFactory;

/**
 * <p>This is wrapper class of support functions bit flag.</p>
 */
public class SupportFunctions {
	/**
	 * The four flags are assigned only in the constructor and are not changed anywhere else in
	 * this class.
	 */
	private boolean printerSupported;
	private boolean scannerSupported;
	private boolean faxSupported;
	private boolean copierSupported;

	/**
	 * A single logger shared by all instances, under the same rncj_sdip category that the SDiP
	 * controllers use.
	 */
	private static RNCLogger logger = RNCLoggerFactory
		.getLogger(SupportFunctions.class, "rncj_sdip");

	/**
	 * This is constructor of SupportFunction.
	 * 
	 * @param printerSupported printer support 
	 * @param scannerSupported scanner support
	 * @param faxSupported fax support
	 * @param copierSupported copier support
	 */
	public SupportFunctions(boolean printerSupported, boolean scannerSupported,
		boolean faxSupported, boolean copierSupported) {
		// The message is built only when trace is enabled, so the normal path pays nothing for the
		// StringBuilder work.
		if (logger.isTraceEnabled()) {
			logger.trace(new StringBuilder("[start] SupportFunctions(boolean, boolean, boolean, boolean)")
					.append(": <printerSupported>=")
					.append(printerSupported)
					.append(", <scannerSupported>=")
					.append(scannerSupported)
					.append(", <faxSupported>=")
					.append(faxSupported)
					.append(", <copierSupported>=")
					.append(copierSupported)
					.toString());
		}
		
		this.printerSupported = printerSupported;
		this.scannerSupported = scannerSupported;
		this.faxSupported = faxSupported;
		this.copierSupported = copierSupported;
		
		if (logger.isTraceEnabled()) {
			logger.trace("[end] SupportFunctions(boolean, boolean, boolean, boolean)");
		}
	}

	/**
	 * <p>Return the copierSupported flag.</p>
	 * @return the copierSupported
	 */
	public boolean isCopierSupported() {
		if (logger.isTraceEnabled()) {
			logger.trace(new StringBuilder("[start]-[end] isCopierSupported()")
					.append(" ret=")
					.append(copierSupported)
					.toString());
		}
		return copierSupported;
	}
	/**
	 * <p>Return the faxSupported flag.</p>
	 * @return the faxSupported
	 */
	public boolean isFaxSupported() {
		if (logger.isTraceEnabled()) {
			logger.trace(new StringBuilder("[start]-[end] isFaxSupported()")
					.append(" ret=")
					.append(faxSupported)
					.toString());
		}
		return faxSupported;
	}
	/**
	 * <p>Return the printerSupported flag.</p>
	 * @return the printerSupported
	 */
	public boolean isPrinterSupported() {
		if (logger.isTraceEnabled()) {
			logger.trace(new StringBuilder("[start]-[end] isPrinterSupported()")
					.append(" ret=")
					.append(printerSupported)
					.toString());
		}
		return printerSupported;
	}
	/**
	 * <p>Return the scannerSupported flag.</p>
	 * @return the scannerSupported
	 */
	public boolean isScannerSupported() {
		if (logger.isTraceEnabled()) {
			logger.trace(new StringBuilder("[start]-[end] isScannerSupported()")
					.append(" ret=")
					.append(scannerSupported)
					.toString());
		}
		return scannerSupported;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Lists the four flags in constructor order, then appends Object's toString (class name
		// and hash code), for example "printerSupported: true, scannerSupported: false,
		// faxSupported: true, copierSupported: false, " followed by that text.
		StringBuffer sb = new StringBuffer();
		sb.append("printerSupported: ");
		sb.append(printerSupported);
		sb.append(", ");
		sb.append("scannerSupported: ");
		sb.append(scannerSupported);
		sb.append(", ");
		sb.append("faxSupported: ");
		sb.append(faxSupported);
		sb.append(", ");
		sb.append("copierSupported: ");
		sb.append(copierSupported);
		sb.append(", ");
		sb.append(super.toString());
		
		return sb.toString();
	}
}
