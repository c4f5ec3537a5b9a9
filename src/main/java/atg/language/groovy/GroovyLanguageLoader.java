package atg.language.groovy;

import atg.core.util.StringUtils;
import atg.nucleus.Configuration;
import atg.nucleus.GenericService;
import atg.nucleus.InstanceFactory;
import atg.nucleus.InstanceFactoryException;
import atg.nucleus.Nucleus;
import atg.nucleus.PropertyConfiguration;
import atg.nucleus.ServiceException;
import atg.nucleus.SubClasser;

import groovy.lang.Binding;
import groovy.lang.GroovyObject;
import groovy.util.GroovyScriptEngine;
import groovy.util.ResourceException;
import groovy.util.ScriptException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * This implementation of InstanceFactory provides dynamic language support for
 * Groovy.
 * 
 * It should only be used when creating Nucleus components.
 * 
 * *.properties settings:
 * 
 * <pre>
 * <code>
 *  $class=GroovyExample
 * </code>
 * </pre>
 * 
 * <pre>
 * <code>
 * Or:
 * </code>
 * </pre>
 * 
 * <pre>
 * <code>
 *  $script=msg.groovy
 * </code>
 * </pre>
 * 
 */
public class GroovyLanguageLoader extends GenericService implements InstanceFactory {
    /**
     * Identifies the source revision of this class; it is not read by the loader itself.
     */
    public static final String CLASS_VERSION = "$Id: //product/DAS/version/10.0.3/Java/atg/language/groovy/GroovyLanguageLoader.java#2 $$Change: 651448 $";

    /**
     * Name of the Groovy method invoked on the new instance by copyState, passing the previous
     * instance.
     */
    public static final String COMPONENT_RELOAD_METHOD = "onComponentReload";
    /**
     * Property key naming a script path to run; createInstance checks it before the class key.
     */
    public static final String SCRIPT_KEY = "$script";
    /**
     * Property key naming the class to load; createScript also overwrites it with the class of the
     * object a script returns.
     */
    public static final String CLASS_KEY = "$class";
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    private GroovyScriptEngine mGroovyScriptEngine;
    private boolean mReloadable = true;
    private String[] mAdditionalScriptDirs;
    private String[] mScriptDirs;    

    /**
     * Sets whether groovy classes are re-loadable.
     */
    public void setReloadable(boolean pReloadable) {
        mReloadable = pReloadable;
    }
    
    /**
     * Sets the additional directories to check for groovy scripts.
     */
    public void setAdditionalScriptDirs(String[] pDirs) {
        mAdditionalScriptDirs = pDirs;
    }
    
    /**
     * Returns the additional directories to check for 
     * groovy scripts.
     */
    public String[] getAdditionalScriptDirs() {
        // Never returns null, so buildScriptDirs can pass the result straight to Arrays.asList.
        return (mAdditionalScriptDirs==null)? EMPTY_STRING_ARRAY: mAdditionalScriptDirs;
    }

    /**
     * Returns the directories to check for groovy scripts.
     * 
     * The directories are built from nucleus ConfigPathNames and additionalScriptDirs
     */
    public String[] getScriptDirs() {
        // Empty until doStartService has built the directories.
        return (mScriptDirs==null)? EMPTY_STRING_ARRAY: mScriptDirs;
    }
    
