/*
 * Contributes one table-of-contents section to the host UI, with links to a connector status page,
 * a targets page and a settings page, each opened as a reactor command under logging. The section
 * is built on the first call to getTocContributions, and the same list is returned on later calls.
 * The status item needs only the instance-administrator minimum, while targets and settings use a
 * composite that also adds the edition authority. The component runtime injects the configuration
 * service into a static field through the bind and unbind methods.
 */
package com.valbevan.fusionreactor.plugin.faconnector.internal;

import com.valbevan.fusionreactor.capi.ux.toc.IVisibilityAuthority;
import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.capi.ux.toc.TOCItem;
import com.valbevan.fusionreactor.capi.ux.toc.TOCSection;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.caps.IUxTocContributor;
import com.valbevan.fusionreactor.plugin.template.helper.Link;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IUxTocContributor.class)
public class FACContributor implements IPlugin, IUxTocContributor {
    /**
     * Command name of the targets page
     */
    public static final String TARGETS = "faTargets";
    /**
     * Command name of the settings page
     */
    public static final String SETTINGS = "analyticsSettings";
    /**
     * Command name of the log archive status page
     */
    public static final String LOG_ARCHIVE = "archiveStatus";
    private IPluginPlatform platform;
    /**
     * This is a mandatory single reference, so the component is active only while a configuration
     * service is bound. The bind and unbind methods below keep this shared static field in step
     * with it.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    public static IConfiguration configuration;
    private List<TOCElement> cachedContributions;

    protected void bindConfiguration(final IConfiguration incoming) {
        configuration = incoming;
    }

    protected void unbindConfiguration(final IConfiguration outgoing) {
        configuration = null;
    }

    public void init(IPluginPlatform platform) {
        this.platform = platform;
    }

    /**
     * The plugin offers no configuration UI, so the two methods below return null rather than
     * element lists.
     */
    public boolean isConfigurable() {
        return false;
    }

    public List getUxPluginConfigurationElements() {
        return null;
    }

    public List configure(Map configuredElements) {
        return null;
    }

    /**
     * The section is built only while the cache is null, so every later call returns that same
     * list instance.
     */
    public List<TOCElement> getTocContributions() {
        if (cachedContributions == null) {
            IVisibilityAuthority instanceAdminMinimum = new IVisibilityAuthority.InstanceAdministratorRoleMinimum();
            // This composite of the administrator minimum and the edition authority (constructed
            // with true) guards the settings and targets items.
            IVisibilityAuthority instanceAdminAndNotFRAM = new IVisibilityAuthority.CompositeAuthority().add(instanceAdminMinimum)
                    .add(new IVisibilityAuthority.FRAMEditionAuthority(true));
            cachedContributions = new ArrayList<TOCElement>();

            final TOCSection faSection = new TOCSection("Fusion Analytics", "");
            faSection.setPositionName("Archive Viewer");
            faSection.setPositionOrdinal(1);
            faSection.setVisibilityAuthority(instanceAdminMinimum);


            // It reuses the log archive status command, adding the extra parameter facStatus=true.
            TOCItem anStatus = new TOCItem("Connector Status", false, Link.reactorTocCommand(LOG_ARCHIVE, "&facStatus=true", "logging"), true);
            anStatus.setVisibilityAuthority(instanceAdminMinimum);

            TOCItem anSettings = new TOCItem("Settings", false, Link.reactorTocCommand(SETTINGS, "logging"), true);
            anSettings.setVisibilityAuthority(instanceAdminAndNotFRAM);

            TOCItem anTargets = new TOCItem("Targets", false, Link.reactorTocCommand(TARGETS, "logging"), true);
            anTargets.setVisibilityAuthority(instanceAdminAndNotFRAM);

            // Items are added in the order status, targets, settings, which is not the order they
            // were created in.
            faSection.add(anStatus);
            faSection.add(anTargets);
            faSection.add(anSettings);

            cachedContributions.add(faSection);
        }

        return cachedContributions;
    }
}
