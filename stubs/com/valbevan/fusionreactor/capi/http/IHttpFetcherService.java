// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.capi.http;

public interface IHttpFetcherService {
}
