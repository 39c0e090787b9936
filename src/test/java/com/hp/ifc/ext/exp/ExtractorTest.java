/*
 * Runs the Extractor end to end in a child JVM against an H2 database file that is built once for
 * the whole class, and checks its XML output, log text and exit status. Each test gets a new
 * folder; run writes the INI there from the caller's [SYSTEM] keys and classes, followed by a
 * connection section of type sType pointing at that database. The XML is checked through instance,
 * which cuts out the INSTANCE element that holds a given value, and through counts of element
 * starts.
 */
package com.hp.ifc.ext.exp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The JDBC export and what every connection shares: nesting, writers, options, errors */
public class ExtractorTest
{
    /**
     * One temporary root for the class holds the database and every test's folder, and is removed
     * after the last test.
     */
    @ClassRule
    public static TemporaryFolder oTemp = new TemporaryFolder();
    /**
     * Set once by makeDatabase and shared by every test of the class.
     */
    private static String sUrl;
    private File oDir;
    /**
     * JUnit makes a new instance for each test, so a type set by one test does not carry over to
     * the next.
     */
    private String sType = "JDBC";

    /**
     * A root section: three columns, DEPT_NO as ID, NAME and SITE as attributes, rows ordered by
     * DEPT_NO.
     */
    private static final String DEPT = "[DEPT]\nSOURCE=DEPT\nCOLUMNS=DEPT_NO, NAME, SITE\nID=DEPT_NO\nATT=NAME, SITE\nORDERBY=DEPT_NO\n";
    /**
     * A child of DEPT joined on DEPT_NO; its reference to the parent is named DEPARTMENT.
     */
    private static final String EMP = "[EMP]\nPARENT=DEPT\nSOURCE=EMP\nCOLUMNS=EMP_NO, DEPT_NO, NAME\nID=EMP_NO\nATT=NAME\n" +
        "ORDERBY=EMP_NO\nPARENT_RELATION=DEPT_NO = [DEPT_NO]\nPARENT_RELATION_NAME=DEPARTMENT\n";

    @BeforeClass
    public static void makeDatabase() throws Exception
    {
        // The rows are chosen for the checks: a department name holding a quote (written '' in
        // SQL), department 3 with no employees, EMP.DEPT_NAME values where both Desk North and
        // Desk begin with Desk, and two skills for employee 10.
        sUrl = ExtractorRun.h2(oTemp.getRoot(),
            "CREATE TABLE DEPT (DEPT_NO INT, NAME VARCHAR(40), SITE VARCHAR(40))",
            "CREATE TABLE EMP (EMP_NO INT, DEPT_NO INT, DEPT_NAME VARCHAR(40), NAME VARCHAR(40))",
            "CREATE TABLE SKILL (EMP_NO INT, SKILL VARCHAR(40))",
            "INSERT INTO DEPT VALUES (1, 'Desk', 'Amstelveen'), (2, 'O''Brien Networks', 'Bracknell'), (3, 'Empty', 'Cork')",
            "INSERT INTO EMP VALUES (10, 1, 'Desk North', 'Ann'), (11, 1, 'Desk', 'Bob'), (12, 2, 'O''Brien Networks', 'Cid')",
            "INSERT INTO SKILL VALUES (10, 'java'), (10, 'sql'), (12, 'ldap')");
    }

    @Before
    public void makeFolder() throws Exception
    {
        // A fresh folder keeps one test's out.xml and out.log from being read by another.
        oDir = oTemp.newFolder();
    }

    /** Runs a JDBC export: sText holds more [SYSTEM] keys, then [CLASSES] and the classes */
    private ExtractorRun run(String sText, String... saOptions) throws Exception
    {
        // The caller's text lands inside [SYSTEM], so it must supply its own [CLASSES] and class
        // sections; the connection sections always come last, with user sa and no password.
        File oIni = ExtractorRun.ini(oDir, sText + "[CONNECTION]\nTYPE=" + sType + "\n[JDBC]\nDRIVER=org.h2.Driver\nURL=" + sUrl + "\nUSR=sa\n");
        // The configuration file comes first, then the caller's options in their order.
        ArrayList<String> vArgs = new ArrayList<String>(java.util.List.of("-f", oIni.getPath()));
        vArgs.addAll(java.util.List.of(saOptions));
        return ExtractorRun.extractor(oDir, vArgs.toArray(new String[0]));
    }

    private String read(String sName) throws Exception
    {
        return ExtractorRun.read(new File(oDir, sName));
    }

