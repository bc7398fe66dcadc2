/*
 * Posts a JSON payload to the Discord webhook URL from WebhookManager's config.
 * FeatureConfig.webhooks is checked first, then the config's enabled flag and URL. The request
 * goes out asynchronously, so send returns before Discord answers, and failures show up only in
 * the log.
 */
package dev.calvizo.titans.webhook;

import com.google.gson.JsonObject;

import dev.calvizo.titans.Titans;
import dev.calvizo.titans.config.FeatureConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

public class WebhookService {

    /**
     * Shared by every send. Its 10-second connect timeout is separate from the 15-second
     * per-request timeout set below.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /**
     * Sends a JSON payload to the configured Discord webhook URL.
     * No-ops if webhooks are disabled in FeatureConfig or config is not set/enabled.
     *
     * @param payload Discord webhook payload
     */
    public static void send(JsonObject payload) {

        if (!FeatureConfig.webhooks) {
            return;
        }

        WebhookConfig cfg = WebhookManager.getConfig();
        if (!cfg.enabled || cfg.webhookUrl == null || cfg.webhookUrl.isEmpty()) return;

        final HttpRequest request;
        try {
            // URI.create and the builder throw IllegalArgumentException for a malformed URL or a
            // non-HTTP scheme. The catch below turns a bad config value into a log entry.
            request = HttpRequest.newBuilder(URI.create(cfg.webhookUrl.trim()))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
                    .build();
        } catch (IllegalArgumentException e) {
            Titans.LOGGER.error("[Titans] Invalid webhook URL", e);
            return;
        }

        HTTP.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .thenAccept(res -> {
                    int code = res.statusCode();
                    // Any non-2xx status is logged and not retried, e.g. 400 for a rejected
                    // payload or 429 when rate limited.
                    if (code < 200 || code >= 300) {
                        Titans.LOGGER.warn("[Titans] Discord webhook returned HTTP {}", code);
                    }
                })
                .exceptionally(err -> {
                    Titans.LOGGER.error("[Titans] Failed to send webhook", err);
                    return null;
                });
    }
}
