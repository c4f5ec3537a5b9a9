/*
 * Tests a Nucleus instance factory that builds components from Groovy code in the config
 * directory. Each test writes property files and sources through the base class helpers, starts a
 * fresh Nucleus and resolves components by path. The @Before method has already written the
 * loader, the Greeter component and its source, so tests add only what they need. The reload test
 * calls createInstance and copyState on the loader directly, with a configuration taken from the
 * running Nucleus, so startNucleus must come first.
 */
package atg.language.groovy;

import static org.junit.Assert.*;

import atg.nucleus.NucleusTestCase;
import atg.nucleus.PropertyConfiguration;

import groovy.lang.GroovyObject;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class GroovyLanguageLoaderTest extends NucleusTestCase {

    /**
     * Source of the test component, one line per element; greet builds its answer from the
     * configured greeting, and onComponentReload sets greeting to the previous instance's greeting
     * plus '!' so a reload shows in the greeting.
     */
    private static final String[] GREETER = { "package example",
            "class Greeter extends atg.nucleus.GenericService {",
            "  String greeting; boolean started",
            "  void doStartService() { started = true }",
            "  String greet(String name) { \"$greeting, $name\" }",
            "  boolean onComponentReload(Object previous) { greeting = previous.greeting + '!'; true }",
            "}" };

    @Before
    public void loaderAndGreeter() throws Exception {
        component("/groovy/Loader", "$class=" + GroovyLanguageLoader.class.getName(), "reloadable=true");
        // The Greeter names the loader as its $instanceFactory, and its $class matches the package
        // and class declared in GREETER.
        component("/example/Greeter", "$class=example.Greeter", "$instanceFactory=/groovy/Loader", "greeting=Hello");
        configFile("example/Greeter.groovy", GREETER);
    }

    private GroovyLanguageLoader loader() {
        return (GroovyLanguageLoader) mNucleus.resolveName("/groovy/Loader");
    }

    private PropertyConfiguration config(String pPath) {
        return mNucleus.getConfigurationFinder().findConfiguration(pPath, false, null, null);
    }

    @Test
    public void groovyClassBecomesAConfiguredStartedComponent() throws Exception {
        // Resolving through startNucleus also checks that doStartService ran (started is true) and
        // that greeting came from the properties file.
        GroovyObject greeter = (GroovyObject) startNucleus().resolveName("/example/Greeter");
        assertEquals("example.Greeter", greeter.getClass().getName());
        assertEquals("Hello, you", greeter.invokeMethod("greet", new Object[] { "you" }));
        assertEquals(Boolean.TRUE, greeter.getProperty("started"));
        assertSame(greeter, mNucleus.resolveName("/example/Greeter"));
    }

    @Test
    public void scriptResultBecomesTheComponent() throws Exception {
        // The script's last expression is a list of three bindings, so the expected list shows
        // what each holds: the Nucleus, the fourth argument of createInstance, and the loader.
        configFile("scripts/make.groovy", "[nucleus, previousInstance, logger]");
        component("/example/Made", "$instanceFactory=/groovy/Loader", "$script=scripts/make.groovy");
        startNucleus();
        PropertyConfiguration cfg = config("/example/Made");
        List<?> made = (List<?>) loader().createInstance(mNucleus, cfg, null, "earlier");
        assertEquals(List.of(mNucleus, "earlier", loader()), made);
        // createInstance is expected to record the script result's class name as $class in the
        // configuration.
        assertEquals(made.getClass().getName(), cfg.getProperties().getProperty("$class"));
    }

    @Test
    public void editedSourceIsCompiledAgainAndStateCopied() throws Exception {
        GroovyObject first = (GroovyObject) startNucleus().resolveName("/example/Greeter");
        File source = configFile("example/Greeter.groovy",
                String.join("\n", GREETER).replace("\"$greeting, $name\"", "\"$greeting again, $name\""));
        // The modification time is moved ahead and a short sleep follows, so the loader sees a
        // changed source and compiles a new class instead of reusing the first one.
        source.setLastModified(System.currentTimeMillis() + 5000);
        Thread.sleep(300);

        GroovyObject second = (GroovyObject) loader().createInstance(mNucleus, config("/example/Greeter"), null, first);
        assertNotSame(first.getClass(), second.getClass());
        assertTrue(loader().copyState(mNucleus, config("/example/Greeter"), second, first));
        // "Hello! again, me" traces both changes: copyState ran onComponentReload, making greeting
        // "Hello" + "!", and the new class's greet adds " again".
        assertEquals("Hello! again, me", second.invokeMethod("greet", new Object[] { "me" }));
        // a Groovy object without onComponentReload
        assertFalse(loader().copyState(mNucleus, null, new groovy.util.Expando(), first));

        component("/example/PerRequest", "$class=example.Greeter", "$instanceFactory=/groovy/Loader", "$scope=request");
        // Only the component without $scope=request reports reloadable, though both share class
        // and factory.
        assertTrue(loader().isReloadable("/example/Greeter"));
        assertFalse(loader().isReloadable("/example/PerRequest"));
    }

    @Test
    public void sourcesThatFailYieldNoComponent() throws Exception {
        configFile("example/Broken.groovy", "package example", "class Broken {");
        component("/example/Broken", "$class=example.Broken", "$instanceFactory=/groovy/Loader");
        configFile("scripts/fail.groovy", "throw new IllegalStateException('no')");
        component("/example/Failing", "$instanceFactory=/groovy/Loader", "$script=scripts/fail.groovy");
        startNucleus();
        // A source that fails to compile and a script that throws both leave their path unresolved
        // rather than failing startNucleus.
        assertNull(mNucleus.resolveName("/example/Broken"));
        assertNull(mNucleus.resolveName("/example/Failing"));
    }
}
