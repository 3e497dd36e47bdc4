/*
 * Has no public constructor, so it is made by JSON reading; the nested Websocket holds the port.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

/**
 * The config of the plugin (GET /_bpc/config).
 */
public class ConfigDTO implements OpenSearchPluginDTO {

    private Websocket websocket;

    private ConfigDTO() {
    }

    public Websocket getWebsocket() {
        return websocket;
    }

    @Override
    public String toString() {
        return "ConfigDTO{websocket=" + websocket + '}';
    }

    public static class Websocket implements OpenSearchPluginDTO {

        /**
         * Integer rather than int, so a config without a port reads as null instead of 0.
         */
        private Integer port;

        private Websocket() {
        }

        public Integer getPort() {
            return port;
        }

        @Override
        public String toString() {
            return "Websocket{port=" + port + '}';
        }
    }
}