    /** The INSTANCE element that holds the value */
    private static String instance(String sXml, String sValue)
    {
        int iValue = sXml.indexOf("<VALUE>" + sValue + "</VALUE>");
        assertTrue(sValue + " in " + sXml, iValue >= 0);
        // From the last INSTANCE start before the value up to, but not including, the next
        // INSTANCE end after it; the assert fails when the value is absent.
        return sXml.substring(sXml.lastIndexOf("<INSTANCE ", iValue), sXml.indexOf("</INSTANCE>", iValue));
    }

    @Test
    public void exportsTwoLevelsToCimXmlWithALog() throws Exception
    {
        // The second COLUMNS key in [DEPT] is the one in effect, as the SINCE value checked below
        // shows, and SINCE is put first in ATT.
        ExtractorRun oRun = run("[CLASSES]\nNAME=DEPT, EMP\n" + DEPT.replace("ATT=", "ATT=SINCE, ") +
            "COLUMNS=DEPT_NO, NAME, SITE, TIMESTAMP '2002-04-04 15:30:00' AS SINCE\n" + EMP, "-s");
        assertEquals(oRun.sErr, 0, oRun.iExit);
        String sXml = read("out.xml");
        assertEquals(3, ExtractorRun.count(sXml, "<INSTANCE CLASSNAME=\"DEPT\">"));
        // The timestamp 2002-04-04 15:30:00 is written as 2002.04.04.15.30.00.
        assertTrue(instance(sXml, "Desk").contains("<VALUE>2002.04.04.15.30.00</VALUE>"));
        assertEquals(3, ExtractorRun.count(sXml, "<INSTANCE CLASSNAME=\"EMP\">"));
        assertTrue(sXml.endsWith("</CIM>\n\n"));
        // ids run in output order: Desk 1, Ann 2, Bob 3, O'Brien 4, Cid 5
        assertTrue(instance(sXml, "O&apos;Brien Networks").contains("<VALUE>4</VALUE>"));
        // Cid's DEPARTMENT reference keys the parent by its output id, 4 for O'Brien Networks, not
        // by DEPT_NO.
        String sCid = instance(sXml, "Cid");
        assertTrue(sCid, sCid.contains("<PROPERTY.REFERENCE NAME=\"DEPARTMENT\">"));
        assertTrue(sCid, sCid.contains("<INSTANCENAME CLASSNAME=\"DEPT\">"));
        assertTrue(sCid, sCid.contains("<KEYVALUE VALUETYPE=\"string\">4</KEYVALUE>"));
        // DEPT_NO is selected for EMP but is not in its ATT, so it is not written as a property.
        assertFalse(instance(sXml, "Ann").contains("<PROPERTY NAME=\"DEPT_NO\""));
        String sLog = read("out.log");
        assertTrue(sLog, sLog.contains("========== Table EMP =========="));
        // The child statement has no WHERE, so EMP is read with one query and matched to its
        // parents afterwards.
        assertTrue(sLog, sLog.contains("SQL Statement         : SELECT EMP_NO, DEPT_NO, NAME FROM EMP ORDER BY EMP_NO"));
        // DEPT and EMP both report 3 rows, hence exactly two such lines.
        assertEquals(sLog, 2, ExtractorRun.count(sLog, "Rows Selected         : 3"));
        assertTrue(sLog, sLog.contains("Extraction ended"));
    }

    @Test
    public void emptyXmlWriterGivesTheCustomerList() throws Exception
    {
        // An empty XML_WRITER selects the customer list format; the ORG_NAME, SLA_NAME and
        // CDL_NAME aliases become the name, id and probe attributes, and REPLACE turns the quote
        // in O'Brien into a double quote so that its escaping is checked.
        ExtractorRun oRun = run("XML_WRITER=\n[CLASSES]\nNAME=CUST\n[CUST]\nSOURCE=DEPT\nORDERBY=DEPT_NO\n" +
            "COLUMNS=REPLACE(NAME, '''', '\"') AS ORG_NAME, SITE AS SLA_NAME, DEPT_NO AS CDL_NAME\nATT=ORG_NAME, SLA_NAME, CDL_NAME\n", "-s");
        assertEquals(oRun.sErr, 0, oRun.iExit);
        String sXml = read("out.xml");
        // The layout is exact: one CUSTOMER per row, a three-space indent and an empty SERVICE
        // element.
        assertTrue(sXml, sXml.startsWith("<CUSTOMERLIST>\n<CUSTOMER name=\"Desk\">\n   <SERVICE id=\"Amstelveen\" probe=\"1\"></SERVICE>\n</CUSTOMER>\n"));
        assertTrue(sXml, sXml.contains("<CUSTOMER name=\"O&quot;Brien Networks\">"));
        assertTrue(sXml, sXml.contains("<CUSTOMER name=\"Empty\">\n   <SERVICE id=\"Cork\" probe=\"3\"></SERVICE>\n</CUSTOMER>\n</CUSTOMERLIST>"));
    }

