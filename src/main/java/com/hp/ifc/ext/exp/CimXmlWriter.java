package com.hp.ifc.ext.exp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Concrete implementation of the XmlWriter.
 * <p>
 * This type of XML Writer is for CIM (Common Information Model) consumer
 *  
 */
public class CimXmlWriter extends XmlWriter {


    /**
     * Constructor.
     * @param oConfFile Configuration file containing options and settings
     */
    public CimXmlWriter(ConfigFileReader oConfFile) {
        super(oConfFile);
    }


    /**
     *  Prints record head
     *  @param sClass Class/table name
     *  @param iId Record identifier
     */
    public void valueHead(String sClass, int iId) {
        // The ID property is typed as string in the output, so the number is written in decimal
        // text, e.g. 42 becomes "42". This is the same ID that relation() writes as the key of a
        // reference.
        String sId = String.valueOf(iId);

        String sTemp = null;
        sTemp = "<VALUE.OBJECT>" + lineSep;
        // The VALUE.OBJECT and INSTANCE elements opened here stay open until valueFoot(). Property
        // calls for this record must come in between.
        sTemp += "<INSTANCE CLASSNAME=\"" + sClass + "\">" + lineSep;
        sTemp += " <PROPERTY NAME=\"ID\" TYPE=\"string\">" + lineSep;
        sTemp += "  <VALUE>" + sId + "</VALUE>" + lineSep;
        sTemp += " </PROPERTY>" + lineSep + lineSep;

        write(sTemp);
    }


    /**
     * Node value
     * @param sFieldName Node name
     * @param sValue Node value
     */
    public void columnValue(String sFieldName, String sValue) {

        String sTemp = null;
        sTemp = " <PROPERTY NAME=\"" + sFieldName + "\" TYPE=\"string\">" + lineSep;
        sTemp += "  <VALUE>" + encode(sValue) + "</VALUE>" + lineSep;
        sTemp += " </PROPERTY>" + lineSep + lineSep;

        write(sTemp);
    }


    /**
     * One column value can correspond with several values
     * @param sFieldName Column name
     * @param vValues Field values
     */
    public void columnArrayValue(String sFieldName, Vector vValues) {
        String sTemp = null;
        sTemp = " <PROPERTY.ARRAY NAME=\"" + sFieldName + "\" TYPE=\"string\">" + lineSep;
        sTemp += "  <VALUE.ARRAY>" + lineSep;
        // An empty vector still writes an empty VALUE.ARRAY element. Every element must be a
        // String, or the cast throws ClassCastException.
        for (int i = 0; i < vValues.size(); i++) {
            sTemp += "   <VALUE>" + encode((String) vValues.elementAt(i)) + "</VALUE>" + lineSep;
        }

        sTemp += "  </VALUE.ARRAY>" + lineSep;
        sTemp += " </PROPERTY.ARRAY>" + lineSep + lineSep;
        write(sTemp);
    }



    /**
     * The reference to another object
     * @param sName Reference name
     * @param sClass Class name of referenced class
     * @param iId Identifier of referenced record
     */
    public void relation(String sName, String sClass, int iId) {
        String sTemp = null;

        String sId = String.valueOf(iId);

        // The reference is keyed by ID only. iId must equal the id passed to valueHead() for the
        // referenced record of class sClass.
        sTemp = " <PROPERTY.REFERENCE NAME=\"" + sName + "\">" + lineSep;
        sTemp += "  <VALUE.REFERENCE>" + lineSep;
        sTemp += "  <INSTANCENAME CLASSNAME=\"" + sClass + "\">" + lineSep;
        sTemp += "   <KEYBINDING NAME=\"ID\">" + lineSep;
        sTemp += "   <KEYVALUE VALUETYPE=\"string\">" + sId + "</KEYVALUE>" + lineSep;
        sTemp += "   </KEYBINDING>" + lineSep;
        sTemp += "  </INSTANCENAME>" + lineSep;
        sTemp += "  </VALUE.REFERENCE>" + lineSep;
        sTemp += " </PROPERTY.REFERENCE>" + lineSep + lineSep;

        write(sTemp);
    }


    /**
     *  Prints record footer
     */
    public void valueFoot() {

        // Closes exactly the two elements valueHead() opened, in reverse order.
        String sTemp = null;
        sTemp = "</INSTANCE>" + lineSep;
        sTemp += "</VALUE.OBJECT>" + lineSep + lineSep;

        write(sTemp);
    }


    /**
     * Prints header
     * @param date Date
     */
    public void header(Date date) {

        String aDate = null;
        String aApp = null;

        // Two-digit day and month and a four-digit year, separated by slashes. The format is fixed
        // and does not follow the locale.
        SimpleDateFormat oDate = new SimpleDateFormat("dd/MM/yyyy");
        aDate = oDate.format(date);
        aApp = getApplicationName();

        write("<?xml version=\"1.0\" encoding='" + getXmlEncoding() + "'?>" + lineSep);
        write("<!DOCTYPE CIM SYSTEM \"CIM_DTD_V20.dtd\"" + lineSep);
        // lt and amp are declared with a doubly escaped character reference. Their replacement
        // text therefore stays a reference instead of becoming a raw markup character inside the
        // internal subset.
        write("[<!ENTITY lt      \"&#38;#60;\">" + lineSep);
        write(" <!ENTITY gt      \"&#62;\">" + lineSep);
        write(" <!ENTITY amp     \"&#38;#38;\">" + lineSep);
        write(" <!ENTITY apos    \"&#39;\"> " + lineSep);
        write(" <!ENTITY quot    \"&#34;\"> ]>" + lineSep);

        // CIM, DECLARATION and DECLGROUP stay open after header(). Records go between header() and
        // footer(), which closes them.
        write("<CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.2\">" + lineSep);
        write("<DECLARATION>" + lineSep);
        write("<DECLGROUP>" + lineSep);
        // The header is itself an instance of class Header, with Date and Application properties.
        write("<VALUE.OBJECT>" + lineSep);
        write("<INSTANCE CLASSNAME=\"Header\">" + lineSep);
        write(" <PROPERTY NAME=\"Date\" TYPE=\"string\">" + lineSep);
        write("  <VALUE>" + aDate + "</VALUE>" + lineSep);
        write(" </PROPERTY>" + lineSep);
        write(" <PROPERTY NAME=\"Application\" TYPE=\"string\">" + lineSep);
        write("  <VALUE>" + aApp + "</VALUE>" + lineSep);
        write(" </PROPERTY>" + lineSep);
        write("</INSTANCE>" + lineSep);
        write("</VALUE.OBJECT>" + lineSep);

    }


    /**
     * Prints footer
     */
    public void footer() {
        // Closes in reverse order the three elements header() left open.
        write("</DECLGROUP>" + lineSep + lineSep);
        write("</DECLARATION>" + lineSep + lineSep);
        write("</CIM>" + lineSep + lineSep);
    }

}
