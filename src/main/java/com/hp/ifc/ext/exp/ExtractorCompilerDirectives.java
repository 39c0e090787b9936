/*
 * Holds a compile-time DEBUG flag; REVISION is null unless DEBUG is true.
 */
package com.hp.ifc.ext.exp;

public class ExtractorCompilerDirectives
{
    public static final boolean DEBUG = true;
    public static final String REVISION = (DEBUG == false) ? null : "$Revision: 1 $";
}
