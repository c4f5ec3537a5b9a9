/*
 * Tests multicast DNS discovery of cluster nodes with JmDNS on the loopback address. A broadcaster
 * component advertises a node through one JmDNS service, and a listener on a second JmDNS service
 * learns, resolves and forgets that node, telling CompletedServiceInfoListeners as it goes.
 * Discovery runs on JmDNS threads, so tests poll with waitFor. Other tests cover start and stop of
 * the JmDNS wrapper, a disabled broadcaster, trimming of advertised properties to 252 bytes, and
 * the admin page.
 */
package atg.service.jmdns;

import static org.junit.Assert.*;

import atg.nucleus.NucleusTestCase;
import atg.nucleus.ResolvingMap;

import java.io.IOException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.jmdns.JmDNS;

import org.junit.Test;

public class ClusterDiscoveryTest extends NucleusTestCase {
    private static final String TYPE = "_http._tcp.local.";

    private void jmdnsService(String pPath) throws IOException {
        component(pPath, "$class=" + JmdnsService.class.getName(), "inetAddress=127.0.0.1");
    }

    private void broadcaster(String pPath, String pJmdnsPath, String... pSettings) throws IOException {
        // serviceProperties is a comma-separated list of key=value pairs that the broadcaster
        // advertises as text properties.
        List<String> lines = new ArrayList<String>(List.of("$class=" + ClusterBroadcaster.class.getName(),
                "jmdnsServicePath=" + pJmdnsPath, "serviceType=" + TYPE, "serviceName=node-one", "servicePort=8850",
                "serviceProperties=atgVersion=10.0.3,isGroupClient=true,isGroupServer=false,adminPort=8830,serverDirectory=/opt/atg"));
        lines.addAll(List.of(pSettings));
        component(pPath, lines.toArray(new String[0]));
    }

    private ClusterListenerImpl listener() throws IOException {
        // The listener gets a JmDNS service of its own, so it hears the broadcaster as a separate
        // node would.
        jmdnsService("/cluster/ListenerJmdns");
        component("/cluster/Listener", "$class=" + ClusterListenerImpl.class.getName(),
                "jmdnsServicePath=/cluster/ListenerJmdns", "type=" + TYPE);
        // Called after startNucleus; the listener is first resolved here, from files written just
        // before.
        return (ClusterListenerImpl) mNucleus.resolveName("/cluster/Listener");
    }

    @Test
    public void jmdnsServiceStartsOnItsAddressAndClosesOnStop() throws Exception {
        jmdnsService("/cluster/Jmdns");
        JmdnsService service = (JmdnsService) startNucleus().resolveName("/cluster/Jmdns");
        JmDNS jmdns = service.getJmDNS();
        assertTrue(jmdns.getInterface().isLoopbackAddress());
        // Stopping is expected to close and clear the JmDNS instance, so getJmDNS returns null.
        service.doStopService();
        assertNull(service.getJmDNS());
    }

    @Test
    public void jmdnsServiceThatCannotStartStillStarts() throws Exception {
        JmdnsService service = new JmdnsService() {
            // createJmDNS is made to fail, showing that doStartService does not throw and leaves
            // no JmDNS behind.
            protected JmDNS createJmDNS() throws IOException {
                throw new SocketException("no multicast interface");
            }
        };
        service.doStartService();
        assertNull(service.getJmDNS());
    }

    @Test
    public void listenerLearnsResolvesAndForgetsABroadcastService() throws Exception {
        jmdnsService("/cluster/BroadcastJmdns");
        broadcaster("/cluster/Broadcaster", "/cluster/BroadcastJmdns");
        startNucleus();
        ClusterListenerImpl listener = listener();
        final List<String> heard = new ArrayList<String>();
        listener.addCompletedServiceInfoListener(new CompletedServiceInfoListener() {
            public void serviceResolved(ServiceInfoable pInfo) { heard.add("resolved " + pInfo.getName()); }
            public void serviceRemoved(ServiceInfoable pInfo) { heard.add("removed " + pInfo.getName()); }
        });
        ClusterBroadcaster broadcaster = (ClusterBroadcaster) mNucleus.resolveName("/cluster/Broadcaster");

        assertTrue(waitFor(() -> listener.getKnownServiceInfoArray().length == 1));
        ServiceInfoable info = listener.getKnownServiceInfoArray()[0];
        assertEquals("node-one", info.getName());
        assertEquals(8850, info.getPort());
        assertEquals("/opt/atg", info.getPropertyString("serverDirectory"));
        assertEquals(List.of("node-one"), listener.getKnownServiceNames());
        assertTrue(waitFor(() -> heard.contains("resolved node-one")));

        ((JmdnsService) mNucleus.resolveName("/cluster/BroadcastJmdns")).doStopService();
        assertTrue(waitFor(() -> listener.getKnownServiceNames().isEmpty()));
        assertTrue(heard.contains("removed node-one"));
    }

    @Test
    public void disabledBroadcasterAdvertisesNothing() throws Exception {
        jmdnsService("/cluster/BroadcastJmdns");
        broadcaster("/cluster/Broadcaster", "/cluster/BroadcastJmdns", "enabled=false");
        startNucleus().resolveName("/cluster/Broadcaster");
        JmDNS jmdns = ((JmdnsService) mNucleus.resolveName("/cluster/BroadcastJmdns")).getJmDNS();
        // list waits up to 1500 ms for answers; a disabled broadcaster leaves no service of the
        // type.
        assertEquals(0, jmdns.list(TYPE, 1500).length);
    }

    @Test
    public void servicePropertiesAreCutToFit252Bytes() throws Exception {
        ClusterBroadcaster broadcaster = new ClusterBroadcaster();
        ResolvingMap props = new ResolvingMap();
        // A 300-character key leaves no room for any value, so its value becomes just "...";
        // adminPort is short and kept as is.
        String longKey = "k".repeat(300);
        props.put("atgVersion", "\u00e9".repeat(200));
        props.put(longKey, "value");
        props.put("adminPort", "8830");
        broadcaster.setServiceProperties(props);
        Properties result = broadcaster.getServicePropertiesAsProperties();

        String version = result.getProperty("atgVersion");
        // "atgVersion=" takes 11 bytes, leaving 241: 120 two-byte characters
        assertEquals("\u00e9".repeat(120) + "...", version);
        // The pair may pass 252 bytes only by the three dots added after the cut.
        assertTrue(("atgVersion=" + version).getBytes(StandardCharsets.UTF_8).length <= 252 + 3);
        assertEquals("...", result.getProperty(longKey));
        assertEquals("8830", result.getProperty("adminPort"));
    }

    @Test
    public void adminPageListsTheKnownServices() throws Exception {
        jmdnsService("/cluster/BroadcastJmdns");
        broadcaster("/cluster/Broadcaster", "/cluster/BroadcastJmdns");
        // /Initial starts the broadcaster and listener when start(0) runs, so the page can show
        // the known node with its port, properties and address.
        component("/Initial", "initialServices=/cluster/Broadcaster,/cluster/Listener");
        startNucleus();
        ClusterListenerImpl listener = listener();
        mNucleus.start(0);
        assertTrue(waitFor(() -> listener.getKnownServiceInfoArray().length == 1));
        String page = new String(http("GET", "/nucleus/cluster/Listener", null), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("node-one") && page.contains("8850") && page.contains("adminPort=8830")
                && page.contains("127.0.0.1"));
    }
}
