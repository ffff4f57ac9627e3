// Stand-in for the host's part: starts the plug-in's real components, binds their references and runs requests.
package standin.host;

import com.valbevan.fusionreactor.capi.IFRAPI;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.caps.IUxContributor;
import com.valbevan.fusionreactor.plugin.faconnector.FusionAnalyticsConnectorComponent;
import com.valbevan.fusionreactor.plugin.faconnector.internal.FACContributor;
import com.valbevan.fusionreactor.plugin.faconnector.internal.pages.AnalyticsSettings;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.ux.IUxPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;

/**
 * Usage: Host &lt;settings file&gt; &lt;request&gt;... where a request is toc, facdispatch.do?a=..., or analyticsSettings[?query].
 */
public class Host implements IConfiguration, IPluginPlatform {
    private final File settingsFile;
    private final Properties settings = new Properties();
    private final Path storage = Files.createTempDirectory("felix");
    final Felix framework;
    private final ComponentContext componentContext;
    private final FusionAnalyticsConnectorComponent component = new FusionAnalyticsConnectorComponent();
    final IPlugin plugin;
    private final FACContributor contributor = new FACContributor();
    private final AnalyticsSettings settingsPage = new AnalyticsSettings();

    public Host(File settingsFile) throws Exception {
        this.settingsFile = settingsFile;
        try (InputStream in = new FileInputStream(settingsFile)) {
            settings.load(in);
        }

        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, storage.toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        framework = new Felix(config);
        framework.start();
        BundleContext bundleContext = framework.getBundleContext();
        // Every method but getBundleContext returns null from this proxy, unlike a
        // ComponentContext supplied by declarative services, whose getProperties, for one, returns
        // the component's properties.
        componentContext = (ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ComponentContext.class },
                (proxy, method, args) -> method.getName().equals("getBundleContext") ? bundleContext : null);

        call(component, "bindFrapi", (IFRAPI) () -> this);
        call(component, "activate", componentContext);
        plugin = ((IPluginService) bundleContext.getService(
                bundleContext.getServiceReference(IPluginService.class.getName()))).getPlugin();
        plugin.init(this);

        call(contributor, "bindConfiguration", this);
        contributor.init(this);
        call(settingsPage, "bindConfiguration", this);
        call(settingsPage, "bindHttpFetcherService", new IHttpFetcherService() { });
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host(new File(args[0]));
        try {
            for (int i = 1; i < args.length; i++) {
                System.out.println("> " + args[i]);
                System.out.println(host.request(args[i]));
            }
        } finally {
            host.stop();
        }
    }

    public String request(String request) throws Exception {
        String[] nameAndQuery = request.split("\\?", 2);
        Map<String, String> parameters = new HashMap<>();
        for (String pair : nameAndQuery.length > 1 ? nameAndQuery[1].split("&") : new String[0]) {
            String[] keyAndValue = pair.split("=", 2);
            parameters.put(Formatter.urlUnEscape(keyAndValue[0]),
                    keyAndValue.length > 1 ? Formatter.urlUnEscape(keyAndValue[1]) : "");
        }

        String name = nameAndQuery[0];
        if (name.equals("toc")) {
            StringBuilder out = new StringBuilder();
            for (Object contribution : ((IUxContributor) plugin).getTocContributions()) {
                out.append(contribution).append('\n');
            }
            for (TOCElement element : contributor.getTocContributions()) {
                out.append(element).append('\n');
            }
            return out.toString();
        } else if (name.equals("facdispatch.do")) {
            IUxPage page = ((IUxContributor) plugin).getPage(parameters, new HashMap(), "admin",
                    getUxWebPath() + "/" + name, "GET");
            return page.getContentType() + "\n" + page.getContent();
        } else if (name.equals(call(settingsPage, "getPageUrlId"))) {
            settingsPage.setParameters(parameters);
            settingsPage.doCommand();
            return settingsPage.getPageString();
        }
        return "No page for " + request;
    }

    public void stop() throws Exception {
        call(component, "deactivate", componentContext);
        framework.stop();
        framework.waitForStop(0);
        Files.walk(storage).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
    }

    /**
     * Calls a protected method of a component, as declarative services do.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        // Only methods declared on the target's own class are searched, and the first one with a
        // matching name is invoked whatever its parameter types. Declarative services also look in
        // superclasses and choose a bind method by its parameter types.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public String getStringValue(String key) {
        return settings.getProperty(key);
    }

    public boolean getBooleanValue(String key) {
        return Boolean.parseBoolean(settings.getProperty(key));
    }

    /**
     * Stores each change under its dotted name (a form's fram__sendmode is fram.sendmode) and writes the file back.
     */
    public void applyChanges(Map changes) throws ConfigurationInvalidException {
        if (changes.containsValue(null)) {
            throw new ConfigurationInvalidException("A change has no value: " + changes);
        }
        for (Object change : changes.entrySet()) {
            Map.Entry entry = (Map.Entry) change;
            settings.setProperty(entry.getKey().toString().replace("__", "."), entry.getValue().toString());
        }
        try (OutputStream out = new FileOutputStream(settingsFile)) {
            settings.store(out, "Stand-in for the host's settings, saved by standin.host.Host");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean isAdministrativeManagerInstance() {
        return getBooleanValue("host.administrativeManagerInstance");
    }

    public String getUxWebPath() {
        return getStringValue("host.uxWebPath");
    }
}
