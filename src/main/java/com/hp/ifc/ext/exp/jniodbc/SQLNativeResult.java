package com.hp.ifc.ext.exp.jniodbc;

import com.hp.ifc.ext.exp.IResult;
import com.hp.ifc.ext.exp.OnException;

/**
 * Wrap up a ResultSet for more convenient processing. 
 *
 * @version 	$Revision: 2 $
 */
public class SQLNativeResult implements IResult {

	static {			
		// Same library as ODBCNativeConnection; a repeat load in the same class loader has no
		// effect.
		System.loadLibrary("ODBCNativeConnection");
	}

	private native int getNumResultCols(long oRes);
	private native String getColumnName(long oRes, int iColumn);
	private native boolean next(long oRs);
	private native Object getObject(long oRs, int i);
	private native void release(long oRs);

	private String sSectionName;
	/**
	 * Native result handle from ODBCNativeConnection.executeQuery; every native call here takes
	 * it, and close releases it.
	 */
	private long oRs;
	
	private String[] saColumnNames=null;
	private int iNumResultCols=0;

	public static final String REVISION = "$Revision: 2 $";

	/**
	 * "Construct" a result set by passing in the relevant data.
	 * @param sSectionName Error section name
	 * @param oRs The result object
	 */
	public SQLNativeResult(String sSectionName, long oRs) {
		this.sSectionName = sSectionName;
		this.oRs = oRs;
	}
	
	/**
	 * Get the column names from the metadata.
	 * @return Value of metadata
	 */
	public String[] getMetaData() {
		try {
			// Sets both iNumResultCols and saColumnNames, which getRowData reads.
			iNumResultCols = getNumResultCols(oRs);
			saColumnNames = new String[iNumResultCols];
			
			for (int i=0; i<iNumResultCols; i++) {
				saColumnNames[i] = getColumnName(oRs, i+1);   //Column indices are one-based
			}
			
			//Dummy lines forcing an exception, so the catch below stays reachable
			if (sSectionName == null) {
				throw new SQLNativeException("dummy");
			}

		} catch (SQLNativeException e) {
			OnException.exit(e, 5005, sSectionName, e.getMessage());
		}
		
		return saColumnNames;
	}
	
	/**
	 * Move forward one record in the result.
	 * @return boolean indicating if at end of result set
	 */
	public boolean next() {
		try {
			//Dummy lines forcing an exception, so the catch below stays reachable
			if (sSectionName == null) {
				throw new SQLNativeException("dummy");
			}

			return next(oRs);
			
		} catch (SQLNativeException e) {
			OnException.exit(e, 5005, sSectionName, e.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Get an array of a row's column contents.
	 * @return Array of column contents
	 */
	public Object[] getRowData() {
		// Column count is read on the first row, so callers need not call getMetaData first.
		if (saColumnNames == null) {
			getMetaData();
		}
			
		Object[] record = new Object[iNumResultCols];	
		try {
			for (int i=0; i<iNumResultCols; i++) {
				Object data = getObject(oRs, i+1);  //Column indices are one-based
				// Only String and byte[] values are stored; any other type, or null, leaves the
				// slot null. Bytes decode with the platform default charset.
				if (data instanceof String) {
					record[i] = data;
				}
				else
				if (data instanceof byte[]) {
					record[i] = new String((byte[]) data);
				}
			}

			//Dummy lines forcing an exception, so the catch below stays reachable
			if (sSectionName == null) {
				throw new SQLNativeException("dummy");
			}

		} catch (SQLNativeException e) {
				OnException.exit(e, 5005, sSectionName, e.getMessage());
		}
		
		return record;
	}
   
	public Object itemToString(Object oItem, int i) {	
		if (oItem == null) {
				// Null becomes the literal text "NULL", not an empty string.
				return "NULL";
		}

		//Replace control characters with spaces
			StringBuffer sbItem = new StringBuffer(oItem.toString());
			int iItemLength = sbItem.length();
			for (int iChar=0; iChar < iItemLength ; iChar++) {
				// Only chars 1 to 31 become spaces; 0 and 127 stay. Example: "a\tb" gives "a b".
				if (sbItem.charAt(iChar) > 0 && sbItem.charAt(iChar) < 32) {
					sbItem.setCharAt(iChar, ' ');
				}
			}
			return sbItem.toString();
		
	}
	
	public void close() {
		try {
			release(oRs);
			
			//Dummy lines forcing an exception, so the catch below stays reachable
			if (sSectionName == null) {
				throw new SQLNativeException("dummy");
			}

		} catch (SQLNativeException e) {
			OnException.exit(e, 5005, sSectionName, e.getMessage());
		}
	}
}
