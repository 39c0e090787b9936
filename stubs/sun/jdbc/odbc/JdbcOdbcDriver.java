/*
 * Stand-in for the JDBC-ODBC bridge driver, which the JDK no longer has. It is not a bridge to
 * ODBC: it accepts jdbc:odbc:<DSN> URLs and hands the connection on to a served JDBC driver whose
 * URL the system property jdbc.odbc.<DSN> gives (e.g. -Djdbc.odbc.EXAMPLE=jdbc:h2:...).
 */
package sun.jdbc.odbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class JdbcOdbcDriver implements Driver
{
    private static final String sPrefix = "jdbc:odbc:";
    public static final String REVISION = "$Revision: 1 $";

    static
    {
        try
        {
            DriverManager.registerDriver(new JdbcOdbcDriver());
        }
        catch (SQLException oException)
        {
            throw new ExceptionInInitializerError(oException);
        }
    }

    public Connection connect(String sUrl, Properties oInfo) throws SQLException
    {
        if (!acceptsURL(sUrl))
            return null;
        String sDsn = sUrl.substring(sPrefix.length());
        String sTarget = System.getProperty("jdbc.odbc." + sDsn);
        if (sTarget == null)
            throw new SQLException("Data source name not found: " + sDsn + " (set -Djdbc.odbc." + sDsn + ")");
        return DriverManager.getConnection(sTarget, oInfo);
    }

    public boolean acceptsURL(String sUrl)
    {
        return sUrl != null && sUrl.startsWith(sPrefix);
    }

    public DriverPropertyInfo[] getPropertyInfo(String sUrl, Properties oInfo)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
