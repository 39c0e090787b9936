/*
 * Builds an ODBC connection string from configuration values, opens a connection through native
 * calls, and runs queries whose native result handles are wrapped in SQLNativeResult. The
 * connection handle in oCon is shared by executeQuery and close, so initializeConnection must run
 * first. Failures go to OnException.exit, with code 5000 for connecting and 5005 for queries.
 */
package com.hp.ifc.ext.exp.jniodbc;

import com.hp.ifc.ext.exp.ConfigFileReader;
import com.hp.ifc.ext.exp.IResult;
import com.hp.ifc.ext.exp.ODBCConnection;
import com.hp.ifc.ext.exp.OnException;
import com.hp.ifc.ext.exp.Table;
import com.hp.ifc.ext.exp.TableLogSummary;

/**
 * Initialize ODBC and make connection to ODBC via native method.
 *
 * @version 	$Revision: 3 $
 */
public class ODBCNativeConnection extends ODBCConnection {

    static {			
		// Loaded once, when the class is initialized, so it is in place before any native method
		// here is called.
		System.loadLibrary("ODBCNativeConnection");
	}

	private native long getConnection(String connectString) throws SQLNativeException;
	private native long executeQuery(long oCon, String query) throws SQLNativeException;	
	private native void release(long oCon);
	
	/**
	 * Native connection handle; 0 means no connection has been opened.
	 */
	private long oCon=0;

	public static final String REVISION = "$Revision: 3 $";

	/**
	 * Set up the native ODBC connection.
	 * @param oConfReader Configuration reader
	 */
	public ODBCNativeConnection (ConfigFileReader oConfReader) {
		super(oConfReader);		
	}
	
	public void initializeConnection() {	
		String sDatabaseName = oConfReader.getDatabaseName();
		String sUserName = oConfReader.getUserName();
		String sUserPwd = oConfReader.getUserPwd();
		//Build the ODBC connection string:
		String sConnectionUrl = "DSN="+sDatabaseName;
		sConnectionUrl = sConnectionUrl + ";UID=" + sUserName ;
		sConnectionUrl = sConnectionUrl + ";PWD=" + sUserPwd ;

		String sDbq = oConfReader.getDbq();
		String sServer = oConfReader.getServer();
		String sSysProps = oConfReader.getSysProps();
		String sNameSpaces = oConfReader.getNamespaces() ;
		String sUidPwdDefined = oConfReader.getUidPwdDefined() ;
		
		// Optional keys are appended only when non-empty, so each getter must return a non-null
		// string; e.g. DSN=a, UID=u, PWD=p and server s give "DSN=a;UID=u;PWD=p;SERVER=s".
		if (!sDbq.equals("")) {
			sConnectionUrl = sConnectionUrl + ";DBQ=" + sDbq;
		}
		if (!sServer.equals("")) {
			sConnectionUrl = sConnectionUrl + ";SERVER=" + sServer;
		}
		if (!sSysProps.equals("")) {
			sConnectionUrl = sConnectionUrl  + ";SYSPROPS=" + sSysProps ;
		}
		if (!sNameSpaces.equals("")) {
			sConnectionUrl = sConnectionUrl + ";NAMESPACES="+sNameSpaces;
		}
		// Added as a bare flag with no value.
		if (!sUidPwdDefined.equals("")) {
			sConnectionUrl = sConnectionUrl + ";UIDPWDDEFINED";
		}
				
		try {	
			oCon = getConnection(sConnectionUrl);
			// Set only when the native call returns without throwing.
			bIsConnected = true;
		} catch (Exception e) {				
			OnException.exit(e, 5000, sConnectionUrl, sUserName);
		}
	}

	public IResult executeQuery(String sTable, Table oTable, boolean bReset, TableLogSummary oLogSummary) {
		long oRs = 0;
		String sQuery=null;
		try {
			sQuery = buildQuery(sTable, oTable, bReset, oLogSummary);

			//Debug output
			System.out.println(sQuery);

			oRs = executeQuery(oCon, sQuery);
			if(oRs==0) { //should never get here. Null result should already generate SQLNativeException
				System.out.println("An exception should have been thrown");
			}
		} catch (SQLNativeException e) {
				OnException.exit(e, 5005, sTable, e.getMessage());				
		}
		
		// SQLNativeResult.close releases this handle, not this class.
		IResult oResult = new SQLNativeResult(sTable, oRs);
		return oResult;
	}

	public void close() {
		// Releases only the connection handle.
		release(oCon);
	}
}
