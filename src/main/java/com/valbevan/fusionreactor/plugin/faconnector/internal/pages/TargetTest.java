package com.valbevan.fusionreactor.plugin.faconnector.internal.pages;

import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.plugin.faconnector.internal.HTTPFetcher;
import com.valbevan.fusionreactor.plugin.faconnector.internal.URLUtils;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Tests a FRAM target before its settings are saved.
 */
public class TargetTest {

   /**
    * Requests the target, answering a digest challenge with the URL's credentials.
    *
    * @return "status": the HTTP status, -1 when the target can't be reached; "fruid": the fruid of a 200 answer, or ""
    */
   public static Map testTargetOnSave(URL target, IHttpFetcherService service) {
      // The first request goes without credentials. They are added only after a 401, so an open
      // target costs one request.
      HTTPFetcher fetcher = new HTTPFetcher(target);
      String body = fetcher.fetchData();
      if (fetcher.getStatusCode() == 401) {
         // getUsername returns the user still escaped, so it is unescaped here ("fa%20user" to "fa
         // user"). The password is Des-decrypted.
         fetcher.addAuthentication(Formatter.urlUnEscape(URLUtils.getUsername(target)), URLUtils.getDecodedPassword(target));
         body = fetcher.fetchData();
      }

      // A fruid is read only from a 200 body that parses to a JSON object. A non-JSON body or an
      // array leaves fruid "".
      Object fruid = null;
      if (fetcher.getStatusCode() == 200) {
         Object json = JSONValue.parse(body);
         if (json instanceof JSONObject) {
            fruid = ((JSONObject) json).get("fruid");
         }
      }

      Map response = new HashMap();
      response.put("status", fetcher.getStatusCode());
      response.put("fruid", fruid == null ? "" : fruid.toString());
      return response;
   }
}
