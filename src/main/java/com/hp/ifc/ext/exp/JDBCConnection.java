/*
 * Opens the inherited connection through a JDBC driver instead of the parent's way. The driver
 * class and the connect URL must both be set, or it stops with code 7000 or 7001. It then loads
 * the driver and connects, with or without a user name. Success sets the inherited oCon and
 * bIsConnected.
 */
package com.hp.ifc.ext.exp;

import java.sql.DriverManager;

public class JDBCConnection extends ODBCConnection
{
    /**
     *
     * @param oConfReader ConfigFileReader
     */
    public JDBCConnection(ConfigFileReader oConfReader)
    {
        super(oConfReader);
    }

    public void initializeConnection()
    {
        String  sUserName,
                sPassword,
                sJdbcDriverClassName,
                sJdbcConnectUrl;

        sJdbcDriverClassName = oConfReader.getJDBCDriverClassName();
        if (sJdbcDriverClassName.equals(""))
            OnException.exit(new Exception(
                "Missing JDBC driver class"),
                7000, oConfReader.getConfigFileName());

        sJdbcConnectUrl = oConfReader.getJDBCConnectUrl();
        if (sJdbcConnectUrl.equals(""))
            OnException.exit(new Exception(
                "Missing JDBC connect url"),
                7001, oConfReader.getConfigFileName());
        sUserName = oConfReader.getJDBCUserName();
        sPassword = oConfReader.getJDBCPassword();
        try
        {
            // Loading and instantiating the driver class runs its static initializer, which
            // registers it with DriverManager before getConnection looks it up.
            Class.forName(sJdbcDriverClassName).newInstance();

            // With no user name configured, only the URL is passed, so any credentials must be
            // part of the URL.
            if (sUserName.equals(""))
                oCon = DriverManager.getConnection(sJdbcConnectUrl);
            else
                oCon = DriverManager.getConnection(sJdbcConnectUrl, sUserName, sPassword);
            bIsConnected = true;
        }
        catch(Exception oException)
        {
            // The password is masked so it does not end up in the log
            OnException.exit(oException, 7002,
                sJdbcConnectUrl, sUserName, "********");
        }
    }
}
