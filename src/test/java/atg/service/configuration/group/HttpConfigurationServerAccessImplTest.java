/*
 * Tests the HTTP client a group member uses to reach the configuration server, against a local
 * com.sun HttpServer stub. The stub stores each request's path, Authorization and Cookie headers
 * and form fields in mRequests, numbering calls from 1. It answers through whatever Answer the
 * test last put in mAnswer. Tests call operations on the access component and then compare
 * recorded requests with parsed answers, covering servlet paths, login credentials, basic-auth
 * challenges, session cookies, the config jar download and the choice between http and https.
 */
package atg.service.configuration.group;

import static org.junit.Assert.*;

import atg.nucleus.NucleusTestCase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpConfigurationServerAccessImplTest extends NucleusTestCase {

    /**
     * Reply a test swaps in; pCall is the 1-based count of requests so far, so answers can differ
     * per call.
     */
    interface Answer {
        void answer(HttpExchange pExchange, int pCall) throws IOException;
    }

    private HttpServer mServer;
    /**
     * Volatile because the test thread sets it while the server's handler thread reads it.
     */
    private volatile Answer mAnswer;
    private final List<Map<String, String>> mRequests = new ArrayList<Map<String, String>>();
    private HttpConfigurationServerAccessImpl mAccess;
    private ServerContactInfo mContact;
    private ServerAtgInstance mCaller;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the contact info reads it back from getAddress.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            Map<String, String> request = new HashMap<String, String>();
            request.put("path", exchange.getRequestURI().getPath());
            request.put("Authorization", exchange.getRequestHeaders().getFirst("Authorization"));
            request.put("Cookie", exchange.getRequestHeaders().getFirst("Cookie"));
            // Splits the body into form pairs on & and the first =, decoding values as UTF-8; a
            // pair without = maps to an empty value.
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] nv = pair.split("=", 2);
                request.put(nv[0], nv.length > 1 ? URLDecoder.decode(nv[1], "UTF-8") : "");
            }
            int call;
            // Adding and numbering share one lock; call is the size after adding, so the first
            // request gets 1.
            synchronized (mRequests) {
                mRequests.add(request);
                call = mRequests.size();
            }
            mAnswer.answer(exchange, call);
            exchange.close();
        });
        mServer.start();
        component("/group/ServerAccess", "$class=" + HttpConfigurationServerAccessImpl.class.getName(), "timeout=5000");
        mAccess = (HttpConfigurationServerAccessImpl) startNucleus().resolveName("/group/ServerAccess");
        // The third argument is the https port, 0 here; the last test builds contacts with other
        // port pairs to check which one is used.
        mContact = new ServerContactInfo("127.0.0.1", mServer.getAddress().getPort(), 0);
        Properties callerProps = new Properties();
        // The name holds a non-ASCII character so the tests can check it survives encoding in the
        // posted properties.
        callerProps.setProperty("x.name", "node-Ω");
        // Properties keyed x.* become the instance; the tests expect them on the wire under
        // caller.*.
        mCaller = new ServerAtgInstance("x", callerProps);
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private static void send(HttpExchange pExchange, int pStatus, String pBody) throws IOException {
        byte[] body = pBody.getBytes(StandardCharsets.ISO_8859_1);
        // For HttpServer a length of -1 means no body and 0 means chunked, so an empty string must
        // map to -1.
        pExchange.sendResponseHeaders(pStatus, body.length == 0 ? -1 : body.length);
        pExchange.getResponseBody().write(body);
    }

    /**
     * The client posts the caller as properties text in the properties field; this loads it back
     * for checks.
     */
    private static Properties sentProperties(Map<String, String> pRequest) throws IOException {
        Properties props = new Properties();
        props.load(new StringReader(pRequest.get("properties")));
        return props;
    }

    private static String basic(String pUser, String pPassword) {
        return "Basic " + Base64.getEncoder().encodeToString((pUser + ":" + pPassword).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void eachOperationPostsToItsServletAndReadsTheAnswer() throws Exception {
        // Each answer embeds its call number, so the i-th returned instance is matched with the
        // i-th request below.
        mAnswer = (exchange, call) -> send(exchange, 200, "this.name=server-" + call + "\nthis.role=master\n");
        Properties validation = new Properties();
        validation.setProperty("checksum", "42");
        List<ServerAtgInstance> answers = List.of(mAccess.getServerAtgInstance(mContact, mCaller),
                mAccess.submitClientValidationProperties(mContact, mCaller, validation),
                mAccess.addAsBackupServer(mContact, mCaller),
                mAccess.relinquishMasterServer(mContact, mCaller),
                mAccess.becomeMasterServer(mContact, mCaller));
        List<String> paths = List.of(mAccess.getServerStateServletPath(), mAccess.getSubmitValidationPropertiesServletPath(),
                mAccess.getAddAsBackupServerPath(), mAccess.getRelinquishMasterServerPath(), mAccess.getBecomeMasterServerPath());

        for (int i = 0; i < 5; i++) {
            Map<String, String> request = mRequests.get(i);
            assertEquals(paths.get(i), request.get("path"));
            // Every operation is expected to post action=login with basic credentials admin:admin.
            assertEquals("login", request.get("action"));
            assertEquals(basic("admin", "admin"), request.get("Authorization"));
            assertEquals("node-Ω", sentProperties(request).getProperty("caller.name"));

            Properties read = new Properties();
            // Saving under prefix s shows the answer's this.* keys were read into the instance.
            answers.get(i).saveToProperties("s", read, true);
            assertEquals("server-" + (i + 1), read.getProperty("s.name"));
            assertEquals("master", read.getProperty("s.role"));
            assertEquals(AccessTypeEnum.HTTP_HTTPS, answers.get(i).getAccessType());
            // The last contact time must fall within the past minute, so it was set when the
            // answer arrived.
            assertTrue(System.currentTimeMillis() - answers.get(i).getLastContact() < 60000);
        }
        Properties validationSent = new Properties();
        // Validation properties travel as nested properties text inside the caller properties, so
        // they are loaded twice to reach checksum.
        validationSent.load(new StringReader(sentProperties(mRequests.get(1)).getProperty("validationProperties")));
        assertEquals("42", validationSent.getProperty("checksum"));
    }

    @Test
    public void otherStatusGivesNullAndErrorMessageThrows() throws Exception {
        // A status other than 200 gives null, while a 200 answer carrying errorMessage throws
        // IOException with that message.
        mAnswer = (exchange, call) -> send(exchange, 500, "");
        assertNull(mAccess.getServerAtgInstance(mContact, mCaller));
        mAnswer = (exchange, call) -> send(exchange, 200, "errorMessage=not a group member\n");
        try {
            mAccess.getServerAtgInstance(mContact, mCaller);
            fail();
        } catch (IOException e) {
            assertEquals("not a group member", e.getMessage());
        }
    }

    @Test
    public void basicChallengeIsAnsweredWithTheRealmsCredentials() throws Exception {
        // The stub accepts only that realm's fixed credentials; after a 401 naming the realm the
        // client retries once with them, hence two requests.
        mAnswer = (exchange, call) -> {
            if (basic("weblogic", "weblogic").equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 200, "this.name=wls\n");
            } else {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"WebLogic Server\"");
                send(exchange, 401, "");
            }
        };
        assertNotNull(mAccess.getServerAtgInstance(mContact, mCaller));
        assertEquals(2, mRequests.size());

        // A 401 for a realm the client has no credentials for ends in an IOException rather than
        // another retry.
        mAnswer = (exchange, call) -> {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Dynamo Admin Server\"");
            send(exchange, 401, "");
        };
        try {
            mAccess.getServerAtgInstance(mContact, mCaller);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Failed to provide authorization"));
        }
    }

    @Test
    public void sessionCookiesGoBackToTheSameHostAndPort() throws Exception {
        mAnswer = (exchange, call) -> {
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=session-7; Path=/");
            send(exchange, 200, "this.name=server\n");
        };
        // The first request carries no cookie; the Set-Cookie from its answer is expected on the
        // next request to the same host and port.
        mAccess.getServerAtgInstance(mContact, mCaller);
        mAccess.becomeMasterServer(mContact, mCaller);
        assertNull(mRequests.get(0).get("Cookie"));
        assertTrue(mRequests.get(1).get("Cookie").contains("JSESSIONID=session-7"));
    }

    @Test
    public void configJarIsDownloadedWithItsTime() throws Exception {
        mAnswer = (exchange, call) -> {
            // The header's time is expected as the jar file's modification time, in milliseconds.
            exchange.getResponseHeaders().add("Last-Modified", "Tue, 15 Nov 1994 08:12:31 GMT");
            send(exchange, 200, "PK-jar-bytes");
        };
        File jar = mAccess.downloadConfigJar(mContact, mCaller);
        assertTrue(jar.getName().endsWith(".jar"));
        assertEquals("PK-jar-bytes", new String(Files.readAllBytes(jar.toPath()), StandardCharsets.ISO_8859_1));
        assertEquals(784887151000L, jar.lastModified());
        assertEquals(mAccess.getConfigJarDownloadPath(), mRequests.get(0).get("path"));
        jar.delete();

        // 404 means no jar and gives null; another error status such as 503 throws with the status
        // in its message.
        mAnswer = (exchange, call) -> send(exchange, 404, "");
        assertNull(mAccess.downloadConfigJar(mContact, mCaller));
        mAnswer = (exchange, call) -> send(exchange, 503, "");
        try {
            mAccess.downloadConfigJar(mContact, mCaller);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Received status 503"));
        }
    }

    @Test
    public void postGoesToHttpsWhenPreferredAndNeedsAnHttpPortOtherwise() throws Exception {
        // With preferHttps and both ports set, the post goes to https on the https port; otherwise
        // to http on the http port, and an http port of 0 is rejected even when an https port
        // exists.
        mAccess.setPreferHttps(true);
        ServerContactInfo both = new ServerContactInfo("127.0.0.1", 8080, 8443);
        assertEquals("https://127.0.0.1:8443/p", mAccess.createPostForPath(both, "/p").getURI().toString());
        mAccess.setPreferHttps(false);
        assertEquals("http://127.0.0.1:8080/p", mAccess.createPostForPath(both, "/p").getURI().toString());
        try {
            mAccess.createPostForPath(new ServerContactInfo("127.0.0.1", 0, 8443), "/p");
            fail();
        } catch (IllegalArgumentException e) {
            // no http port
        }
    }
}
