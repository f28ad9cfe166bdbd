package com.hyphenate.chat;

/**
 * Stand-in for the chat SDK's (not served) start options. The stand-in client talks to the chat service
 * at the address of the system property {@code im.server} (else {@code stub.url}, else
 * http://127.0.0.1:18080); the private-cloud server settings are kept but not dialled.
 */
public class EMOptions {
    private String appKey;
    /**
     * Nothing in this stub reads this flag or autoLogin; in the chat SDK they accept contact
     * invitations automatically and sign in again at start.
     */
    private boolean acceptInvitationAlways = true;
    private boolean autoLogin = true;
    private String restServer;
    private String imServer;
    private int imPort;
    private boolean dnsConfig = true;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAcceptInvitationAlways(boolean value) {
        this.acceptInvitationAlways = value;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void setRestServer(String restServer) {
        this.restServer = restServer;
    }

    public void setIMServer(String imServer) {
        this.imServer = imServer;
    }

    public void setImPort(int imPort) {
        this.imPort = imPort;
    }

    public void enableDNSConfig(boolean enable) {
        this.dnsConfig = enable;
    }

    /** The chat service's base address (a setting, never a fixed host). */
    String serverUrl() {
        String url = System.getProperty("im.server", System.getProperty("stub.url", "http://127.0.0.1:18080"));
        return url + "/chat";
    }
}
