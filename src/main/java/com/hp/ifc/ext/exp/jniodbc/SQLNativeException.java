package com.hp.ifc.ext.exp.jniodbc;

/**
 * Exception thrown by the SQLNative interface.
 *
 * @version 	$Revision: 2 $
 */
public class SQLNativeException extends Exception {

	public static final String REVISION = "$Revision: 2 $";
	
	/**
	 * We must pass up the error (passed in) to the next level
	 * @param sMsg Error text
	 */
	public SQLNativeException(String sMsg) {
		// Carries the native error text, which callers hand on to OnException.exit.
		super(sMsg);
	}
}
