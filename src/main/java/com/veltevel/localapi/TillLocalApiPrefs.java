package com.veltevel.localapi;

import android.content.Context;
import android.content.SharedPreferences;

import com.veltevel.data.agent.GatewayHost;

import java.security.SecureRandom;

/**
 * Settings of this till's local HTTP API ("till_local_api" prefs): the server's port, its API key and
 * switches, the outbound relay (tunnel), and the payment-agent (gateway till) this till sends card
 * payments to. Plain getters/setters, so Kotlin callers use both {@code prefs.port} and {@code getPort()}.
 */
public class TillLocalApiPrefs {
    public static final String PREFS = "till_local_api";
    public static final int DEFAULT_PORT = 8888;

    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_LAN_ENABLED = "lan_enabled";
    private static final String KEY_PORT = "port";
    private static final String KEY_LAN_PORT = "lan_port";
    private static final String KEY_API_KEY = "api_key";
    private static final String KEY_TUNNEL_ENABLED = "tunnel_enabled";
    private static final String KEY_TUNNEL_WS_BASE_URL = "tunnel_ws_base_url";
    private static final String KEY_TUNNEL_SECRET = "tunnel_registration_secret";
    private static final String KEY_LOCAL_EXEC_BASE = "local_command_execution_base_url";
    private static final String KEY_WEBHOOK_ENABLED = "webhook_enabled";
    private static final String KEY_WEBHOOK_URL = "webhook_url";
    private static final String KEY_WEBHOOK_SECRET = "webhook_secret";
    private static final String KEY_PUBLIC_BASE_URL = "public_base_url";
    private static final String KEY_AGENT_MODE = "agent_mode";
    private static final String KEY_AGENT_HOST = "agent_host";
    private static final String KEY_AGENT_API_KEY = "agent_api_key";
    private static final String KEY_GATEWAY_TILL_ID = "gateway_till_id";
    private static final String KEY_CARD_VIA_AGENT = "card_capture_via_agent";

    private final SharedPreferences prefs;

