/*
 * Picks and opens the data source connection named by the CONNECTION TYPE setting. Get matches the
 * type against four fixed names and creates the matching built-in connection class. Any other
 * value is treated as a fully qualified class name and created by reflection. The chosen
 * connection is initialized before it is returned.
 */
package com.hp.ifc.ext.exp;

public class DataConnectionFactory
{
    private static final String JDBC = "JDBC";
    private static final String ODBC = "ODBC";
    /**
     * Only honored on Windows. Elsewhere the value falls past the LDAP test and is then loaded as
     * if it were a class name.
     */
    private static final String WIN32ODBC = "WIN32ODBC";
    private static final String LDAP = "LDAP";
    
    public final static String REVISION = "$Revision: 4 $";
    /**
     * @param oConf Configuration file containing options and settings
     * @return Connection to the data source
     */
    public static IDataConnection Get( ConfigFileReader oConf )
    {

		IDataConnection oDataConnection = null;
		// Compared case-sensitively, so a value such as "jdbc" matches none of the constants and
		// is passed to getDataConnectionDynamically as a class name.
		String sType = oConf.getDataConnectionType();
		String sOSName = System.getProperty ( "os.name" );

		// Use JDBC
		if ( sType.equals( JDBC ) )
			oDataConnection = new JDBCConnection( oConf );
		else
			if ( sType.equals( ODBC ) )
				oDataConnection = new ODBCConnection( oConf );
			else // !!! If MS Windows
				if ( ( sOSName.toUpperCase().startsWith( "WINDOWS" ) ) && ( sType.equals( WIN32ODBC ) ) )
					oDataConnection = getDataConnectionDynamically( "com.hp.ifc.ext.exp.jniodbc.ODBCNativeConnection", oConf );
				else
					if ( sType.equals( LDAP ) )
						oDataConnection = new LDAPConnection( oConf );
					else
						oDataConnection = getDataConnectionDynamically( sType, oConf );

		oDataConnection.initializeConnection();

		return oDataConnection;
    }


    /**     
     * @param sType
     * @param oConf
     * @return IDataConnection
     */
    private static IDataConnection getDataConnectionDynamically ( String sType, ConfigFileReader oConf )
    {
        IDataConnection oDataConn = null;
        try
		{
			// The class must have a public constructor taking a ConfigFileReader. Any failure,
			// including a missing class or a failed cast, goes to OnException.exit with code 2000
			// and the type string.
			oDataConn = (IDataConnection)  Class.forName( sType ).getConstructor( new Class[]{ ConfigFileReader.class } ).newInstance( new Object[]{ oConf } );
		}
		catch( Exception ex )
		{
			OnException.exit( ex, 2000, sType );
		}
        return oDataConn;
    }

}
