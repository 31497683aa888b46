/*
 * Holds one process-wide registry of HttpService instances by name: the app registers each one,
 * and callers fetch it by the same name.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.network.HttpService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The HTTP services that the app registers, each under a name.
 */
public class HttpServiceManager {
    private static final HttpServiceManager INSTANCE = new HttpServiceManager();

    private final Map<String, HttpService> services = new ConcurrentHashMap<>();

    public static HttpServiceManager getInstance() {
        return INSTANCE;
    }

    /**
     * A second registration under the same name replaces the first.
     */
    public void registerService(String name, HttpService service) {
        services.put(name, service);
    }

    /**
     * Null when nothing is registered under this name.
     */
    public HttpService getService(String name) {
        return services.get(name);
    }
}
