package com.fenrano.rest.api;

import java.nio.charset.StandardCharsets;

import jodd.http.HttpRequest;
import jodd.http.HttpResponse;

// Posts a page log to the Pulse endpoint on a separate thread
final class PulseLogSender extends Thread {
    private LogAction action;
    private final String url;
    private final String body;

    PulseLogSender(LogAction action, String url, String body) {
        this.action = action;
        this.url = url;
        this.body = body;
    }

    @Override
    public final void run() {
        // Any failure, including a non-200 reply or a network error, is only logged; nothing is
        // rethrown, so the calling thread never learns whether the log reached Pulse.
        try {
            HttpRequest req = HttpRequest.post(url);
            // Add the body to the request and send
            req.body(body.getBytes(StandardCharsets.UTF_8), "application/json");
            HttpResponse response = req.send();

            // Only exactly 200 counts as success, so other 2xx codes are also logged as failures.
            if (response.statusCode() != 200) {
                action.logger.error("Unable to send page log to Pulse: " + url);
            }
        } catch (Exception exc) {
            action.logger.error("Error sending page log to Pulse (" + url + "): " + exc.getLocalizedMessage());
        }
    }
}
