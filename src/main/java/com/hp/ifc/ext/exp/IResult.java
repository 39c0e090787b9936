package com.hp.ifc.ext.exp;

/**
 * next() moves to a row and returns false when none remain. LDAPResult returns cells in
 * getMetaData order.
 */
public interface IResult
{
    /**
     *
     * @return String[]
     */
    public String[] getMetaData();
    /**
     *
     * @return boolean
     */
    public boolean next();
    /**
     *
     * @return Object[]
     */
    public Object[] getRowData();
    /**
     *
     * @param oItem Object
     * @param iColIndex int
     * @return Object
     */
    public Object itemToString(Object oItem, int iColIndex);

    public void close();
}
