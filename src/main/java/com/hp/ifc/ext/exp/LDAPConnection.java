/*
 * Reads sections from an LDAP directory through JNDI. initializeConnection builds the JNDI
 * environment from the configuration and must run before executeQuery. executeQuery turns a
 * section's columns, filter, scope and parent relation into an LDAPResult. The result either
 * fetches listed distinguished names directly or runs a search. Parent values come from the parent
 * table's current row. This connection supplies no parent Relation and reports no memory model
 * support.
 */
package com.hp.ifc.ext.exp;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;

public class LDAPConnection implements IDataConnection
{
    private ConfigFileReader oConfReader;
    private boolean bIsConnected = false;
    private DirContext oContext = null;

    /**
     * The configured scope must match these strings exactly; any other value, including empty,
     * gives a one-level search.
     */
    private static final String sObjectScope = "OBJECT_SCOPE";
    private static final String sSubTreeScope = "SUBTREE_SCOPE";
    public static final String REVISION = "$Revision: 15 $";

    public LDAPConnection(ConfigFileReader oConfReader)
    {
        this.oConfReader = oConfReader;
    }

    public void initializeConnection()
    {
        Hashtable hEnvironment = new Hashtable();

        String  sServer, sPort, sAuthentication, sPrincipal, sCredentials, sUrl;

        sServer = oConfReader.getLdapServer();
        sPort = oConfReader.getLdapPort();
        sAuthentication = oConfReader.getLdapAuthentication();
        sPrincipal = oConfReader.getLdapPrincipal();
        sCredentials = oConfReader.getLdapCredentials();

        sUrl = "ldap://" + sServer + ":" + sPort;

        // Default values
        hEnvironment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        hEnvironment.put(Context.PROVIDER_URL, sUrl);

        // Authentication settings are added only when an authentication type is set; principal and
        // credentials are then passed even if empty.
        if (!sAuthentication.equals(""))
        {
            hEnvironment.put(Context.SECURITY_AUTHENTICATION, sAuthentication);
            hEnvironment.put(Context.SECURITY_PRINCIPAL, sPrincipal);
            hEnvironment.put(Context.SECURITY_CREDENTIALS, sCredentials);
        }

        // bIsConnected becomes true only after the context has been created.
        bIsConnected = false;
        try
        {
            oContext = new InitialDirContext(hEnvironment);
            bIsConnected = true;
        }
        catch(Exception oException)
        {
            // The error report carries the URL and the principal, but not the credentials.
            OnException.exit(oException, 6000, sUrl, sPrincipal);
        }
    }

