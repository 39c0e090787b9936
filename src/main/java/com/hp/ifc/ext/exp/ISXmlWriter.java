/*
 * Writes records as a CUSTOMERLIST XML document. header and footer write the outer element. For
 * each record, valueHead resets the customer tag and columnValue fills the CUSTOMER and SERVICE
 * tag text from ORG_NAME, SLA_NAME and CDL_NAME. valueFoot then writes that text. The tag text is
 * kept in static fields, so all instances share it.
 */
package com.hp.ifc.ext.exp;

import java.util.Date;

public class ISXmlWriter extends XmlWriter
{
    private static String sCustomerTag = "";
    private static String sServiceTag = "";
    private static String sProbeTag = "";
    public static final String REVISION = "$ $";

    /**
     *
     * @param oConfiguration ConfigFileReader
     */
    public ISXmlWriter(ConfigFileReader oConfiguration)
    {
        super(oConfiguration);
    }

    /**
     *
     * @param sClass String
     * @param iId int
     */
    public void valueHead(String sClass, int iId)
    {
        sCustomerTag = "<CUSTOMER ";
    }

    public void valueFoot()
    {
        // With ORG_NAME "A", SLA_NAME "S" and CDL_NAME "P" this writes <CUSTOMER name="A">, a line
        // break, then    <SERVICE id="S" probe="P"></SERVICE> and </CUSTOMER>.
        write(sCustomerTag + sServiceTag + sProbeTag +
            "</SERVICE>" + lineSep + "</CUSTOMER>" + lineSep);
    }
    /**
     *
     * @param sColumnName String
     * @param sValue String
     */
    public void columnValue(String sColumnName, String sValue)
    {
        // Column names are compared without regard to case, other columns are ignored, and values
        // go through encode.
        if (sColumnName.equalsIgnoreCase("ORG_NAME"))
            sCustomerTag = sCustomerTag + "name=" + "\"" + encode(sValue) + "\"" + ">" + lineSep;
        else if (sColumnName.equalsIgnoreCase("SLA_NAME"))
            sServiceTag = "   <SERVICE id=\"" + encode(sValue) + "\"";
        else if (sColumnName.equalsIgnoreCase("CDL_NAME"))
            sProbeTag = " probe=\"" + encode(sValue) + "\"" +">";
    }

    /**
     *
     * @param oLogDate Date
     */
    public void header(Date oLogDate)
    {
        write("<CUSTOMERLIST>" + lineSep);
    }

    public void footer()
    {
        write("</CUSTOMERLIST>" + lineSep + lineSep);
    }

}
