package com.hp.ifc.ext.exp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Runs the program in a child JVM as a user does, from a folder that holds a copy of
 * EncodingJavaXmlMap.txt, and keeps its exit status and output.
 */
public class ExtractorRun
{
    public int iExit;
    public String sOut;
    public String sErr;

    /** Runs a main class in the folder with the JVM options and the program arguments */
    public static ExtractorRun java(File oDir, List<String> vJvmOptions, Map<String, String> mEnv, String sMain, String... saArgs) throws Exception
    {
        List<String> vCommand = new ArrayList<String>();
        vCommand.add(System.getProperty("java.home") + "/bin/java");
        vCommand.addAll(vJvmOptions);
        vCommand.addAll(Arrays.asList("-Djava.library.path=" + new File("target/native").getAbsolutePath(), "-cp",
            new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/lib/*").getAbsolutePath(), sMain));
        vCommand.addAll(Arrays.asList(saArgs));
        File oMap = new File(oDir, "EncodingJavaXmlMap.txt");
        if (!oMap.exists())
            Files.copy(new File("EncodingJavaXmlMap.txt").toPath(), oMap.toPath());
        ProcessBuilder oBuilder = new ProcessBuilder(vCommand).directory(oDir);
        File oOut = File.createTempFile("out", ".txt");
        File oErr = File.createTempFile("err", ".txt");
        oBuilder.redirectOutput(oOut).redirectError(oErr).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        oBuilder.environment().putAll(mEnv);
        Process oProcess = oBuilder.start();
        ExtractorRun oRun = new ExtractorRun();
        if (!oProcess.waitFor(120, java.util.concurrent.TimeUnit.SECONDS))
            oProcess.destroyForcibly();
        oRun.iExit = oProcess.waitFor();
        oRun.sOut = read(oOut);
        oRun.sErr = read(oErr);
        return oRun;
    }

    /** Runs the Extractor in the folder with the arguments */
    public static ExtractorRun extractor(File oDir, String... saArgs) throws Exception
    {
        return java(oDir, new ArrayList<String>(), Map.of(), "com.hp.ifc.ext.exp.Extractor", saArgs);
    }

    public static String read(File oFile) throws Exception
    {
        return new String(Files.readAllBytes(oFile.toPath()), StandardCharsets.UTF_8);
    }

    public static File write(File oFile, String sText) throws Exception
    {
        Files.write(oFile.toPath(), sText.getBytes(StandardCharsets.UTF_8));
        return oFile;
    }

    /** Makes an H2 database file in the folder with the statements; returns its JDBC URL */
    public static String h2(File oDir, String... saStatements) throws Exception
    {
        String sUrl = "jdbc:h2:" + new File(oDir, "db").getAbsolutePath();
        try (Connection oCon = DriverManager.getConnection(sUrl, "sa", ""); Statement oStatement = oCon.createStatement())
        {
            for (String sStatement : saStatements)
                oStatement.execute(sStatement);
        }
        return sUrl;
    }

    /**
     * An INI file in the folder: [SYSTEM] with XML and log on (out.xml, out.log, CIM), then the
     * given text, which goes on in [SYSTEM]; its keys override these.
     */
    public static File ini(File oDir, String sText) throws Exception
    {
        return write(new File(oDir, "test.ini"), "[SYSTEM]\nXML=TRUE\nXML_WRITER=CIM\nLOG=TRUE\n" +
            "XML_OUTPUT_FILE=" + new File(oDir, "out.xml") + "\nLOG_FILE=" + new File(oDir, "out.log") + "\n" + sText);
    }

    /** Counts how often the text stands in the other */
    public static int count(String sText, String sPart)
    {
        return sText.split(java.util.regex.Pattern.quote(sPart), -1).length - 1;
    }
}
