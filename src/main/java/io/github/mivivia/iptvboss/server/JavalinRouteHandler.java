/*
 * Route callback that handles a Javalin Context and may throw any exception.
 */
package io.github.mivivia.iptvboss.server;

import io.javalin.http.Context;

@FunctionalInterface
interface JavalinRouteHandler {
    void handle(Context ctx) throws Exception;
}
