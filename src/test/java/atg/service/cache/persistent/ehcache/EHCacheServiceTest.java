/*
 * Tests an Ehcache-backed cache service run as a Nucleus component beside a periodic maintenance
 * service. The cacheService helper writes both property files, appends each test's settings,
 * starts a fresh Nucleus and returns the service. Tests then fetch EHCache wrappers by name to
 * check parsing of settings, statistics, listener adapters, expiry, disk persistence across a
 * restart and the admin page. Per-cache settings arrive as comma-separated name.property=value
 * pairs in cacheConfig.
 */
package atg.service.cache.persistent.ehcache;

import static org.junit.Assert.*;

import atg.nucleus.NucleusTestCase;
import atg.service.cache.persistent.CacheElement;
import atg.service.cache.persistent.CacheListener;
import atg.service.cache.persistent.CachePeriodicService;
import atg.service.cache.persistent.CacheService;
import atg.service.cache.persistent.CacheServiceListener;
import atg.service.cache.persistent.Statistics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.IntStream;

import net.sf.ehcache.Element;

import org.junit.Test;

public class EHCacheServiceTest extends NucleusTestCase {

    private EHCacheService cacheService(String... pLines) throws Exception {
        // A short schedulePeriod lets the expiry test see maintenance run within waitFor's
        // ten-second limit.
        component("/services/CachePeriodicService", "$class=" + CachePeriodicService.class.getName(),
                "schedulePeriod=100");
        List<String> lines = new ArrayList<String>(Arrays.asList("$class=" + EHCacheService.class.getName(),
                "cachePeriodicService=/services/CachePeriodicService"));
        lines.addAll(Arrays.asList(pLines));
        component("/services/CacheService", lines.toArray(new String[0]));
        // startNucleus shuts down any running Nucleus first, so each call of this helper builds
        // both components anew.
        return (EHCacheService) startNucleus().resolveName("/services/CacheService");
    }

    @Test
    public void startCreatesTheInitialCachesWithTheirSettings() throws Exception {
        // items:orders makes items take the orders.* entries, which is why items gets
        // maxElementsInMemory 2 and time to live 30 though no items.* key exists.
        EHCacheService service = cacheService("initialCacheNames=orders,items:orders",
                "cacheConfig=orders.maxElementsInMemory=2,orders.eternal=false,orders.timeToLiveSeconds=30,"
                        + "orders.diskPersistent=maybe,orders.noSuchSetting=1",
                "defaultMaxElementsInMemory=50");

        assertEquals(new HashSet<String>(Arrays.asList("orders", "items")),
                new HashSet<String>(Arrays.asList(service.getCacheNames())));
        EHCache items = (EHCache) service.getCache("items");
        assertEquals(2, items.getMaxElementsInMemory());
        assertFalse(items.isEternal());
        assertEquals(30, items.getTimeToLiveSeconds());
        // the bad value and the unknown property are skipped; the rest still applies
        assertFalse(items.isDiskPersistent());

        final List<String> events = new ArrayList<String>();
        service.addCacheServiceListener(new CacheServiceListener() {
            public void cacheServiceInitialized(CacheService pService) { }
            public void cacheServiceDisposed(CacheService pService) { }
            public void cacheAdded(CacheService pService, String pCacheName) { events.add("added " + pCacheName); }
            public void cacheRemoved(CacheService pService, String pCacheName) { events.add("removed " + pCacheName); }
        });
        EHCache fresh = (EHCache) service.getOrCreateCache("fresh");
        // A cache made on demand with no cacheConfig entries takes defaultMaxElementsInMemory (50)
        // and is eternal.
        assertEquals(50, fresh.getMaxElementsInMemory());
        assertTrue(fresh.isEternal());
        // A second getOrCreateCache returns the existing cache, and the events list below shows
        // only one added event for it.
        assertSame(fresh, service.getOrCreateCache("fresh"));
        service.removeCache("fresh");
        assertNull(service.getCache("fresh"));
        assertEquals(Arrays.asList("added fresh", "removed fresh"), events);
    }

