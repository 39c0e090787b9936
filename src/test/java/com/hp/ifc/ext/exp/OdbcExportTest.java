/*
 * Runs the extractor as a child process against the DEPT/EMP schema through two ODBC paths, the
 * default bridge type backed by an H2 database and the native connection type backed by a SQLite
 * file and an odbc.ini DSN. Each test first checks a good export, then checks that an unresolvable
 * DSN fails with exit status 5000.
 */
package com.hp.ifc.ext.exp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Export through ODBC: the default type over the JDBC-ODBC bridge, and the native library */
public class OdbcExportTest
{
    @Rule
    public TemporaryFolder oTemp = new TemporaryFolder();

    /**
     * EMP is declared the child of DEPT, and its relation binds the parent row's DEPT_NO. Text
     * appended by a test lands in the last section, [EMP], unless it opens a new section.
     */
    private static final String CLASSES = "[CLASSES]\nNAME=DEPT, EMP\n" +
        "[DEPT]\nSOURCE=DEPT\nCOLUMNS=DEPT_NO, NAME\nID=DEPT_NO\nATT=NAME\nORDERBY=DEPT_NO\n" +
        "[EMP]\nPARENT=DEPT\nSOURCE=EMP\nCOLUMNS=EMP_NO, DEPT_NO, PHONE\nID=EMP_NO\nATT=PHONE\nORDERBY=EMP_NO\n" +
        "PARENT_RELATION=DEPT_NO = [DEPT_NO]\n";
    private static final String[] DATA = {
        "CREATE TABLE DEPT (DEPT_NO INT, NAME VARCHAR(40))",
        "CREATE TABLE EMP (EMP_NO INT, DEPT_NO INT, PHONE VARCHAR(20))",
        "INSERT INTO DEPT VALUES (1, 'Desk'), (2, 'Net')",
        "INSERT INTO EMP VALUES (10, 1, '101'), (11, 2, NULL), (12, 2, '103')"};

    /**
     * The XML ids count up in output order, so the key of the second department is 3.
     */
    private void assertExported(ExtractorRun oRun) throws Exception
    {
        assertEquals(oRun.sErr, 0, oRun.iExit);
        String sXml = ExtractorRun.read(new File(oTemp.getRoot(), "out.xml"));
        assertEquals(2, ExtractorRun.count(sXml, "<INSTANCE CLASSNAME=\"DEPT\">"));
        // ids: Desk 1, 101 2, Net 3, NULL 4, 103 5
        String sLast = sXml.substring(sXml.indexOf("<VALUE>NULL</VALUE>"));
        // Checks that employee 12, listed after the NULL phone, carries the key of department Net.
        assertTrue(sLast, sLast.matches("(?s).*<VALUE>103</VALUE>.*<KEYVALUE VALUETYPE=\"string\">3</KEYVALUE>.*"));
        assertEquals(3, ExtractorRun.count(sXml, "<INSTANCE CLASSNAME=\"EMP\">"));
    }

    @Test
    public void defaultTypeExportsThroughTheBridge() throws Exception
    {
        String sUrl = ExtractorRun.h2(oTemp.getRoot(), DATA);
        // No [CONNECTION] section is given, so the default type opens jdbc:odbc:TESTDSN. The
        // jdbc.odbc.TESTDSN property points that DSN at the H2 URL.
        File oIni = ExtractorRun.ini(oTemp.getRoot(), CLASSES + "[DSN]\nNAME=TESTDSN\n");
        assertExported(ExtractorRun.java(oTemp.getRoot(), List.of("-Djdbc.odbc.TESTDSN=" + sUrl), Map.of(),
            "com.hp.ifc.ext.exp.Extractor", "-f", oIni.getPath(), "-s"));

        // This run has no jdbc.odbc.TESTDSN property, so the driver cannot resolve the DSN.
        ExtractorRun oRun = ExtractorRun.extractor(oTemp.getRoot(), "-f", oIni.getPath(), "-s");
        // Only the low eight bits of an exit status reach the parent, so 5000 shows as 136.
        assertEquals(5000 & 0xFF, oRun.iExit);
        assertTrue(oRun.sErr, oRun.sErr.contains("Cannot connect to jdbc:odbc:TESTDSN as user sa"));
    }

    @Test
    public void nativeConnectionExportsThroughAnOdbcDsn() throws Exception
    {
        File oDb = new File(oTemp.getRoot(), "test.db");
        // The sqlite3 shell receives every DATA statement joined by ';' as one argument.
        Process oSqlite = new ProcessBuilder("sqlite3", oDb.getPath(), String.join(";", DATA)).inheritIO().start();
        assertEquals(0, oSqlite.waitFor());
        File oOdbcIni = ExtractorRun.write(new File(oTemp.getRoot(), "odbc.ini"), "[TESTDSN]\nDriver=SQLite3\nDatabase=" + oDb + "\n");
        // the child is read once per parent row, its DEPT_NO bound by the native library
        File oIni = ExtractorRun.ini(oTemp.getRoot(), CLASSES + "LOADTABLE=FALSE\n" +
            "[CONNECTION]\nTYPE=com.hp.ifc.ext.exp.jniodbc.ODBCNativeConnection\n[DSN]\nNAME=TESTDSN\n");
        Map<String, String> mEnv = Map.of("ODBCINI", oOdbcIni.getPath());
        assertExported(ExtractorRun.java(oTemp.getRoot(), List.of(), mEnv, "com.hp.ifc.ext.exp.Extractor", "-f", oIni.getPath(), "-s"));
        assertTrue(ExtractorRun.read(new File(oTemp.getRoot(), "out.log")).contains("Queries To Database   : 2"));

        // With /dev/null as ODBCINI, TESTDSN is not defined anywhere.
        ExtractorRun oRun = ExtractorRun.java(oTemp.getRoot(), List.of(), Map.of("ODBCINI", "/dev/null"), "com.hp.ifc.ext.exp.Extractor", "-f", oIni.getPath(), "-s");
        assertEquals(5000 & 0xFF, oRun.iExit);
        assertTrue(oRun.sErr, oRun.sErr.contains("Data source name not found"));
    }
}
