package com.valbevan.fusionreactor.plugin.faconnector;

import com.valbevan.fusionreactor.capi.IFRAPI;
import com.valbevan.fusionreactor.osgi.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * This Component provides the service that is being contributed to
 * FR's OSGi registry. 
 */
public class FusionAnalyticsConnectorComponent implements IPluginService {
	/* The service registration for this service */
	private ServiceRegistration pluginServiceRegistration 	= null;
	
    /* The plugin that contributes to FR */
    private FACContributor plugin;
    
    private       IFRAPI frapi  = null;
    
    /**
     * Activate the service.
     */
	protected void activate(ComponentContext componentContext) throws Throwable {
    	
		// The plugin gets whatever frapi was bound before activation; a later bind or unbind does
		// not reach it.
		plugin = new FACContributor(frapi);
    	
    	/* register it in the OSGI environment */
		pluginServiceRegistration = componentContext.getBundleContext().registerService(IPluginService.class.getName(), this, null);
    	
    }

    /**
     * Deactivate the service.
     */
	protected void deactivate(ComponentContext componentContext) throws Throwable {
		// Assumes activate registered successfully; deactivate without it would fail on a null
		// registration.
		pluginServiceRegistration.unregister();
    	plugin = null;
    	
    }
    
    /**
     * Returns the plugin that contributes to fusionreactor.
     */
    public IPlugin getPlugin() {
        return plugin;
    }
    
    protected void bindFrapi(IFRAPI frapi) {
        this.frapi = frapi;
    }
    protected void unbindFrapi(IFRAPI frapi) {
        // Clears the reference only when the service being unbound is the one held, so a newer
        // binding is not lost.
        if (this.frapi == frapi) this.frapi = null;
    }
}
