// Stand-in for the component container, and the program's start. It makes each component from
// "<dir><path>.properties" along its config path (a later directory overriding an earlier one key
// by key), sets its properties, starts it, resolves /Initial's initialServices at start, serves
// each component's admin servlet at /nucleus/<path> and each FileGenerator at /file/<path>, and on
// shutdown stops the services registered with ClassLoaderService.
package atg.nucleus;

import atg.beans.DynamicBeans;
import atg.servlet.ServletUtil;
import atg.servlet.file.FileGenerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class Nucleus {
    private static Nucleus sGlobalNucleus;

    private final String[] mConfigPathNames;
    private final ConfigurationFinder mConfigurationFinder;
    private final Map<String, Object> mComponents = new HashMap<String, Object>();
    private Server mServer;

    public Nucleus(String... pConfigPath) {
        List<String> dirs = new ArrayList<String>();
        for (String path : pConfigPath) {
            for (String dir : path.split(File.pathSeparator)) {
                dirs.add(new File(dir).getAbsolutePath());
            }
        }
        mConfigPathNames = dirs.toArray(new String[0]);
        mConfigurationFinder = new ConfigurationFinder(mConfigPathNames);
        sGlobalNucleus = this;
    }

    public static Nucleus getGlobalNucleus() {
        return sGlobalNucleus;
    }

    public String[] getConfigPathNames() {
        return mConfigPathNames;
    }

    public ConfigurationFinder getConfigurationFinder() {
        return mConfigurationFinder;
    }

    /** Returns the component at pName, made and started on first use; null when it cannot be made. */
    public synchronized Object resolveName(String pName) {
        String name = pName.startsWith("/") ? pName : "/" + pName;
        Object component = mComponents.get(name);
        if (component != null) {
            return component;
        }
        PropertyConfiguration cfg = mConfigurationFinder.findConfiguration(name, false, null, null);
        if (cfg == null) {
            log("No configuration for component " + name, null);
            return null;
        }
        try {
            component = createComponent(name, cfg);
        } catch (Exception e) {
            log("Error creating component " + name, e);
            component = null;
        }
        if (component == null) {
            mComponents.remove(name);
            log("Could not create component " + name, null);
        }
        return component;
    }

    private Object createComponent(String pName, PropertyConfiguration pConfiguration) throws Exception {
        Properties props = pConfiguration.getProperties();
        String factoryPath = props.getProperty("$instanceFactory");
        Object component;
        if (factoryPath != null) {
            InstanceFactory factory = (InstanceFactory) resolveName(factoryPath.trim());
            component = (factory == null) ? null : factory.createInstance(this, pConfiguration, null, null);
        } else {
            String className = props.getProperty("$class");
            component = (className == null) ? null : SubClasser.Utilities.createInstanceUsingSubClasser(null,
                    Class.forName(className.trim()), this, pConfiguration, null);
        }
        if (component == null) {
            return null;
        }
        // $scope is never read, so every component stays here as one shared instance per path,
        // while the platform's Nucleus makes session- and request-scoped components once per
        // session or request.
        mComponents.put(pName, component);
        if (component instanceof GenericService) {
            ((GenericService) component).setNucleus(this);
            ((GenericService) component).setAbsoluteName(pName);
        }
        for (String key : props.stringPropertyNames()) {
            if (!key.startsWith("$")) {
                try {
                    DynamicBeans.setPropertyValueFromString(component, key, props.getProperty(key).trim());
                } catch (Exception e) {
                    log("Unable to set property " + key + " of " + pName, e);
                }
            }
        }
        if (component instanceof GenericService) {
            try {
                ((GenericService) component).doStartService();
            } catch (ServiceException se) {
                log("Unable to start service " + pName, se);
            }
        }
        return component;
    }

    /**
     * Resolves the components listed in initialServices of /Initial and serves HTTP on 127.0.0.1 at
     * pHttpPort (0 takes a free port).
     */
    public void start(int pHttpPort) throws Exception {
        PropertyConfiguration initial = mConfigurationFinder.findConfiguration("/Initial", false, null, null);
        if (initial != null && initial.getProperties().getProperty("initialServices") != null) {
            for (String path : initial.getProperties().getProperty("initialServices").split(",")) {
                if (!path.trim().isEmpty()) {
                    resolveName(path.trim());
                }
            }
        }
        // The platform's Nucleus runs no HTTP server of its own; its component pages are served by
        // the application server that hosts it.
        mServer = new Server();
        ServerConnector connector = new ServerConnector(mServer);
        connector.setHost("127.0.0.1");
        connector.setPort(pHttpPort);
        mServer.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new NucleusServlet()), "/*");
        mServer.setHandler(context);
        mServer.start();
    }

    public int getHttpPort() {
        return ((ServerConnector) mServer.getConnectors()[0]).getLocalPort();
    }

    /** Stops serving HTTP and stops the services registered with ClassLoaderService, last first. */
    public void shutdown() {
        if (mServer != null) {
            try {
                mServer.stop();
            } catch (Exception e) {
                log("Unable to stop the HTTP server", e);
            }
            mServer = null;
        }
        ClassLoaderService.stopRegisteredServices();
    }

    private void log(String pMessage, Throwable pThrowable) {
        System.out.println("**** error\tNucleus\t" + pMessage);
        if (pThrowable != null) {
            pThrowable.printStackTrace(System.out);
        }
    }

    class NucleusServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest pRequest, HttpServletResponse pResponse)
                throws ServletException, IOException {
            String path = pRequest.getPathInfo();
            ServletUtil.setCurrentRequest(pRequest);
            try {
                Object component = null;
                if (path != null && path.startsWith("/nucleus/")) {
                    component = resolveName(path.substring("/nucleus".length()));
                    if (component instanceof GenericService) {
                        ((GenericService) component).getAdminServlet().service(pRequest, pResponse);
                        return;
                    }
                } else if (path != null && path.startsWith("/file/")) {
                    component = resolveName(path.substring("/file".length()));
                    if (component instanceof FileGenerator) {
                        FileGenerator generator = (FileGenerator) component;
                        pResponse.setContentType(generator.getContentType());
                        pResponse.setHeader("Content-Disposition", "attachment; filename=\"" + generator.getFileName() + "\"");
                        if (generator.getHeaders() != null) {
                            generator.getHeaders().forEach(pResponse::setHeader);
                        }
                        generator.generateFile(pRequest, pResponse);
                        return;
                    }
                }
                pResponse.sendError(HttpServletResponse.SC_NOT_FOUND, "No component at " + path);
            } finally {
                ServletUtil.setCurrentRequest(null);
            }
        }
    }

    /** Starts the Nucleus on the config path given as arguments; the HTTP port is the system property nucleus.httpPort (8080). */
    public static void main(String[] pArgs) throws Exception {
        Nucleus nucleus = new Nucleus(pArgs.length == 0 ? new String[] { "example/config" } : pArgs);
        Runtime.getRuntime().addShutdownHook(new Thread(nucleus::shutdown));
        nucleus.start(Integer.getInteger("nucleus.httpPort", 8080));
        System.out.println("Nucleus serving http://127.0.0.1:" + nucleus.getHttpPort() + "/nucleus/<component path>");
        nucleus.mServer.join();
    }
}
