/*
 * Exports an LDAP directory through the Extractor, served by an in-memory UnboundID server that
 * listens on a free loopback port. Before each test the directory gets a domain, an organizational
 * unit and four people: ann with two mail values, bob managed by ann, cid managed by bob, and dan
 * whose manager entry does not exist. All requests pass through ProtocolCheck, which refuses a
 * search with a negative size limit. run writes the INI and starts a silent export, and xml reads
 * its output from the same folder.
 */
package com.hp.ifc.ext.exp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.listener.LDAPListener;
import com.unboundid.ldap.listener.LDAPListenerClientConnection;
import com.unboundid.ldap.listener.LDAPListenerConfig;
import com.unboundid.ldap.listener.LDAPListenerRequestHandler;
import com.unboundid.ldap.protocol.*;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

/** Export of an LDAP directory, served by an in-memory server on loopback */
public class LdapExportTest
{
    /**
     * A new folder for each test, so each run's out.xml is its own.
     */
    @Rule
    public TemporaryFolder oTemp = new TemporaryFolder();
    private InMemoryRequestHandler oDirectory;
    private LDAPListener oServer;

    /**
     * A subtree search under the base DN; the bracketed names are LDAP attributes read as columns,
     * with uid as the ID.
     */
    private static final String PERSON = "[PERSON]\nSOURCE=dc=example,dc=com\nCOLUMNS=[uid], [cn], [mail], [manager]\n" +
        "SEARCHSCOPE=SUBTREE_SCOPE\nID=uid\nATT=cn, mail\n";

    @Before
    public void startServer() throws Exception
    {
        // Entries are added straight to the handler before the listener starts, so no client takes
        // part in loading them.
        oDirectory = new InMemoryRequestHandler(new InMemoryDirectoryServerConfig("dc=example,dc=com"));
        add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        String sPeople = ",ou=people,dc=example,dc=com";
        add("dn: uid=ann" + sPeople, "objectClass: inetOrgPerson", "uid: ann", "cn: Ann", "sn: A",
            "mail: ann@example.com", "mail: ann.a@example.com");
        add("dn: uid=bob" + sPeople, "objectClass: inetOrgPerson", "uid: bob", "cn: Bob", "sn: B", "manager: uid=ann" + sPeople);
        add("dn: uid=cid" + sPeople, "objectClass: inetOrgPerson", "uid: cid", "cn: Cid", "sn: C", "manager: uid=bob" + sPeople);
        // dan's manager points at an entry that is not in the directory, which
        // failuresEndWithTheirNumbers relies on.
        add("dn: uid=dan" + sPeople, "objectClass: inetOrgPerson", "uid: dan", "cn: Dan", "sn: D", "manager: uid=gone" + sPeople);
        // Port 0 lets the system pick a free port, which the tests read back with getListenPort.
        LDAPListenerConfig oConfig = new LDAPListenerConfig(0, new ProtocolCheck(oDirectory));
        // The server accepts connections on the loopback address alone.
        oConfig.setListenAddress(InetAddress.getLoopbackAddress());
        oServer = new LDAPListener(oConfig);
        oServer.startListening();
    }

    /**
     * Each string is one LDIF line of the entry.
     */
    private void add(String... arrLines) throws Exception
    {
        oDirectory.add(new AddRequest(arrLines));
    }

    /** Hands each request on to the directory, but refuses a search whose size limit is below 0, as the protocol
     *  demands and OpenLDAP does (the directory's own interceptors only see such a limit as 0) */
    private static class ProtocolCheck extends LDAPListenerRequestHandler
    {
        private final LDAPListenerRequestHandler oHandler;

        ProtocolCheck(LDAPListenerRequestHandler oHandler)
        {
            this.oHandler = oHandler;
        }

        /**
         * The listener asks for a handler for each client connection; wrapping each one keeps the
         * size check on all of them.
         */
        public LDAPListenerRequestHandler newInstance(LDAPListenerClientConnection oConnection) throws LDAPException
        {
            return new ProtocolCheck(oHandler.newInstance(oConnection));
        }

