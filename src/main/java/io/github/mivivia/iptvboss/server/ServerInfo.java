package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The server_info.json override file: public URL, port and whether the port goes into links. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ServerInfo(String server_url, int server_port, boolean include_port) {
}