    @Test
    public void childWithoutLoadTableIsQueriedPerParentRowWithBoundValues() throws Exception
    {
        // the quoted literal keeps its case under SQL_TO_UPPERCASE, so Cork is left out
        String sChild = "[EMP]\nPARENT=DEPT\nSOURCE=EMP\nCOLUMNS=EMP_NO, DEPT_NAME, NAME\nID=EMP_NO\nATT=NAME\nORDERBY=EMP_NO\n" +
            "LOADTABLE=FALSE\nPARENT_RELATION=DEPT_NAME LIKE [NAME]%\n";
        // The condition is written in lower case, so the upper-cased query still runs in H2 while
        // 'Cork' keeps its case.
        ExtractorRun oRun = run("[CLASSES]\nNAME=DEPT, EMP\n" + DEPT + "CONDITION=site <> 'Cork'\n" + sChild, "-s");
        assertEquals(oRun.sErr, 0, oRun.iExit);
        String sXml = read("out.xml");
        // Cork is filtered out, leaving Desk and O'Brien Networks.
        assertEquals(2, ExtractorRun.count(sXml, "<INSTANCE CLASSNAME=\"DEPT\">"));
        // Ann (Desk North) and Bob (Desk) both match Desk% under parent 1; Cid matches O'Brien
        // Networks% under parent 4.
        assertTrue(instance(sXml, "Ann").contains("<KEYVALUE VALUETYPE=\"string\">1</KEYVALUE>"));
        assertTrue(instance(sXml, "Cid").contains("<KEYVALUE VALUETYPE=\"string\">4</KEYVALUE>"));
        String sLog = read("out.log");
        assertTrue(sLog, sLog.contains("WHERE DEPT_NAME LIKE ? ORDER BY EMP_NO"));
        assertTrue(sLog, sLog.contains("SQL Parameters        : [Desk%]"));
        // EMP's summary: one query for each of the two parent rows, 3 rows in all.
        assertTrue(sLog, sLog.contains("Queries To Database   : 2\nRows Selected         : 3"));

        // loaded once in memory, the child's LIKE takes the parent value as a prefix too
        oRun = run("[CLASSES]\nNAME=DEPT, EMP\n" + DEPT + sChild.replace("LOADTABLE=FALSE", "LOADTABLE=TRUE"), "-s");
        assertEquals(oRun.sErr, 0, oRun.iExit);
        sXml = read("out.xml");
        assertTrue(instance(sXml, "Ann").contains("<KEYVALUE VALUETYPE=\"string\">1</KEYVALUE>"));
        assertTrue(instance(sXml, "Cid").contains("<KEYVALUE VALUETYPE=\"string\">4</KEYVALUE>"));
    }

    @Test
    public void optionsOverrideTheFileOrGiveTheUsage() throws Exception
    {
        String sClasses = "[CLASSES]\nNAME=DEPT\n" + DEPT;
        File oXml = new File(oDir, "other.xml"), oLog = new File(oDir, "other.log");
        // -x and -l replace XML_OUTPUT_FILE and LOG_FILE from the configuration.
        ExtractorRun oRun = run(sClasses, "-s", "-x", oXml.getPath(), "-l", oLog.getPath());
        assertEquals(oRun.sErr, 0, oRun.iExit);
        assertTrue(ExtractorRun.read(oXml).contains("<VALUE>Desk</VALUE>"));
        assertTrue(ExtractorRun.read(oLog).contains("Table DEPT"));
        assertFalse(new File(oDir, "out.xml").exists() || new File(oDir, "out.log").exists());

        // Without -f the run ends with status 1 and the usage on standard error.
        oRun = ExtractorRun.extractor(oDir);
        assertEquals(1, oRun.iExit);
        assertTrue(oRun.sErr, oRun.sErr.contains("A configuration file is mandatory") && oRun.sErr.contains("sd_export -f ConfigFile"));
        // An unknown option also ends with status 1 and prints the usage.
        oRun = run(sClasses, "-s", "-q");
        assertEquals(1, oRun.iExit);
        assertTrue(oRun.sErr.contains("-x OutputXmlFile"));
        // -h prints the usage on standard output and ends with status 0.
        oRun = run(sClasses, "-h");
        assertEquals(0, oRun.iExit);
        assertTrue(oRun.sOut.contains("-l OutputLogFile"));
    }

