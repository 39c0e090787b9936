/*
 * Callback passed to Table.toXml, so the child sections of the given parent table get extracted.
 */
package com.hp.ifc.ext.exp;

public interface IChildListener
{
    void extractChildsOf(Table oTableParent);
}
