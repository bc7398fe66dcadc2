package dev.calvizo.titans.webhook;

/**
 * Small holder so other systems can access the loaded webhook config.
 */
public final class WebhookManager {

    /**
     * Null until load() or the first getConfig() call.
     */
    private static WebhookConfig CONFIG;

    private WebhookManager() {}

    /**
     * Replaces the held config so later getConfig() calls see the reread file.
     */
    public static void load() {
        CONFIG = WebhookConfig.load();
    }

    public static WebhookConfig getConfig() {
        if (CONFIG == null) CONFIG = WebhookConfig.load();
        return CONFIG;
    }
}