    @Test
    public void cacheUseCountsStatisticsAndInvalidates() throws Exception {
        // Guaranteed maps to accuracy 2; the next test shows None mapping to 0 and BEST EFFORT to
        // 1.
        EHCacheService service = cacheService("initialCacheNames=orders", "defaultStatisticsAccuracy=Guaranteed",
                "cacheConfig=orders.eternal=false,orders.timeToLiveSeconds=60,orders.timeToIdleSeconds=40");
        EHCache orders = (EHCache) service.getCache("orders");
        assertEquals(2, orders.getStatisticsAccuracy());

        orders.put("a", "1");
        orders.put("b", "2");
        assertEquals("1", orders.get("a"));
        assertNull(orders.get("missing"));
        assertEquals("2", orders.getQuiet("b"));
        CacheElement element = orders.getCacheElement("a");
        assertEquals(60, element.getTimeToLiveSeconds());
        assertEquals(40, element.getTimeToIdleSeconds());
        assertFalse(element.isEternal());
        assertTrue(element.statisticsAsString(null).toString().startsWith("timeToLiveSeconds:60, timeToIdleSeconds:40"));
        // formatted on several threads at once, each element's dates stay its own
        EHCacheElement dated = new EHCacheElement(new Element("x", "y", 1, 0L, 946684800000L, 0L, 1893456000000L, 0L));
        String expected = dated.statisticsAsString(null).toString();
        assertTrue(IntStream.range(0, 20000).parallel().allMatch(i -> dated.statisticsAsString(null).toString().equals(expected)));

        Statistics stats = orders.getStatistics();
        // The counts cover the reads above; the single miss is the lookup of "missing".
        assertEquals(2, stats.getCacheHits());
        assertEquals(1, stats.getMisses());
        assertTrue(orders.remove("b"));
        assertNull(orders.get("b"));

        // While invalidation is disabled, invalidate(false) returns false and keeps entries; once
        // enabled again it returns true and clears a.
        orders.setDisableInvalidation(true);
        assertFalse(orders.invalidate(false));
        assertEquals("1", orders.get("a"));
        orders.setDisableInvalidation(false);
        assertTrue(orders.invalidate(false));
        assertNull(orders.get("a"));
    }

    @Test
    public void statisticsAccuracyNamesAndUnknownValue() throws Exception {
        EHCacheService service = cacheService("defaultStatisticsAccuracy=None", "initialCacheNames=orders");
        assertEquals(0, ((EHCache) service.getCache("orders")).getStatisticsAccuracy());
        assertEquals(1, service.getStatisticsAccuracyInt("BEST EFFORT"));
        // An accuracy name that matches nothing falls back to 1, the same as BEST EFFORT.
        assertEquals(1, service.getStatisticsAccuracyInt("sometimes"));
    }

    /**
     * Logs each callback as a short string, so a test can compare the exact order of events.
     */
    private static CacheListener recorder(final List<String> pHeard) {
        return new CacheListener() {
            public void notifyElementAdded(CacheElement pElement) { pHeard.add("added " + pElement.getKey()); }
            public void notifyElementUpdated(CacheElement pElement) { pHeard.add("updated " + pElement.getKey()); }
            public void notifyElementRemoved(CacheElement pElement) { pHeard.add("removed " + pElement.getKey()); }
            public void notifyElementEvicted(CacheElement pElement) { pHeard.add("evicted " + pElement.getKey()); }
            public void notifyRemoveAll() { pHeard.add("removeAll"); }
            public void notifyListenerDispose() { pHeard.add("dispose"); }
        };
    }

    @Test
    public void listenersHearChangesUntilTheLastIsRemoved() throws Exception {
        EHCache orders = (EHCache) cacheService("initialCacheNames=orders").getCache("orders");
        List<String> heard = new ArrayList<String>();
        CacheListener listener = recorder(heard);
        // Counts the Ehcache-level listeners before adding ours, so the check after removal proves
        // the adapter registered for it was taken out again.
        int adapters = orders.getEhcache().getCacheEventNotificationService().getCacheEventListeners().size();
        assertTrue(orders.addCacheListener(listener));
        orders.put("k", "v1");
        orders.put("k", "v2");
        orders.remove("k");
        orders.removeAll();
        // Two puts on one key give added then updated; removeAll is reported as one removeAll
        // event, not one per key.
        assertEquals(Arrays.asList("added k", "updated k", "removed k", "removeAll"), heard);

        assertTrue(orders.removeCacheListener(listener));
        assertEquals(adapters, orders.getEhcache().getCacheEventNotificationService().getCacheEventListeners().size());
        orders.put("k", "v3");
        // The list still holds 4 entries after this put, so the removed listener hears nothing
        // more.
        assertEquals(4, heard.size());
    }

    @Test
    public void periodicMaintenanceExpiresElementsNobodyReads() throws Exception {
        // With a one-second time to live and no later reads, the test counts on periodic
        // maintenance to drop the element within waitFor's ten seconds.
        final EHCache orders = (EHCache) cacheService("initialCacheNames=orders",
                "cacheConfig=orders.eternal=false,orders.timeToLiveSeconds=1").getCache("orders");
        orders.put("k", "v");
        assertEquals(1, orders.getMemoryStoreSize());
        assertTrue(waitFor(() -> orders.getMemoryStoreSize() == 0));
    }