    /**
     * Builds the directories to check for groovy scripts.
     * 
     * Includes nucleus ConfigPathNames and additionalScriptDirs, in reverse order
     */
    protected String[] buildScriptDirs(Nucleus pNucleus) {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and cannot
        // take addAll.
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(pNucleus.getConfigPathNames()));
        list.addAll(Arrays.asList(getAdditionalScriptDirs()));
        // Reversed so the last directories win. For example, config path [a, b] plus additional
        // [c] gives [c, b, a].
        Collections.reverse(list);
        return list.toArray(new String[list.size()]);
    }

    
    //---------------------------------------
    /**
     * Creates any groovy resources
     * 
     * @beaninfo description: Creates any groovy resources
     */
    @Override
    public synchronized void doStartService() throws ServiceException {
        // Guard so a restart keeps the existing engine and its loaded classes; the directories are
        // built only once.
        if (mGroovyScriptEngine == null) {
            try {
                vlogInfo("Starting Groovy language support");
                
                mScriptDirs = buildScriptDirs(Nucleus.getGlobalNucleus());
                mGroovyScriptEngine = new GroovyScriptEngine( getScriptDirs() );
                
                // add in all the script directories
                for (String path :  mScriptDirs) {
                    mGroovyScriptEngine.getGroovyClassLoader().addClasspath(path);
                }
            } catch (IOException ioe) {
                // Logs the Nucleus config path names rather than the full directory list, so
                // additional directories do not appear in this message.
                vlogError(ioe, "Unable to create GroovyScriptEngine() using config path names: "
                        + Arrays.toString(Nucleus.getGlobalNucleus().getConfigPathNames()));
                throw new ServiceException("Unable to initialize Groovy Support", ioe);
            }
        }
    }

    
    //---------------------------------------
    /**
     * @return the GroovyScriptEngine
	 */
	public GroovyScriptEngine getGroovyScriptEngine() {
		return mGroovyScriptEngine;
	}

	
    //---------------------------------------
	/**
     * Creates a new instance of a class or groovy script
     * 
	 * @param pNucleus The Nucleus object 
	 * @param pPropertyConfiguration Represents config data for the component
	 *        being created
	 * @param pSubClasser Optional SubClasser, should be null if using
	 *        $script, throws warning if so.
	 * @param pPreviousInstance Optional previous instance
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Object createInstance(  Nucleus               pNucleus, 
                                   PropertyConfiguration pPropertyConfiguration, 
                                   SubClasser            pSubClasser,
                                   Object                pPreviousInstance) 
	throws InstanceFactoryException {
        Object newInstance = null;
        String groovyScript = pPropertyConfiguration.getProperties().getProperty(SCRIPT_KEY);
        String className = pPropertyConfiguration.getProperties().getProperty(CLASS_KEY);

        boolean hasScript = !StringUtils.isBlank(groovyScript);
        // A Class as the previous instance counts as a class request even when $class is blank.
        boolean hasClass = !StringUtils.isBlank(className) || pPreviousInstance instanceof Class;

        // There currently is not a sensible use case for a desired  
        // subclasser to be specified with the $script tag, although there 
        // is with the $class tag
        if (hasScript) {
            // The script produces the instance itself, so a SubClasser cannot be applied; it is
            // only reported.
            if (pSubClasser != null) {
                vlogWarning("Cannot use specified SubClasser {0} because scripts return instances", pSubClasser);
            }
            try {
                // When a script is given, it takes precedence and $class is never consulted on
                // this call.
                return createScript(groovyScript, pNucleus, pPropertyConfiguration, pPreviousInstance);  
            } catch (Throwable tt) {
                vlogError(tt, "Error loading groovy script: \"{0}\"", groovyScript);
                // Failures are logged and yield null rather than an InstanceFactoryException.
                return newInstance;
            }
        } // end if

        if (hasClass) {
            try {
                // trim() throws if className is null, which happens when hasClass came only from a
                // Class previous instance; the catch below logs that case and null is returned.
                className = className.trim();
                Class clz = loadClass(className, pNucleus, pPropertyConfiguration);
                if (clz != null) {
                    // Creation goes through the SubClasser utility, so instantiateClass is not
                    // used on this path.
                    newInstance = SubClasser.Utilities.createInstanceUsingSubClasser(pSubClasser, clz,
                                                pNucleus, pPropertyConfiguration, pPreviousInstance);
                }
            } catch (Throwable tt) {
                tt.printStackTrace();
                vlogError(tt, "Error loading groovy class: \"{0}\"", className);
            } 
        } // end if
        
        return newInstance;
	}

    /**
     * Invokes onComponentReload(Object) method with previous instance. Returns
     * false if the method throws, true otherwise.
     */
	@Override
	public boolean copyState(Nucleus pNucleus, PropertyConfiguration pPropertyConfiguration,
	                         Object pNewInstance, Object pPreviousInstance) {
	    
        // Non-Groovy instances need no state copy and always report success.
        if (pNewInstance instanceof GroovyObject) {
            try {
                GroovyObject gobj = (GroovyObject)pNewInstance;
                gobj.invokeMethod(COMPONENT_RELOAD_METHOD, new Object[] {pPreviousInstance});
            } catch (Throwable tt) {
                if (isLoggingDebug()) {
                    // Failures, including a missing onComponentReload method, are logged only at
                    // debug level and reported as false.
                    logDebug("Error invoking method \"onComponentReload\"", tt);
                }
                return false;
            }
        }
        return true;
	}

    //---------------------------------------
	/**
     * Returns whether the underlying groovy scripts should get reloaded if they
     * have changed.
	 * @return whether groovy classes are re-loadable
	 */
	public boolean isReloadable() {
		return mReloadable;
	}
	
	/**
	 * Returns whether the component is re-loadable: true if it has a property
	 * configuration whose scope is not "request".
	 * @param pComponentName input pComponentName
	 * @return whether the component is re-loadable
	 */
	public boolean isReloadable(String pComponentName) {
	    Configuration cfg = Nucleus.getGlobalNucleus()
	                               .getConfigurationFinder()
	                               .findConfiguration(pComponentName, false, null, null);
        vlogDebug("isReloadable() pComponentName: \"{0}\", cfg: \"{1}\"", pComponentName, cfg);
	    // Only property configurations carry a scope; any other kind of configuration, or none
	    // found, is treated as not reloadable.
	    if (cfg instanceof PropertyConfiguration) {
	        PropertyConfiguration pc = (PropertyConfiguration)cfg;
	        return !("request".equals(pc.getScope()));
	    }
		return false;
	}

	
	//---------------------------------------
	/**
	 * Creates and runs a groovy script.
	 * 
	 * @param pScriptName The name of the script to run.
	 * @param pNucleus The Nucleus that the script will get it's config from
	 * @param pPropertyConfiguration The property config that controls how the class is  instantiated
	 * @param pPreviousInstance Optional previous instance
	 * @return null unless the script return a value. If the script returns a
	 *         value, then that value gets back.
     * @throws ResourceException Thrown if there was an IO error with a script
     * @throws ScriptException Thrown if there was an error running a script
     * @throws InstantiationException Thrown if classes cannot be instantiated
     * @throws IllegalAccessException Thrown if a property can't be accessed.
	 */
	public Object createScript(String pScriptName, Nucleus pNucleus, 
	                              PropertyConfiguration pPropertyConfiguration, 
                                  Object pPreviousInstance) throws ResourceException, ScriptException, InstantiationException, IllegalAccessException {
        // A fresh binding per run, so variables from one component's script do not leak into
        // another's.
        Binding binding = new Binding();
        binding.setVariable("nucleus", pNucleus);
        binding.setVariable("previousInstance", pPreviousInstance);
        binding.setVariable("logger", this);
	    Object newInstance = getGroovyScriptEngine().run(pScriptName, binding);
	    if (newInstance != null) {
	        // Records the produced object's class under $class, which changes the configuration
	        // shared with later calls.
	        pPropertyConfiguration.getProperties().setProperty(CLASS_KEY, newInstance.getClass().getName());
	    }
        return newInstance;
	}
	
	//---------------------------------------
	/**
	 * 
     * @param pClassName The name of the class to load 
     * @param pNucleus The Nucleus that the class will get it's config from
     * @param pPropertyConfig The property config that controls how the class is  instantiated
	 * @return Class
	 * @throws ClassNotFoundException 
	 * @throws ResourceException 
	 */
    @SuppressWarnings("rawtypes")
    public Class loadClass(String pClassName, Nucleus pNucleus, PropertyConfiguration pPropertyConfig)
	       throws ResourceException, ClassNotFoundException, InstantiationException, ScriptException {
        GroovyScriptEngine gse = getGroovyScriptEngine();
        if (isReloadable()) {
            // Maps a dotted class name to a source path under the script roots. For example,
            // a.b.Foo becomes a/b/Foo.groovy on Unix.
            String fileName = pClassName.replace(".", ""+File.separatorChar) + ".groovy";
            vlogDebug("Checking for up-to-date source of \"{0}\"", fileName);
            // Run only for its side effect: the engine recompiles the source if it has changed, so
            // the loader then sees the current class.
            gse.createScript(fileName, new Binding());
        }
        // The class cache is used only when reloading is off, so reloadable classes are looked up
        // again on every call.
        Class clz = gse.getGroovyClassLoader().loadClass(pClassName, true, !isReloadable(), true);
        // A source file with the wrong package declaration still loads, but only a warning is
        // logged.
        if ((clz != null) && !pClassName.equals(clz.getName())) {
            vlogWarning("Loaded class \"{0}\" does not match specified class " +
                        " name \"{1}\". Ensure package is specified correctly in source.",
                        clz.getName(), pClassName);
        }
        return clz;
    }
	
    //---------------------------------------
	/**
	 * Invokes newInstance method on class.
	 * 
	 * @param pClass The Class to instantiate
     * @param pNucleus The Nucleus that the class will get it's config from
     * @param pPropertyConfig The property config that controls how the class is  instantiated
     * @return the new instance of the class.
     * @throws InstantiationException Thrown if the instance cannot be created
     * @throws IllegalAccessException Thrown if a property can't be accessed.
	 */
	@SuppressWarnings("rawtypes")
	public Object instantiateClass(Class pClass, Nucleus pNucleus, 
	                               PropertyConfiguration pPropertyConfig, 
                                   Object pPreviousInstance) throws InstantiationException, IllegalAccessException {
	    // Ignores the Nucleus, configuration and previous instance; only the no-argument
	    // constructor is used.
	    return pClass.newInstance();
	}

}