    public IResult executeQuery(String sSectionName, Table oTableParent, boolean bReUsableTable, TableLogSummary oLogSummary)
    {
        NamingEnumeration oNamingEnumerations = null;
        int iT;
        String  sTableColumns, sTableName;
        String sTableFilter, sSearchScope, sParentColumn, sParentRelation;
        String[] arrAttributes = null;
        Vector vTemp = null;
        Vector vDistNames = null;
        Object oParentColumnValue = null;
        String sParentFilter = null;

        sTableName = oConfReader.getTableName(sSectionName);
        // Get the column specification an format for LDAP
        sTableColumns = oConfReader.getTableColumns(sSectionName);
        // Brackets are removed and the list is split on commas, so "[cn], [mail]" becomes the
        // attributes {"cn", "mail"}.
        sTableColumns = StringEx.replace(sTableColumns,"[","");
        sTableColumns = StringEx.replace(sTableColumns,"]","");

        // The check comes after bracket removal, so a column list of "[]" also counts as missing.
        if (sTableColumns.equals(""))
        {
            // Error!!
            OnException.exit(new Exception(
               "Section " + sSectionName + " does not contain valid ColumnName"),
                6002, sSectionName);
        }

        vTemp = new Vector();
        iT = sTableColumns.indexOf(",");
        while (iT > -1)
        {
            vTemp.addElement(sTableColumns.substring(0, iT).trim());
            sTableColumns = sTableColumns.substring(iT + 1 );
            iT = sTableColumns.indexOf(",");
        }
        vTemp.addElement(sTableColumns.trim());

        arrAttributes = new String[vTemp.size()];
        for (iT = 0; iT < arrAttributes.length; iT++)
            arrAttributes[iT] = (String) vTemp.elementAt(iT);

        sTableFilter = oConfReader.getTableFilter(sSectionName);
        sSearchScope = oConfReader.getSearchScope(sSectionName);
        sParentRelation = oConfReader.getParentRelation(sSectionName);

        // The relation reads "attribute=[parentColumn]": left of the first "=" is this section's
        // attribute, right of it is the parent table's column.
        if (!sParentRelation.equals(""))
        {
            iT = sParentRelation.indexOf("=");
            if (iT == -1)
            {
                // Error!!
                OnException.exit(new Exception(
                   "Cannot find \"=\" in parent relation"),
                    6004, sSectionName, sParentRelation);
            }
            sParentColumn = sParentRelation.substring(iT + 1);
            // Strip the brackets from the column name
            sParentColumn = StringEx.replace(sParentColumn, "[", "");
            sParentColumn = StringEx.replace(sParentColumn, "]", "");
            oParentColumnValue = null;

            // Get the parent column value
            oParentColumnValue = oTableParent.getCurrentColumnValueOf(sParentColumn);
            if (null == oParentColumnValue)
            {
                // Error!!
                OnException.exit(new Exception(
                   "Cannot find parent column name"),
                    2003, sSectionName, sParentColumn);
            }
            else
            {
                vTemp = new Vector(1);
                // The parent value is either a single String or a Vector of values, which is what
                // LDAPResult.getRowData puts in each cell.
                if (oParentColumnValue instanceof java.lang.String)
                {
                    vTemp.addElement(oParentColumnValue);
                    vDistNames = vTemp;
                }
                else
                    // Handle a vector of parent id values
                    vDistNames = (Vector) oParentColumnValue;
            }
            // A left side of "DN" (trimmed, any case) reads each parent value as a distinguished
            // name and fetches it directly, skipping the table name, filter and scope.
            if (sParentRelation.substring(0, iT).trim().toUpperCase().compareTo("DN") == 0)
            {
                   LDAPResult oResult = new LDAPResult(sSectionName, oContext, vDistNames);
                   oResult.setReturningAttributes(arrAttributes);
                   return oResult;
            }
            // Any other attribute restricts the search to entries that hold one of the parent
            // values in it; the values are passed as filter arguments, {0}, {1}, ...
            sParentFilter = "";
            // Relation "member=[dn]" with two parent values gives "(member={0})(member={1})".
            for (int j = 0; j < vDistNames.size(); j++)
                sParentFilter += "(" + sParentRelation.substring(0, iT).trim() + "={" + j + "})";
        }

        // The table name is the search base, so it is required only on the search path.
        if (sTableName.equals(""))
        {
            // Error!!
            OnException.exit(new Exception(
               "Section " + sSectionName + " does not contain a valid tablename"),
                2004, sSectionName);
        }

        // An empty filter matches every entry.
        if (sTableFilter.equals(""))
            sTableFilter = "(objectClass=*)";
        if (sParentFilter != null)
            sTableFilter = "(&" + sTableFilter + "(|" + sParentFilter + "))";

        // Execute the search
        try
        {
            int iSearchScope = SearchControls.ONELEVEL_SCOPE;

            if (sSearchScope.equals(sSubTreeScope))
                iSearchScope = SearchControls.SUBTREE_SCOPE;
            else if (sSearchScope.equals(sObjectScope))
                iSearchScope = SearchControls.OBJECT_SCOPE;

            SearchControls oControls = new SearchControls();
            oControls.setSearchScope(iSearchScope);
            oControls.setReturningAttributes(arrAttributes);
            // In JNDI, a count limit of 0 means no limit; a missing MAXRECORDS (-1) goes as 0.
            oControls.setCountLimit(Math.max(0, oConfReader.getMaxRecords(sSectionName)));

System.out.println("Table:  " + sTableName);
System.out.println("Filter: " + sTableFilter);
System.out.println("Scope:  " + sSearchScope);
System.out.println("MaxCount:  " + oControls.getCountLimit());

            // The parent values are given as the filter arguments, so JNDI fills {0}, {1}, ... in
            // order and escapes each value.
            if (sParentFilter == null)
                oNamingEnumerations = oContext.search(sTableName, sTableFilter, oControls);
            else
                oNamingEnumerations = oContext.search(sTableName, sTableFilter, vDistNames.toArray(), oControls);
        }
        catch(NamingException e)
        {
            // A failed search is reported with code 6001, the section name and the JNDI message.
            OnException.exit(e, 6001, sSectionName, e.getMessage());
        }
        LDAPResult oResult = new LDAPResult(sSectionName, oNamingEnumerations);
		oResult.setReturningAttributes(arrAttributes);
        return oResult;
    }

    public Relation makeParentRelation(String sSectionName)
    {
        // Returns null; this connection builds no parent relation.
        return null;
    }

    public boolean isMemoryModelSupported()
    {
        return false;
    }

    public void close()
    {
        try
        {
            oContext.close();
        }
        catch(NamingException e) {}
    }
}
