/*
 * Gives IResult rows from LDAP in one of two modes. Search mode steps through the SearchResults of
 * a NamingEnumeration. Distinguished-name mode fetches one listed entry per call to next.
 * setReturningAttributes must be called before rows are read, since it fixes the columns and their
 * order. Each cell holds a Vector of an attribute's values, or null when the entry lacks it.
 * itemToString turns a cell into a String or a Vector of Strings.
 */
package com.hp.ifc.ext.exp;

import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

public class LDAPResult implements IResult
{
    private String sSectionName;
    private DirContext oContext = null;
    private Vector vDistNames = null;
    private NamingEnumeration oRs = null;
    private String[] saAttributeNames = null;
    private Attributes oAttributes = null;
    /**
     * Column count, set together with the attribute names.
     */
    private int iNumResultAttributes = 0;
    private boolean bDistNameQuery = false;
    /**
     * Index of the next distinguished name to fetch; each call to next in this mode uses one.
     */
    private int iDistNameIter = 0;
    public static final String REVISION = "$Revision: 9 $";

    public LDAPResult(String sSectionName, NamingEnumeration oRs)
    {
        this.sSectionName = sSectionName;

        this.oRs = oRs;
    }

    public LDAPResult(String sSectionName, DirContext oContext, Vector vDistNames)
    {
        this.sSectionName = sSectionName;
        bDistNameQuery = true;
        this.oContext = oContext;
        this.vDistNames = vDistNames;
        iDistNameIter = 0;
    }

    /**
     * Must be called before next and getRowData, because both use these names and this count.
     */
    public void setReturningAttributes(String[] saAttributes)
    {
        saAttributeNames = saAttributes;

        iNumResultAttributes = saAttributeNames.length;
    }

    public String[] getMetaData()
    {
        return saAttributeNames;
    }

    public boolean next()
    {
        try
        {
            if (bDistNameQuery)
            {
                // Once every listed name has been used, next returns false.
                if (iDistNameIter < vDistNames.size())
                {
                    // Get a single record
                    String sDn = (String) vDistNames.elementAt(iDistNameIter);
                    iDistNameIter++;
                    if (sDn.toUpperCase().equals("NULL")) // ignore nulls
                        return false;
System.out.println("Get by dn:  " + sDn);

                    // Only the requested attributes of that one entry are fetched.
                    oAttributes = oContext.getAttributes(sDn, saAttributeNames);

                    return true;
                }
            }
            else
            {
                // Get the next record
                if (oRs.hasMore())
                {
                    // In search mode the entry's attributes are already in the search result,
                    // limited to the returning attributes set in LDAPConnection.
                    SearchResult oSR = (SearchResult) oRs.next();
                    oAttributes = oSR.getAttributes();
                    return true;
                }
            }
        }
        catch(NamingException e)
        {
            OnException.exit(e, 6001, sSectionName, e.getMessage());
        }
        return false;
    }

    public Object[] getRowData()
    {
        Object[] oaRowData = null;
        Vector vValues = null;
        int iT;

        // Cells follow the order of saAttributeNames. For {cn, mail}, an entry with one cn and two
        // mail values gives [Vector(cn), Vector(mail1, mail2)]; an attribute with no values leaves
        // its cell null.
        oaRowData = new Object[iNumResultAttributes];
        try
        {
            for (iT = 0; iT < iNumResultAttributes; iT++)
            {
                vValues = new Vector();
                Attribute oAttribute = oAttributes.get(saAttributeNames[iT]);
                if (oAttribute != null)
                {
                    for (int j = 0; j < oAttribute.size(); j++)
                    {
                        vValues.addElement(oAttribute.get(j));
                    }
                }
                if (vValues.size() > 0)
                    oaRowData[iT] = vValues;
            }
        }
        catch(NamingException e)
        {
            OnException.exit(e, 6001, sSectionName, e.getMessage());
        }

        return oaRowData;
    }

    public Object itemToString(Object oItem, int iColIndex)
    {
	// Convert into string
        if (oItem != null)
        {
            // A vector of at least one value
            Vector vItem = (Vector) oItem;
            // A single value comes back as its String, several as a Vector of Strings, and a null
            // cell as "NULL".
            if (vItem.size() > 1) // a vector of at least two values
            {
                Vector vTemp = new Vector(vItem.size());
                for (int j = 0; j < vItem.size(); j++)
                {
                    vTemp.addElement(vItem.elementAt(j).toString());
                }
                return vTemp;
            }
            else // Only one element in vector
                return vItem.firstElement().toString();
        }
        else
            return "NULL";
    }

    public void close()
    {
        // Search mode only: ends the search on the server. Errors while closing are ignored.
        if (oRs != null)
            try { oRs.close(); } catch (NamingException e) {}
    }
}
