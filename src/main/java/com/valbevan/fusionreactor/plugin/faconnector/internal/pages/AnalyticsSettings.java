/*
 * Builds a manager-level settings page for the FusionAnalytics connector and saves what that page
 * submits. doCommand either renders the form as JSON (send mode, proxy flag, FRAM target split
 * into host, port, path, user, password and HTTPS) or, when the request carries a "cmd" parameter,
 * hands off to doSave. doSave rebuilds the FRAM target URL from the submitted fields, probes it
 * through TargetTest, and writes the changes with IConfiguration.applyChanges. Both paths read the
 * injected configuration and httpFetcherService, which the bind and unbind methods maintain, and
 * they report their result through setPageString.
 */
package com.valbevan.fusionreactor.plugin.faconnector.internal.pages;

import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.faconnector.internal.URLUtils;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.IField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.PasswordField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.toolkit.encrypt.Des;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * With ConfigurationPolicy.IGNORE the component activates without any configuration of its own;
 * immediate activation happens once both mandatory references are bound.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class AnalyticsSettings extends PageContributorImpl {
   /**
    * Info text shown beside the send-mode drop-down in the rendered form.
    */
   private static final String CONNECTOR_MODE_INFO =
         "Controls how the FusionAnalytics Connector will handle log files for transfer to FRAM or " +
         "FusionAnalytics DataCollector.";

   private static final String FRAM_TARGET_INFO =
         "";

   /**
    * These four mode descriptions are joined into one HTML list under the drop-down, in the same
    * order as the option keys "0" to "3".
    */
   private static final String SENT_TO_BY_FRAM = "<b>Sent to targets by FRAM</b> - Log files are compressed by " +
                                                 "FRAM. If FRAM is not available, falls back to Sent to targets " +
                                                 "by this instance. This mode optimizes transfer of archives by " +
                                                 "having FRAM compress and send files to FusionAnalytics.";

   private static final String SENT_TO_BY_INSTANCE = "<b>Sent to targets by this instance</b> - Log files are " +
                                                     "compressed and sent locally. This mode does not require FRAM " +
                                                     "to be available.";

   private static final String SENT_TO_BY_INSTANCE_UNCOMPRESSED = "<b>Sent by this instance (uncompressed)</b> - " +
                                                                  "No compression is performed. Each log file is " +
                                                                  "sent to FRAM or FusionAnalytics directly and " +
                                                                  "uncompressed. After rotation, if this mode is " +
                                                                  "active, the original folder is not deleted. No " +
                                                                  "archives are created.";

   private static final String DISABLED = "<b>Disabled</b> - The FusionAnalytics Connector is disabled. No log files " +
                                          "are sent to FusionAnalytics.";

   /**
    * Supplies the stored values the form shows and receives the changes that doSave applies.
    */
   @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
   private IConfiguration configuration;

   /**
    * Passed to TargetTest when a saved FRAM target is probed.
    */
   @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
   private IHttpFetcherService httpFetcherService;

   /**
    * Also used to build the submit link, so the save request comes back to this same page.
    */
   protected String getPageUrlId() {
      return "analyticsSettings";
   }

   protected String getRequiredUserLevel() {
      return "manager";
   }

   @Override
   public void doCommand() throws Exception {
      // Any "cmd" key routes to doSave, whatever its value; the submit button always sends
      // cmd=save.
      if (parameters.containsKey("cmd")) {
         doSave();
      } else {
         // Option keys are what the form submits as fram__sendmode. doSave treats "3" as disabled
         // and any other number as enabled.
         Map<String, String> values = new HashMap<>();
         values.put(String.valueOf(0), "Sent to targets by this instance");
         values.put(String.valueOf(1), "Sent to targets by FRAM");
         values.put(String.valueOf(2), "Sent by this instance (uncompressed)");
         values.put(String.valueOf(3), "Disabled");

         PageBuilder pageBuilder = new PageBuilder("facSettings", "FusionAnalytics Settings");
         pageBuilder.addJavaScriptSource(buildBundleResourceLink("/js/TestTarget.js"));
         pageBuilder.addJsSource("js/functions.js");

         FormSectionBuilder settingsForm = pageBuilder.addFormSection("fac_settings_form", "FusionAnalytics Settings");
         // Keeps the tab given in "__selected" open, such as the proxy tab that the FusionReactor
         // Settings link targets.
         if (parameters.containsKey("__selected")) {
            settingsForm.setSelectedTab((String) parameters.get("__selected"));
         }
         settingsForm.setShowHeader(false);
         // The submit button posts back to this page with cmd=save, which doCommand routes to
         // doSave.
         settingsForm.setSubmitButton("Save Settings", Link.reactorCommand(getPageUrlId(), "&cmd=save"),
                                      FormSectionBuilder.Position.Bottom);
         settingsForm.addHeader("FusionAnalytics Settings");
         // The preselected option is the stored fram.sendmode value. The "locked" configuration
         // value is passed as one of the field flags.
         settingsForm.addDropDownSelector("fram__sendmode",
                                          "FusionAnalytics Connect Mode", CONNECTOR_MODE_INFO,
                                          values,
                                          configuration.getStringValue("fram.sendmode"), "", "",
                                          IField.SpecialClass.Info, configuration.getBooleanValue("locked"), false);
         settingsForm.addDescriptionField("<ul>" +
                                          "<li>" + SENT_TO_BY_INSTANCE + "</li><br>" +
                                          "<li>" + SENT_TO_BY_FRAM + "</li><br>" +
                                          "<li>" + SENT_TO_BY_INSTANCE_UNCOMPRESSED + "</li><br>" +
                                          "<li>" + DISABLED + "</li>" +
                                          "</ul>");

         boolean proxyEnabledFA = configuration.getBooleanValue("fr.http.proxy.enabled.fa");

         settingsForm.addHeader("proxy", "Proxy Configuration");
         settingsForm.addDescriptionField(
               "This setting is dependent on the proxy server configuration within the " +
               Link.reactorCommandHref("frSettings", "&__selected=proxy", "FusionReactor Settings") +
               " page.");
         settingsForm.addBooleanSelector("fr__http__proxy__enabled__fa", "Enable Proxy FusionAnalytics",
                                         "Use this setting to Enable/Disable the use of the proxy server with the " +
                                         "FusionAnalytics connections.", "Using Proxy",
                                         "Do not use proxy",
                                         proxyEnabledFA);

         settingsForm.addHeader("FRAM Target");
         // The stored target must parse as a URL before the form can be filled. If it does not, an
         // exception response replaces the whole page.
         String framTarget = configuration.getStringValue("fram.target");
         URL framURL;
         try {
            framURL = new URL(framTarget);
         } catch (MalformedURLException mue) {
            setPageString(ResponsePage.exceptionResponse(mue).toJSONString());
            return;
         }
         // The stripped URL is the one parsed below. The username is read separately from the full
         // framURL.
         framTarget = URLUtils.getURLWithoutAuthority(framURL).toString();

         // Fallback field values, used only when the stripped target is null.
         boolean https = false;
         String host = "127.0.0.1";
         String port = "8087";
         String username = "restUser";
         String password = null;

         if (framTarget != null) {
            https = framTarget.substring(0, framTarget.indexOf(':')).equals("https");
            framTarget = framTarget.substring(framTarget.indexOf(':') + 3);
            host = framTarget.substring(0, framTarget.indexOf(':'));
            framTarget = framTarget.substring(framTarget.indexOf(':') + 1);
            port = framTarget.substring(0, framTarget.indexOf('/'));
            framTarget = framTarget.substring(framTarget.indexOf("/"));
            // The username is taken from the full URL and un-escaped, reversing the URLEncoder
            // encoding that doSave applies.
            username = Formatter.urlUnEscape(URLUtils.getUsername(framURL));
            // The real password is never sent to the page; a fixed mask is shown instead. doSave
            // recognises this mask and keeps the stored password.
            password = "********";
         }

         TextField textField = settingsForm.addTextField("fram_address", "Host",
                                                         "This setting cannot be changed currently. FRAM has to be " +
                                                         "local to the FusionReactor instance.", host);
         // Host is shown read-only, and doSave ignores it in favour of its own fixed 127.0.0.1.
         textField.setDisabled(true);
         textField = settingsForm.addTextField("fram_port", "Port", "The port the FRAM instance in listening on.",
                                               port);
         textField.addKnownValidation(IControl.Validation.isPort);
         textField.addKnownValidation(IControl.Validation.isRequired);
         textField = settingsForm.addTextField("fram_path", "Path", "The WebRoot of the FRAM instance.", framTarget);
         textField.addKnownValidation(IControl.Validation.isRequired);
         settingsForm.addTextField("fram_userName", "FR-REST UserName",
                                   "The FR-REST user name for the FRAM instance.", username);
         PasswordField passwordField = settingsForm.addPasswordTextField("fram_password", "FR-REST Password",
                                                                         "The FR-REST password for the FRAM instance" +
                                                                         ".");
         // Stays null, so no mask appears, only when no target was parsed.
         passwordField.setValue(password);
         settingsForm.addBooleanSelector("fram_https", "HTTPS", "Should FRAM connections use HTTPS", "Enabled",
                                         "Disabled", https);
         settingsForm.addButtonField("test_fram", "Test Fram",
                                     "This will test the current FRAM target, please save any changes before testing" +
                                     ".", "testTarget");

         // Rendering and saving both finish by setting the page string; nothing else is written to
         // the response.
         setPageString(pageBuilder.toJSONString());
      }
   }

   /**
    * Every change is collected in one map and applied in a single applyChanges call at the end.
    * The early returns for a malformed stored target, a self-target or a 401 leave the
    * configuration untouched.
    */
   private void doSave() throws UnsupportedEncodingException {
      Map toSave = new HashMap();
      toSave.put("fr__http__proxy__enabled__fa", parameters.get("fr__http__proxy__enabled__fa"));

      // A non-numeric or missing send mode makes parseInt throw. Mode 3 switches
      // fac.processor.enable off; modes 0 to 2 switch it on.
      int value = Integer.parseInt((String) parameters.get("fram__sendmode"));
      if (value == 3) {
         toSave.put("fac.processor.enable", "false");
      } else {
         toSave.put("fac.processor.enable", "true");
      }
      // The map mixes underscore field names with dotted keys such as fac.processor.enable and
      // fram.target; all of them go to applyChanges unchanged.
      toSave.put("fram__sendmode", parameters.get("fram__sendmode"));

      // The host is fixed here, matching the read-only Host field.
      String host = "127.0.0.1";
      String port = (String) parameters.get("fram_port");
      String path = (String) parameters.get("fram_path");
      String userName = (String) parameters.get("fram_userName");
      String password = (String) parameters.get("fram_password");
      boolean https = Boolean.valueOf((String) parameters.get("fram_https"));

      // Normalises the path to forward slashes with a leading slash, so "fram\root" becomes
      // "/fram/root".
      path = path.replace("\\", "/");
      if (!path.startsWith("/")) {
         path = "/" + path;
      }

      // The current stored target is parsed only to recover the existing password when the mask
      // comes back unchanged.
      String framTarget = configuration.getStringValue("fram.target");
      URL framURL;
      try {
         framURL = new URL(framTarget);
      } catch (MalformedURLException mue) {
         setPageString(ResponsePage.exceptionResponse(mue).toJSONString());
         return;
      }
      // An untouched password field still holds the mask, so the stored password is decoded from
      // the current target and reused.
      if (password.equals("********")) {
         password = URLUtils.getDecodedPassword(framURL);
      }

      framTarget = "http" + (https ? "s" :
            "") + "://" + URLEncoder.encode(userName, "UTF-8") + ":" + (password.equals("") ? "" :
            Des.enc(password)) + "@" + host + ":" + port + path;
      toSave.put("fram.target", framTarget);

      // Any outcome other than a clean 200 leaves this false. The settings are then still saved,
      // but with a warning.
      boolean testSuccess = false;
      try {
         URL target = new URL(framTarget + "/frest.cfm");
         // The probe goes to frest.cfm under the new target and returns a map holding at least
         // "status" and, on success, "fruid".
         Map targetResponse = TargetTest.testTargetOnSave(target, httpFetcherService);
         int responseStatus = (Integer) targetResponse.get("status");
         if (responseStatus == 200) {
            String fruid = (String) targetResponse.get("fruid");
            // If the target reports the same non-empty fruid as this instance, it points back at
            // itself. The save is refused and nothing is applied.
            if (!fruid.equals("") && fruid.equals(configuration.getStringValue("fruid"))) {
               setPageString(ResponsePage.errorResponse("Current instance cannot be set as its own FRAM target.")
                                         .setTimeout(10000).toJSONString());
               return;
            }
            testSuccess = true;
         } else if (responseStatus == 401) {
            setPageString(ResponsePage.errorResponse("Authorization failed for the target instance, check your FR-REST credentials and try again.")
                                      .setTimeout(10000).toJSONString());
            return;
         }
      } catch (MalformedURLException e) {
         // Target could not be tested; settings are still saved below with a warning
      }

      // Validation failures from applyChanges become an exception response. A valid save reports
      // success or a warning, depending on the probe.
      try {
         configuration.applyChanges(toSave);
         if (testSuccess) {
            setPageString(ResponsePage.successResponse("Saved!").toJSONString());
         } else {
            // The longer timeout keeps the warning visible, since the target may be unreachable or
            // the details wrong.
            setPageString(ResponsePage.warningResponse("Target instance could not be contacted at present. The settings have been " +
                                          "saved but ensure the connection information is correct before proceeding.")
                                      .setTimeout(10000).toJSONString());
         }
      } catch (ConfigurationInvalidException e) {
         setPageString(ResponsePage.exceptionResponse(e).toJSONString());
      }
   }

   /**
    * Called by the component runtime to inject the mandatory configuration reference.
    */
   protected void bindConfiguration(IConfiguration configuration) {
      this.configuration = configuration;
   }

   /**
    * Clears the field only when the departing service is the one held, so a late unbind of an old
    * instance cannot wipe a newer binding.
    */
   protected void unbindConfiguration(IConfiguration configuration) {
      if (this.configuration == configuration) {
         this.configuration = null;
      }
   }

   protected void bindHttpFetcherService(IHttpFetcherService httpFetcherService) {
      this.httpFetcherService = httpFetcherService;
   }

   /**
    * Uses the same identity check as unbindConfiguration, so that only the currently held fetcher
    * is cleared.
    */
   protected void unbindHttpFetcherService(IHttpFetcherService service) {
      if (this.httpFetcherService == service) {
         this.httpFetcherService = null;
      }
   }
}