    @Test
    public void diskPersistentCacheSurvivesARestart() throws Exception {
        String dir = new File(mFolder.getRoot(), "caches").getPath();
        // Only kept is disk persistent; plain shares the base directory but is expected to come
        // back empty.
        String[] settings = { "cacheBaseDirectory=" + dir, "initialCacheNames=kept,plain",
                "cacheConfig=kept.diskPersistent=true,kept.overflowToDisk=true" };
        EHCacheService service = cacheService(settings);
        EHCache kept = (EHCache) service.getCache("kept");
        kept.put("k", "v");
        // The display name lives on the wrapper, so seeing it after the restart shows the
        // wrapper's own settings are saved with the data.
        kept.setDisplayName("Kept cache");
        ((EHCache) service.getCache("plain")).put("k", "v");
        // Shutting down and calling startNucleus models a restart that reuses the same property
        // files and cache directory.
        mNucleus.shutdown();

        service = (EHCacheService) startNucleus().resolveName("/services/CacheService");
        kept = (EHCache) service.getCache("kept");
        assertEquals("v", kept.get("k"));
        assertEquals("Kept cache", kept.getDisplayName());
        List<String> heard = new ArrayList<String>();
        // A listener added to the restored cache is expected to hear both events on the new key.
        kept.addCacheListener(recorder(heard));
        kept.put("n", "v");
        kept.remove("n");
        assertEquals(Arrays.asList("added n", "removed n"), heard);
        assertNull(((EHCache) service.getCache("plain")).get("k"));
    }

    @Test
    public void unreadableOrMissingSerializedCacheGivesAFreshWrapper() throws Exception {
        String dir = new File(mFolder.getRoot(), "caches").getPath();
        EHCacheService service = cacheService("cacheBaseDirectory=" + dir);
        // Serialized wrapper data is read from this directory as name.ser; the directory may not
        // exist yet, hence mkdirs.
        File serDir = new File(service.getComponentSpecificCacheDirectory());
        serDir.mkdirs();
        Files.write(new File(serDir, "broken.ser").toPath(), "not a cache".getBytes(StandardCharsets.UTF_8));
        // A file that is not serialized data and a file that does not exist both give null, not an
        // exception.
        assertNull(service.deserializeCacheData("broken", serDir.getPath()));
        assertNull(service.deserializeCacheData("absent", serDir.getPath()));

        // Once broken is marked disk persistent, getOrCreateCache must cope with the unreadable
        // file and is expected to build a wrapper with no display name and invalidation enabled.
        service.getCacheConfig().put("broken.diskPersistent", "true");
        EHCache broken = (EHCache) service.getOrCreateCache("broken");
        assertNull(broken.getDisplayName());
        assertFalse(broken.isDisableInvalidation());
    }

    @Test
    public void cachesComeFromTheConfigurationFile() throws Exception {
        configFile("services/ehcache.xml", "<ehcache>",
                "<defaultCache maxElementsInMemory=\"10\" eternal=\"true\" overflowToDisk=\"false\"/>",
                "<cache name=\"fromFile\" maxElementsInMemory=\"7\" eternal=\"true\" overflowToDisk=\"false\"/>",
                "</ehcache>");
        EHCacheService service = cacheService("configurationFile=services/ehcache.xml", "initialCacheNames=extra");
        assertTrue(Arrays.asList(service.getCacheNames()).containsAll(Arrays.asList("fromFile", "extra")));
        assertEquals(7, ((EHCache) service.getCache("fromFile")).getMaxElementsInMemory());
        // extra is not in the file, so it takes 10 from the file's defaultCache.
        assertEquals(10, ((EHCache) service.getCache("extra")).getMaxElementsInMemory());
        // stopped and started again, the service wraps the file's caches anew
        service.doStopService();
        service.doStartService();
        assertEquals(7, ((EHCache) service.getCache("fromFile")).getMaxElementsInMemory());
        service.doStopService();
    }

    @Test
    public void adminPageTogglesInvalidation() throws Exception {
        // /Initial lists the service among initialServices; after mNucleus.start(0) the admin page
        // is fetched under /nucleus followed by the component path.
        component("/Initial", "initialServices=/services/CacheService");
        EHCacheService service = cacheService("initialCacheNames=orders");
        mNucleus.start(0);
        String page = new String(http("GET", "/nucleus/services/CacheService", null), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("orders") && page.contains("value=\"Disable Invalidation\""));

        // A form post of disableInvalidation=orders flips that cache's flag; the page then offers
        // the opposite button and the cache reports invalidation disabled.
        page = new String(http("POST", "/nucleus/services/CacheService", "disableInvalidation=orders"), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("value=\"Enable Invalidation\""));
        assertTrue(((EHCache) service.getCache("orders")).isDisableInvalidation());
    }
}