        public LDAPMessage processSearchRequest(int iId, SearchRequestProtocolOp oOp, List<Control> vControls)
        {
            // The search is answered with only a done message carrying a protocol error, so a run
            // that sends a negative limit gets no entries.
            if (oOp.getSizeLimit() < 0)
                return new LDAPMessage(iId, new SearchResultDoneProtocolOp(ResultCode.PROTOCOL_ERROR_INT_VALUE, null, "invalid size limit", null));
            return oHandler.processSearchRequest(iId, oOp, vControls);
        }

        /**
         * This and the remaining operations pass to the directory unchanged.
         */
        public LDAPMessage processBindRequest(int iId, BindRequestProtocolOp oOp, List<Control> vControls)
        {
            return oHandler.processBindRequest(iId, oOp, vControls);
        }

        public LDAPMessage processAddRequest(int iId, AddRequestProtocolOp oOp, List<Control> vControls)
        {
            return oHandler.processAddRequest(iId, oOp, vControls);
        }

        public LDAPMessage processCompareRequest(int iId, CompareRequestProtocolOp oOp, List<Control> vControls)
        {
            return oHandler.processCompareRequest(iId, oOp, vControls);
        }

        public LDAPMessage processDeleteRequest(int iId, DeleteRequestProtocolOp oOp, List<Control> vControls)
        {
            return oHandler.processDeleteRequest(iId, oOp, vControls);
        }

        public LDAPMessage processExtendedRequest(int iId, ExtendedRequestProtocolOp oOp, List<Control> vControls)
        {
            return oHandler.processExtendedRequest(iId, oOp, vControls);
        }

        public LDAPMessage processModifyRequest(int iId, ModifyRequestProtocolOp oOp, List<Control> vControls)
        {
            return oHandler.processModifyRequest(iId, oOp, vControls);
        }

        public LDAPMessage processModifyDNRequest(int iId, ModifyDNRequestProtocolOp oOp, List<Control> vControls)
        {
            return oHandler.processModifyDNRequest(iId, oOp, vControls);
        }
    }

    @After
    public void stopServer()
    {
        // The true argument also closes client connections still open.
        oServer.shutDown(true);
    }

    /**
     * No SOURCE: each manager is read from the entry whose DN is the parent's manager value, and
     * refers to the person as EMPLOYEE.
     */
    private static final String MANAGER = "[MANAGER]\nPARENT=PERSON\nCOLUMNS=[uid], [cn]\nPARENT_RELATION=DN=[manager]\n" +
        "PARENT_RELATION_NAME=EMPLOYEE\nID=uid\nATT=cn\n";

    private ExtractorRun run(int iPort, String sClasses) throws Exception
    {
        // Only server and port are set, with no bind credentials.
        File oIni = ExtractorRun.ini(oTemp.getRoot(), "[CONNECTION]\nTYPE=LDAP\n[LDAP]\nSERVER=127.0.0.1\nPORT=" + iPort + "\n" + sClasses);
        return ExtractorRun.extractor(oTemp.getRoot(), "-f", oIni.getPath(), "-s");
    }

    private String xml() throws Exception
    {
        return ExtractorRun.read(new File(oTemp.getRoot(), "out.xml"));
    }

