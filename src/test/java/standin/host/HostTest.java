/*
 * Runs the plug-in inside a Host built from a settings file and drives it with request strings. It
 * checks the OSGi service registration, the dispatch redirect, both tables of contents and the
 * settings page's load and save commands. start writes the defaults from
 * stubs/standin/host/settings.properties, plus any overrides, to a fresh temporary file. The save
 * tests reread that file to see what the plug-in stored. Every Host and Fram is kept in a list so
 * that the @After method stops it, even after a failed assertion.
 */
package standin.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.osgi.IPluginService;
import com.valbevan.fusionreactor.plugin.faconnector.FACContributor;
import com.valbevan.fusionreactor.toolkit.encrypt.Des;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import standin.fram.Fram;

public class HostTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so settings files never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<Host> hosts = new ArrayList<>();
    private final List<Fram> frams = new ArrayList<>();
    /**
     * Holds the file of the most recent start call; in a test that starts several hosts, saved()
     * reads only the last one's.
     */
    private File settingsFile;

    /**
     * Overrides are read as key, value pairs, so start("fruid", "fram-1") sets fruid to fram-1; an
     * odd count throws at overrides[i + 1].
     */
    private Host start(String... overrides) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("stubs/standin/host/settings.properties")) {
            settings.load(in);
        }
        for (int i = 0; i < overrides.length; i += 2) {
            settings.setProperty(overrides[i], overrides[i + 1]);
        }
        settingsFile = folder.newFile();
        try (OutputStream out = new FileOutputStream(settingsFile)) {
            settings.store(out, null);
        }
        // The host is recorded before it is returned so that stop() can shut it down whatever the
        // test does next.
        Host host = new Host(settingsFile);
        hosts.add(host);
        return host;
    }

    /**
     * Loads the file again on each call, so it reflects what the plug-in wrote after the latest
     * save.
     */
    private Properties saved() throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(settingsFile)) {
            settings.load(in);
        }
        return settings;
    }

    /**
     * Each server takes the same path and credentials that save sends; only the fruid varies, so a
     * test can make it clash with the host's own.
     */
    private int fram(String fruid) throws Exception {
        Fram fram = new Fram(0, "/fram", "restUser", "secret", fruid);
        frams.add(fram);
        return fram.getPort();
    }

    /**
     * The request names its parameters with double underscores; saveStoresATestedTarget expects
     * fram__sendmode to be stored as fram.sendmode, and the proxy flag under its dotted key as
     * well. The answer is parsed as a JSON object.
     */
    private static JSONObject save(Host host, int mode, int port, String password) throws Exception {
        return (JSONObject) JSONValue.parse(host.request("analyticsSettings?cmd=save&fram__sendmode=" + mode
                + "&fr__http__proxy__enabled__fa=false&fram_port=" + port + "&fram_path=/fram&fram_userName=restUser"
                + "&fram_password=" + password + "&fram_https=false"));
    }

    @After
    public void stop() throws Exception {
        for (Host host : hosts) {
            host.stop();
        }
        for (Fram fram : frams) {
            fram.stop();
        }
    }

    @Test
    public void pluginServiceIsRegisteredUntilDeactivate() throws Exception {
        Host host = start();
        BundleContext context = host.framework.getBundleContext();
        // Looks up the registered IPluginService through the framework's own bundle context.
        IPluginService service = (IPluginService) context.getService(
                context.getServiceReference(IPluginService.class.getName()));
        assertTrue(service.getPlugin() instanceof FACContributor);
        assertSame(host.plugin, service.getPlugin());

        List<Integer> frameworkStates = new ArrayList<>();
        // The filter limits the listener to IPluginService events, and it records the framework
        // state at the moment each one arrives.
        context.addServiceListener(event -> frameworkStates.add(host.framework.getState()),
                "(objectClass=" + IPluginService.class.getName() + ")");
        // The host is taken out of the list first, because it is stopped here and @After should
        // not stop it again.
        hosts.remove(host);
        host.stop();
        // Exactly one event is expected, and the framework was still ACTIVE when it came, so the
        // service is unregistered before the framework leaves that state.
        assertEquals(Arrays.asList(Bundle.ACTIVE), frameworkStates);
    }

    @Test
    public void dispatchRedirectsToTheFhtmlPage() throws Exception {
        Host host = start();
        // The answer is the content type, a newline and the body: a refresh to fhtml.cfm, where
        // a=facstatus has become mode=facStatus.
        assertEquals("text/html\n<html><head><meta http-equiv='REFRESH' content='0;url=/fusionreactor/fhtml.cfm?mode="
                + "facStatus'></head><body></body></html>", host.request("facdispatch.do?a=facstatus"));
        // Without an a parameter, the answer is a text error rather than a redirect.
        assertEquals("text/html\nSupplied action is null or unsupported.", host.request("facdispatch.do"));
    }

    @Test
    public void pluginTableOfContents() throws Exception {
        String toc = start().request("toc");
        assertTrue(toc.startsWith("ANALYTICS / Connector Status -> /fusionreactor/fhtml.cfm?mode=facStatus "));
        assertTrue(toc.contains("ANALYTICS / FusionAnalytics Settings -> /fusionreactor/fhtml.cfm?mode=facSettings "));
        assertTrue(toc.contains("ANALYTICS / FusionAnalytics Targets -> /fusionreactor/fhtml.cfm?mode=facTargets "));

        // An administrative manager instance keeps only Connector Status, with no FusionAnalytics
        // entries.
        String manager = start("host.administrativeManagerInstance", "true").request("toc");
        assertTrue(manager.startsWith("ANALYTICS / Connector Status -> /fusionreactor/fhtml.cfm?mode=facStatus "));
        assertFalse(manager.contains("FusionAnalytics"));

        // The second contribution list links through ux/facdispatch.do instead of fhtml.cfm.
        String links = ((FACContributor) start().plugin).getTocContributions2().toString();
        assertTrue(links.contains("Connector Status -> /fusionreactor/ux/facdispatch.do?a=facstatus "));
        assertTrue(links.contains("Settings -> /fusionreactor/ux/facdispatch.do?a=facsettings "));
        assertTrue(links.contains("Targets -> /fusionreactor/ux/facdispatch.do?a=factargets "));
    }

    @Test
    public void internalTableOfContents() throws Exception {
        // Targets and Settings need both authorities, while Connector Status needs only the
        // administrator role; the two-space indent is how TOCSection prints its children.
        String both = "[CompositeAuthority[InstanceAdministratorRoleMinimum, FRAMEditionAuthority(true)]]";
        assertTrue(start().request("toc").endsWith(
                "\nFusion Analytics ->  [InstanceAdministratorRoleMinimum] (position=Archive Viewer #1)\n"
                + "  Connector Status -> fhtml?mode=archiveStatus&facStatus=true&section=logging "
                + "[InstanceAdministratorRoleMinimum] (external=false, inFrame=true)\n"
                + "  Targets -> fhtml?mode=faTargets&section=logging " + both + " (external=false, inFrame=true)\n"
                + "  Settings -> fhtml?mode=analyticsSettings&section=logging " + both
                + " (external=false, inFrame=true)\n"));
    }

    @Test
    public void settingsPageShowsTheFramTarget() throws Exception {
        // The saved target stores the Des-encrypted password.
        Host host = start("fram.target", "http://admin:" + Des.enc("pw") + "@127.0.0.1:9090/framroot");
        // Reads the first entry of the page's sections and maps each field's name to its value.
        JSONObject section = (JSONObject) ((JSONArray) ((JSONObject) JSONValue.parse(
                host.request("analyticsSettings"))).get("sections")).get(0);
        Map<Object, Object> values = new HashMap<>();
        for (Object field : (JSONArray) section.get("fields")) {
            values.put(((JSONObject) field).get("name"), ((JSONObject) field).get("value"));
        }
        assertEquals("127.0.0.1", values.get("fram_address"));
        assertEquals("9090", values.get("fram_port"));
        assertEquals("/framroot", values.get("fram_path"));
        assertEquals("admin", values.get("fram_userName"));
        // The page shows eight asterisks, not the decrypted password.
        assertEquals("********", values.get("fram_password"));

        String malformed = start("fram.target", "not a url").request("analyticsSettings");
        // A target that cannot be parsed turns the whole page into an exception answer.
        assertEquals("exception", ((JSONObject) JSONValue.parse(malformed)).get("status"));
    }

    @Test
    public void saveStoresATestedTarget() throws Exception {
        Host host = start();
        int port = fram("fram-1");
        // Send mode 0 sets fac.processor.enable to true; saving again with mode 3 sets it to
        // false.
        assertEquals("Saved!", save(host, 0, port, "secret").get("message"));
        Properties saved = saved();
        // The target is rebuilt as a URL with the password Des-encrypted in its user info.
        assertEquals("http://restUser:" + Des.enc("secret") + "@127.0.0.1:" + port + "/fram", saved.get("fram.target"));
        assertEquals("0", saved.get("fram.sendmode"));
        assertEquals("false", saved.get("fr.http.proxy.enabled.fa"));
        assertEquals("true", saved.get("fac.processor.enable"));

        assertEquals("success", save(host, 3, port, "secret").get("status"));
        assertEquals("false", saved().get("fac.processor.enable"));
    }

    @Test
    public void saveRefusesATargetThatFailsItsTest() throws Exception {
        Host host = start("fruid", "fram-1");
        int port = fram("fram-1");
        Properties before = saved();
        assertTrue(((String) save(host, 0, port, "wrong").get("message")).startsWith("Authorization failed"));
        // The right password gets past the test, but the server reports fruid fram-1, which equals
        // this host's own fruid setting, so the save is refused.
        assertEquals("Current instance cannot be set as its own FRAM target.", save(host, 0, port, "secret").get("message"));
        // Neither refused save may change the settings file.
        assertEquals(before, saved());
    }

    @Test
    public void saveOfAnUnreachableTarget() throws Exception {
        Host host = start();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The proxy parameter is left out here, and the request ends in an exception answer that
        // leaves the default target in place.
        String noProxy = host.request("analyticsSettings?cmd=save&fram__sendmode=0&fram_port=" + port
                + "&fram_path=/fram&fram_userName=restUser&fram_password=secret&fram_https=false");
        assertEquals("exception", ((JSONObject) JSONValue.parse(noProxy)).get("status"));
        assertEquals("http://restUser:@127.0.0.1:8087/fram", saved().getProperty("fram.target"));

        // With every parameter given, an unreachable target gives only a warning, and the new port
        // is still saved.
        assertEquals("warning", save(host, 0, port, "secret").get("status"));
        assertTrue(saved().getProperty("fram.target").endsWith("@127.0.0.1:" + port + "/fram"));
    }
}
