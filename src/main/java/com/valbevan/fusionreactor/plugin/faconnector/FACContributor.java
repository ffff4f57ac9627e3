/*
 * Builds the connector's entries for the FusionReactor UI table of contents and serves the pages
 * those entries open. getPage reads the "a" request parameter and maps it to a mode name on an
 * fhtml URL built from the running configuration. It returns an HTML page that redirects there at
 * once. The TOC methods build their list once into a shared cache, so init must have supplied the
 * platform before the first call. Whichever TOC method runs first fills that cache, and the other
 * then returns the same list.
 */
package com.valbevan.fusionreactor.plugin.faconnector;

import com.valbevan.fusionreactor.capi.IFRAPI;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.caps.IUxContributor;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.ux.IUxPage;
import com.valbevan.fusionreactor.plugin.ux.UxTocContribution;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This handles the generation of pages for
 * the FusionAnalytics connector plugin.
 */
public class FACContributor implements IPlugin, IUxContributor {

    private IPluginPlatform platform;
    private       IFRAPI frapi  = null;
    /**
     * Starts null and is shared by getTocContributions and getTocContributions2, so it holds the
     * output of whichever ran first.
     */
    private List cachedContributions;
	
	public FACContributor(IFRAPI frapi) {
		setFrapi(frapi);
	}
    
    public void init(IPluginPlatform platform) {
        this.platform = platform;
    }

	public boolean isConfigurable() {
		return false;
	}

	public List getUxPluginConfigurationElements() {
		return null;
	}

	public List configure(Map configuredElements) {
		// No elements to be configured.
		return null;
	}

	/** 
	 * getPage handles the requests passed from 
	 * fusionreactor. 
	 */
	public IUxPage getPage(Map parameters, Map requestHeaders, String user,
			String path, String method) {
		
		// A missing "a" key gives null, which matches no branch and falls through to the
		// unsupported case.
		String action = (String) parameters.get("a");
		
		// With path P and suffix S, "facstatus" gives P + "fhtml" + S + "?mode=facStatus".
		String redir = generateFhtml();
		
		if ("facstatus".equals(action)) {
			redir += "facStatus";
		} else if ("facsettings".equals(action)) {
			redir += "facSettings";
		} else if ("factargets".equals(action)) {
			redir += "facTargets";
		} else {
			// Null marks the action as unsupported, and getContent then returns plain text even
			// though the content type stays text/html.
			redir = null;
		}
		
		// The anonymous page can only capture an effectively final local, so redir is copied here.
		final String redirLink = redir;
		
		return new IUxPage() {
			public String getContentType() {
				return "text/html";
			}
	
			public String getContent() {
				if (redirLink == null) {
					return "Supplied action is null or unsupported.";
				} else {
					// A refresh delay of 0 sends the browser to redirLink immediately.
					return "<html><head><meta http-equiv='REFRESH' content='0;url=" + redirLink + "'>" +
								"</head><body></body></html>";
				}
			}
		};
	}
	
	private String generateFhtml() {
		// Ends with "?mode=" so callers only append the mode name.
		return getFrapi().getRunningConfiguration().getStringValue("j2ee.path") +
						"fhtml" + 
						getFrapi().getRunningConfiguration().getStringValue("j2ee.command_suffix") + "?mode=";
	}

	public List getTocContributions() {
		if (cachedContributions == null) {
			cachedContributions = new ArrayList();

			cachedContributions.add(new UxTocContribution("ANALYTICS", "Connector Status", false, generateFhtml() + "facStatus", true, Role.InstanceAdministrator));
            
			// An administrative manager instance gets only the status entry, which gives one entry
			// instead of three.
			if (!platform.isAdministrativeManagerInstance()) {
				cachedContributions.add(new UxTocContribution("ANALYTICS", "FusionAnalytics Settings", false, generateFhtml() + "facSettings", true, Role.InstanceAdministrator));
            
				cachedContributions.add(new UxTocContribution("ANALYTICS", "FusionAnalytics Targets", false, generateFhtml() + "facTargets", true, Role.InstanceAdministrator));
			}
		}
        
        return cachedContributions;
	}
	
	public List getTocContributions2() {
		if (cachedContributions == null) {
			cachedContributions = new ArrayList();

			// These links carry the "a" values that getPage recognises.
			cachedContributions.add(new UxTocContribution("LOGGING & ANALYTICS", "Connector Status", false, platform.getUxWebPath() + "/facdispatch.do?a=facstatus", false, Role.InstanceAdministrator));
			
			if (!platform.isAdministrativeManagerInstance()) {
				// Unlike the status entry, the settings and targets entries require
				// Role.Administrator.
				cachedContributions.add(new UxTocContribution("LOGGING & ANALYTICS", "FusionAnalytics Settings", false, platform.getUxWebPath() + "/facdispatch.do?a=facsettings", false, Role.Administrator));            
				cachedContributions.add(new UxTocContribution("LOGGING & ANALYTICS", "FusionAnalytics Targets", false, platform.getUxWebPath() + "/facdispatch.do?a=factargets", false, Role.Administrator));
			}
		}
        return cachedContributions;
	}
	
	private IFRAPI getFrapi() {
		return frapi;
	}
	
	private void setFrapi(IFRAPI frapi) {
		this.frapi = frapi;
	}

}