    @Test
    public void searchExportsPeopleWithTheirManagersLookedUpByDn() throws Exception
    {
        // The LDAP filter selects bob and cid, the two people whose managers exist.
        ExtractorRun oRun = run(oServer.getListenPort(), "[CLASSES]\nNAME=PERSON, MANAGER\n" + PERSON + "CONDITION=(|(uid=bob)(uid=cid))\n" + MANAGER);
        assertEquals(oRun.sErr, 0, oRun.iExit);
        String sXml = xml();
        assertEquals(2, ExtractorRun.count(sXml, "<INSTANCE CLASSNAME=\"PERSON\">"));
        // each person is followed by its manager, which refers back to the person's id
        String sUid = "NAME=\"uid\" TYPE=\"string\">\\s*<VALUE>(\\w+)</VALUE>";
        // Group 1 is a person's ID, 2 its uid, 3 the uid of the manager after it and 4 that
        // manager's EMPLOYEE key.
        java.util.regex.Matcher oPair = java.util.regex.Pattern.compile("(?s)<INSTANCE CLASSNAME=\"PERSON\">\\s*<PROPERTY NAME=\"ID\" " +
            "TYPE=\"string\">\\s*<VALUE>(\\d+)</VALUE>.*?" + sUid + ".*?CLASSNAME=\"MANAGER\">.*?" + sUid +
            ".*?<PROPERTY.REFERENCE NAME=\"EMPLOYEE\">.*?<KEYVALUE VALUETYPE=\"string\">(\\d+)<").matcher(sXml);
        java.util.Set<String> oPairs = new java.util.TreeSet<String>();
        while (oPair.find())
        {
            // The manager's reference key must equal the ID of the person it follows.
            assertEquals(oPair.group(1), oPair.group(4));
            oPairs.add(oPair.group(2) + ">" + oPair.group(3));
        }
        // The TreeSet sorts the pairs, so the order they were written in does not matter.
        assertEquals("[bob>ann, cid>bob]", oPairs.toString());
        assertEquals(2, ExtractorRun.count(sXml, "<INSTANCE CLASSNAME=\"MANAGER\">"));

        // any other attribute than DN: the child is searched for entries holding the parent value
        oRun = run(oServer.getListenPort(), "[CLASSES]\nNAME=PERSON, REPORT\n" + PERSON.replace("[manager]", "[entryDN]") +
            "CONDITION=(|(uid=ann)(uid=bob))\n[REPORT]\nPARENT=PERSON\nSOURCE=dc=example,dc=com\nCOLUMNS=[uid], [cn]\n" +
            "CONDITION=(objectClass=inetOrgPerson)\nSEARCHSCOPE=SUBTREE_SCOPE\nPARENT_RELATION=manager=[entryDN]\nPARENT_RELATION_NAME=MANAGER\nID=uid\nATT=cn\n");
        assertEquals(oRun.sErr, 0, oRun.iExit);
        sXml = xml();
        // ann 1 has bob 2 reporting to her, bob 3 has cid 4
        assertEquals(2, ExtractorRun.count(sXml, "<INSTANCE CLASSNAME=\"REPORT\">"));
        // Bob refers to ann's id 1 and Cid to bob's id 3, in this order.
        assertTrue(sXml, sXml.matches("(?s).*<VALUE>Bob</VALUE>.*<KEYVALUE VALUETYPE=\"string\">1<.*<VALUE>Cid</VALUE>.*<KEYVALUE VALUETYPE=\"string\">3<.*"));
    }

    @Test
    public void expandOnAttributeGivesOneInstancePerValue() throws Exception
    {
        // ann has two mail values, so expanding on mail gives one instance per value.
        ExtractorRun oRun = run(oServer.getListenPort(), "[CLASSES]\nNAME=PERSON\n" + PERSON + "CONDITION=(uid=ann)\nEXPANDONATTRIBUTE=[mail]\n");
        assertEquals(oRun.sErr, 0, oRun.iExit);
        String sXml = xml();
        assertEquals(2, ExtractorRun.count(sXml, "<INSTANCE CLASSNAME=\"PERSON\">"));
        assertTrue(sXml, sXml.matches("(?s).*<VALUE>ann@example.com</VALUE>.*</INSTANCE>.*<VALUE>ann.a@example.com</VALUE>.*"));
        // Each instance holds one mail value, not both.
        assertEquals(1, ExtractorRun.count(sXml, "<VALUE>ann@example.com</VALUE>"));
    }

    @Test
    public void failuresEndWithTheirNumbers() throws Exception
    {
        ExtractorRun oRun = run(oServer.getListenPort(), "[CLASSES]\nNAME=PERSON, MANAGER\n" + PERSON + "CONDITION=(uid=dan)\n" + MANAGER);
        // The lookup of dan's missing manager fails with LDAP result 32, no such object, which is
        // error 6001.
        assertEquals(6001 & 0xFF, oRun.iExit);
        assertTrue(oRun.sErr, oRun.sErr.contains("LDAP query of section MANAGER failed: [LDAP: error code 32"));

        int iPort;
        // The socket only reserves a free port and is closed at once, so nothing listens there
        // when the export connects.
        try (ServerSocket oSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            iPort = oSocket.getLocalPort();
        }
        oRun = run(iPort, "[CLASSES]\nNAME=PERSON\n" + PERSON);
        // A refused connection is error 6000, whose text names the LDAP URL.
        assertEquals(6000 & 0xFF, oRun.iExit);
        assertTrue(oRun.sErr, oRun.sErr.contains("Cannot connect to the LDAP server ldap://127.0.0.1:" + iPort));
    }
}
