package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.User;

import java.util.Map;

/** A player request whose username / password resolved to an authorized user and layout. */
record XCAuthenticatedLayoutRequest(Layout layout, User user, Map<String, String> requestParams) {
}