    public TillLocalApiPrefs(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- Local HTTP server ----

    /** Master switch of the local API (Manager → Local API). */
    public boolean getEnabled() { return prefs.getBoolean(KEY_ENABLED, true); }
    public void setEnabled(boolean value) { prefs.edit().putBoolean(KEY_ENABLED, value).apply(); }

    /** Serve the API to other devices on the LAN (otherwise loopback only). */
    public boolean getLanEnabled() { return prefs.getBoolean(KEY_LAN_ENABLED, false); }
    public void setLanEnabled(boolean value) { prefs.edit().putBoolean(KEY_LAN_ENABLED, value).apply(); }

    public int getPort() { return prefs.getInt(KEY_PORT, DEFAULT_PORT); }
    public void setPort(int value) {
        if (value > 0 && value <= 65535) prefs.edit().putInt(KEY_PORT, value).apply();
    }

    public int getLanPort() { return prefs.getInt(KEY_LAN_PORT, getPort()); }
    public void setLanPort(int value) {
        if (value > 0 && value <= 65535) prefs.edit().putInt(KEY_LAN_PORT, value).apply();
    }

    /** The key callers of this till's API send (Bearer / X-Flint-Api-Key / X-Api-Key); null when none yet. */
    public String getApiKey() {
        String v = prefs.getString(KEY_API_KEY, null);
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }
    public void setApiKey(String value) {
        if (value == null || value.trim().isEmpty()) prefs.edit().remove(KEY_API_KEY).apply();
        else prefs.edit().putString(KEY_API_KEY, value.trim()).apply();
    }

    public synchronized String getOrCreateApiKey() {
        String existing = getApiKey();
        if (existing != null) return existing;
        byte[] raw = new byte[24];
        new SecureRandom().nextBytes(raw);
        StringBuilder sb = new StringBuilder();
        for (byte b : raw) sb.append(String.format("%02x", b & 0xff));
        String key = sb.toString();
        prefs.edit().putString(KEY_API_KEY, key).commit();
        return key;
    }

    /** Outbound relay: poll the sync server for queued commands and run them on this API. */
    public boolean getTunnelEnabled() { return prefs.getBoolean(KEY_TUNNEL_ENABLED, false); }
    public void setTunnelEnabled(boolean value) { prefs.edit().putBoolean(KEY_TUNNEL_ENABLED, value).apply(); }

    public String getTunnelWsBaseUrl() { return prefs.getString(KEY_TUNNEL_WS_BASE_URL, null); }
    public void setTunnelWsBaseUrl(String value) { putOrRemove(KEY_TUNNEL_WS_BASE_URL, value); }

    public String getTunnelRegistrationSecret() { return prefs.getString(KEY_TUNNEL_SECRET, null); }
    public void setTunnelRegistrationSecret(String value) { putOrRemove(KEY_TUNNEL_SECRET, value); }

    /** Base URL relayed commands run against; null means http://127.0.0.1:port. */
    public String getLocalCommandExecutionBaseUrl() { return prefs.getString(KEY_LOCAL_EXEC_BASE, null); }
    public void setLocalCommandExecutionBaseUrl(String value) { putOrRemove(KEY_LOCAL_EXEC_BASE, value); }

    public boolean getWebhookEnabled() { return prefs.getBoolean(KEY_WEBHOOK_ENABLED, false); }
    public void setWebhookEnabled(boolean value) { prefs.edit().putBoolean(KEY_WEBHOOK_ENABLED, value).apply(); }

    public String getWebhookUrl() { return prefs.getString(KEY_WEBHOOK_URL, null); }
    public void setWebhookUrl(String value) { putOrRemove(KEY_WEBHOOK_URL, value); }

    public String getWebhookSecret() { return prefs.getString(KEY_WEBHOOK_SECRET, null); }
    public void setWebhookSecret(String value) { putOrRemove(KEY_WEBHOOK_SECRET, value); }

    public String getPublicBaseUrl() { return prefs.getString(KEY_PUBLIC_BASE_URL, null); }
    public void setPublicBaseUrl(String value) { putOrRemove(KEY_PUBLIC_BASE_URL, value); }

    /**
     * The server runs when the API is on and serves the LAN or the relay, and always on a gateway
     * till (agent mode), whose payment-agent endpoints the other tills call.
     */
    public boolean shouldRunLocalHttpServer() {
        return getAgentMode() || (getEnabled() && (getLanEnabled() || getTunnelEnabled()));
    }

    /** Listen on all interfaces (LAN / gateway) rather than loopback only. */
    public boolean shouldListenOnLan() {
        return getAgentMode() || (getEnabled() && getLanEnabled());
    }

    // ---- Payment agent (gateway till) ----

    /** This till is a gateway: it runs card payments for other tills. */
    public boolean getAgentMode() { return prefs.getBoolean(KEY_AGENT_MODE, false); }
    public void setAgentMode(boolean value) { prefs.edit().putBoolean(KEY_AGENT_MODE, value).apply(); }

    /** Gateway host, "http://ip:port" or a bare host; null when unset. */
    public String getAgentHost() {
        String v = prefs.getString(KEY_AGENT_HOST, null);
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }
    public void setAgentHost(String value) { putOrRemove(KEY_AGENT_HOST, value); }

    /** Port of the gateway's local API: the one in the agent host URL, else the default. */
    public int getAgentPort() {
        String host = getAgentHost();
        if (host != null) {
            String hostPort = host.replaceFirst("(?i)^https?://", "");
            int slash = hostPort.indexOf('/');
            if (slash >= 0) hostPort = hostPort.substring(0, slash);
            int colon = hostPort.lastIndexOf(':');
            if (colon >= 0) {
                try {
                    return Integer.parseInt(hostPort.substring(colon + 1));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return DEFAULT_PORT;
    }

    public String getAgentApiKey() { return prefs.getString(KEY_AGENT_API_KEY, ""); }
    public void setAgentApiKey(String value) { prefs.edit().putString(KEY_AGENT_API_KEY, value == null ? "" : value.trim()).apply(); }

    public String getGatewayTillId() { return prefs.getString(KEY_GATEWAY_TILL_ID, ""); }
    public void setGatewayTillId(String value) { prefs.edit().putString(KEY_GATEWAY_TILL_ID, value == null ? "" : value.trim()).apply(); }

    public boolean getCardCaptureViaAgent() { return prefs.getBoolean(KEY_CARD_VIA_AGENT, false); }
    public void setCardCaptureViaAgent(boolean value) { prefs.edit().putBoolean(KEY_CARD_VIA_AGENT, value).apply(); }

    public boolean isRemoteAgentConfigured() { return GatewayHost.INSTANCE.isUsable(getAgentHost()); }

    /** Base URL of the gateway till's local API, e.g. http://192.168.1.20:8888. */
    public String agentBaseUrl() {
        String host = getAgentHost();
        if (host == null) return "";
        String base = host.replaceAll("/+$", "");
        boolean hasScheme = base.matches("(?i)^https?://.*");
        String hostPort = hasScheme ? base.substring(base.indexOf("://") + 3) : base;
        if (!hasScheme) base = "http://" + base;
        if (!hostPort.contains(":")) base = base + ":" + getAgentPort();
        return base;
    }

    private void putOrRemove(String key, String value) {
        if (value == null || value.trim().isEmpty()) prefs.edit().remove(key).apply();
        else prefs.edit().putString(key, value.trim()).apply();
    }
}