    @Test
    public void fatalErrorsEndWithTheirNumberAndBundleText() throws Exception
    {
        // EMP names DEPT as its PARENT but DEPT is not listed, which is error 2005; LANGUAGE
        // selects the message texts.
        ExtractorRun oRun = run("LANGUAGE=gb\n[CLASSES]\nNAME=EMP\n" + EMP, "-s");
        // A process exit status keeps only the low 8 bits, so 2005 is seen as 213.
        assertEquals(2005 & 0xFF, oRun.iExit);
        String sText = "Parent DEPT of section EMP is not in [CLASSES] NAME";
        assertTrue(oRun.sErr, oRun.sErr.contains(sText + "\nErrorNumber: 2005"));
        // The log gets the same text, which is there because every log write is flushed.
        assertTrue(read("out.log").contains(sText + "\nErrorNumber: 2005"));

        // Two levels with a limit of 1 give error 2001.
        oRun = run("MAXIMUMRECURSION=1\n[CLASSES]\nNAME=DEPT, EMP\n" + DEPT + EMP, "-s");
        assertEquals(2001 & 0xFF, oRun.iExit);
        assertTrue(oRun.sErr, oRun.sErr.contains("Maximum recursion depth of 1 reached"));

        // The second SOURCE key names a table H2 does not have; H2's own message follows the
        // section name.
        oRun = run("[CLASSES]\nNAME=DEPT\n" + DEPT + "SOURCE=NO_SUCH_TABLE\n", "-s");
        assertEquals(5005 & 0xFF, oRun.iExit);
        assertTrue(oRun.sErr, oRun.sErr.contains("Query of section DEPT failed: Table \"NO_SUCH_TABLE\" not found"));

        // Writing to /dev/full fails with no space left, which is error 1003 with the path and the
        // system message.
        oRun = run("[CLASSES]\nNAME=DEPT\n" + DEPT, "-s", "-x", "/dev/full");
        assertEquals(1003 & 0xFF, oRun.iExit);
        assertTrue(oRun.sErr, oRun.sErr.contains("Cannot write the XML output file /dev/full: No space left on device"));
    }

    @Test
    public void classToXmlWritesOneZippedFilePerRootClassBesideTheXmlFile() throws Exception
    {
        // SKILL has no PARENT, so DEPT and SKILL are root classes; the relative XML_OUTPUT_FILE is
        // resolved in the run folder, where the zip files are expected.
        ExtractorRun oRun = run("CLASS_TO_XML=TRUE\nZIP=TRUE\nXML_OUTPUT_FILE=out.xml\n[CLASSES]\nNAME=DEPT, EMP, SKILL\n" + DEPT + EMP +
            "[SKILL]\nSOURCE=SKILL\nCOLUMNS=EMP_NO, SKILL\nATT=SKILL\n", "-s");
        assertEquals(oRun.sErr, 0, oRun.iExit);
        // With CLASS_TO_XML the single XML file is not written.
        assertFalse(new File(oDir, "out.xml").exists());
        for (String sClass : new String[] {"DEPT", "SKILL"})
        {
            try (ZipInputStream oZip = new ZipInputStream(new FileInputStream(new File(oDir, sClass + ".xml.zip"))))
            {
                assertEquals(sClass + ".xml", oZip.getNextEntry().getName());
                String sXml = new String(oZip.readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(sXml.endsWith("</CIM>\n\n"));
                // EMP instances appear only in DEPT's file, and the three SKILL rows only in
                // SKILL's file.
                assertEquals(sClass.equals("DEPT") ? 3 : 0, ExtractorRun.count(sXml, "CLASSNAME=\"EMP\""));
                assertEquals(sClass.equals("SKILL") ? 3 : 0, ExtractorRun.count(sXml, "CLASSNAME=\"SKILL\""));
            }
        }
    }

    @Test
    public void utf16HasOneByteOrderMarkAndMaxRecordsCutsTheRows() throws Exception
    {
        // MAXRECORDS=2 keeps two of the three DEPT rows.
        ExtractorRun oRun = run("ENCODING=UTF-16\n[CLASSES]\nNAME=DEPT\n" + DEPT + "MAXRECORDS=2\n", "-s");
        assertEquals(oRun.sErr, 0, oRun.iExit);
        byte[] aBytes = Files.readAllBytes(new File(oDir, "out.xml").toPath());
        // FE FF is the big-endian byte order mark.
        assertEquals(0xFE, aBytes[0] & 0xFF);
        assertEquals(0xFF, aBytes[1] & 0xFF);
        String sXml = new String(aBytes, StandardCharsets.UTF_16);
        // The UTF-16 decoder consumes the leading mark, so no U+FEFF left here means only one mark
        // was written.
        assertEquals(-1, sXml.indexOf('\uFEFF'));
        assertTrue(sXml.startsWith("<?xml version=\"1.0\" encoding='UTF-16'?>"));
        assertEquals(2, ExtractorRun.count(sXml, "<INSTANCE CLASSNAME=\"DEPT\">"));
        assertTrue(sXml.endsWith("</CIM>\n\n"));
    }

    @Test
    public void connectionClassNamedInTheFileIsCreated() throws Exception
    {
        String sIni = "[CLASSES]\nNAME=DEPT\n" + DEPT;
        // TYPE may also name a connection class by its full name.
        sType = "com.hp.ifc.ext.exp.JDBCConnection";
        ExtractorRun oRun = run(sIni, "-s");
        assertEquals(oRun.sErr, 0, oRun.iExit);
        assertEquals(3, ExtractorRun.count(read("out.xml"), "<INSTANCE CLASSNAME=\"DEPT\">"));
        sType = "com.example.NoSuchConnection";
        oRun = run(sIni, "-s");
        // A class that cannot be loaded is error 2000.
        assertEquals(2000 & 0xFF, oRun.iExit);
        assertTrue(oRun.sErr, oRun.sErr.contains("Cannot create the data connection of type com.example.NoSuchConnection"));
    }

    @Test
    public void multipleConnectionsGiveEachLevelItsOwn() throws Exception
    {
        // H2's SESSION_ID() is added as the SID attribute on each of three levels, SKILL being a
        // child of EMP.
        String sClasses = "[CLASSES]\nNAME=DEPT, EMP, SKILL\n" + DEPT.replace("ATT=", "ATT=SID, ") + "COLUMNS=DEPT_NO, NAME, SITE, SESSION_ID() AS SID\n" +
            EMP + "COLUMNS=EMP_NO, DEPT_NO, NAME, SESSION_ID() AS SID\nATT=NAME, SID\n" +
            "[SKILL]\nPARENT=EMP\nSOURCE=SKILL\nCOLUMNS=EMP_NO, SKILL, SESSION_ID() AS SID\nATT=SKILL, SID\nPARENT_RELATION=EMP_NO = [EMP_NO]\n";
        for (String sMultiple : new String[] {"TRUE", "FALSE"})
        {
            ExtractorRun oRun = run("USE_MULTIPLE_CONNECTIONS=" + sMultiple + "\n" + sClasses, "-s");
            assertEquals(oRun.sErr, 0, oRun.iExit);
            String sXml = read("out.xml");
            // ids: Desk 1, Ann 2, java 3, sql 4, Bob 5, O'Brien 6, Cid 7, ldap 8
            assertTrue(instance(sXml, "ldap").contains("<KEYVALUE VALUETYPE=\"string\">7</KEYVALUE>"));
            java.util.Set<String> oSessions = new java.util.TreeSet<String>();
            for (String sClass : new String[] {"Desk", "Ann", "java"})
                oSessions.add(instance(sXml, sClass).replaceAll("(?s).*NAME=\"SID\" TYPE=\"string\">\\s*<VALUE>(\\d+)<.*", "$1"));
            // With multiple connections each level reports its own session, otherwise all three
            // share one.
            assertEquals(sMultiple.equals("TRUE") ? 3 : 1, oSessions.size());
        }
    }

    @Test
    public void progressWindowOpensAndClosesWhenNotSilent() throws Exception
    {
        // Without -s a window is shown, so the test runs only where a display is set.
        Assume.assumeNotNull(System.getenv("DISPLAY"));
        ExtractorRun oRun = run("[CLASSES]\nNAME=DEPT, EMP\n" + DEPT + EMP);
        assertEquals(oRun.sErr, 0, oRun.iExit);
        assertEquals(3, ExtractorRun.count(read("out.xml"), "<INSTANCE CLASSNAME=\"EMP\">"));
    }

    @Test
    public void winIniSupportPrintsValuesOfTheFile() throws Exception
    {
        // The backslash at the end of a line carries the value on, so Columns reads 80,25; spaces
        // around = are dropped, giving 7.
        File oIni = ExtractorRun.write(new File(oDir, "layout.ini"), "[DEFAULT_LAYOUT]\nfield_count = 7\n[VIDEO]\nColumns=80\\\n,25\n");
        ExtractorRun oRun = ExtractorRun.java(oDir, new ArrayList<String>(), Map.of(), "com.hp.ifc.ext.exp.WinINISupport", oIni.getPath());
        assertEquals(0, oRun.iExit);
        assertTrue(oRun.sOut, oRun.sOut.startsWith("Result is: 7\nResult is: 23\nNow:80,25\n"));
    }
}
