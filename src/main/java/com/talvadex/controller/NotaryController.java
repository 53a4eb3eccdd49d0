/*
 * Forwards two calls to a notary server: a GET status check and a POST that passes a JSON body
 * through unchanged. A caller may pick the server with notaryUrl, but only if it exactly matches
 * an entry in the configured allow list; otherwise 400 is returned before any network call. An
 * absent or empty notaryUrl falls back to the default base URL, which is also the list's default
 * content.
 */
package com.talvadex.controller;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/api/notary")
@CrossOrigin(origins = "*")
@Slf4j
public class NotaryController {

    private final RestTemplate restTemplate = new RestTemplate();
    private static final String DEFAULT_NOTARY_BASE_URL = "http://records-host.example/api";

    // The notary servers a caller may name in notaryUrl (setting notary.allowed-urls, comma-separated).
    @Value("${notary.allowed-urls:" + DEFAULT_NOTARY_BASE_URL + "}")
    private List<String> allowedNotaryUrls;

    @GetMapping("/check")
    public ResponseEntity<Object> checkServer(
            @RequestParam(required = false) String notaryUrl) {
        
        if (notaryUrl != null && !notaryUrl.isEmpty() && !allowedNotaryUrls.contains(notaryUrl)) {
            return ResponseEntity.badRequest().body(Map.of("error", "notaryUrl not allowed: " + notaryUrl));
        }
        // The default needs no allow-list check because it is chosen here rather than supplied by
        // the caller.
        String baseUrl = (notaryUrl != null && !notaryUrl.isEmpty()) ? notaryUrl : DEFAULT_NOTARY_BASE_URL;
        // The path is appended as-is, so a base ending in "/" would yield "api//servercheck".
        String url = baseUrl + "/servercheck";
        
        log.info("Proxying notary server check to: {}", url);

        try {
            // The remote status and body are relayed directly; RestTemplate's default handler
            // throws on 4xx and 5xx, so those responses land in the catch.
            return restTemplate.getForEntity(url, Object.class);
        } catch (Exception e) {
            log.error("Error checking notary server at {}: {}", url, e.getMessage());
            // Any failure, including remote error statuses, becomes 503 with the exception
            // message.
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(Map.of("error", e.getMessage()));
        }
    }

    @PostMapping("/save")
    public ResponseEntity<Object> saveData(
            @RequestBody Object data,
            @RequestParam(required = false) String notaryUrl) {
        
        if (notaryUrl != null && !notaryUrl.isEmpty() && !allowedNotaryUrls.contains(notaryUrl)) {
            return ResponseEntity.badRequest().body(Map.of("error", "notaryUrl not allowed: " + notaryUrl));
        }
        String baseUrl = (notaryUrl != null && !notaryUrl.isEmpty()) ? notaryUrl : DEFAULT_NOTARY_BASE_URL;
        String url = baseUrl + "/readbio";
        
        log.info("Proxying notary data save to: {}", url);

        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            
            HttpEntity<Object> request = new HttpEntity<>(data, headers);
            return restTemplate.postForEntity(url, request, Object.class);
        } catch (Exception e) {
            log.error("Error saving to notary server at {}: {}", url, e.getMessage());
            // Save failures map to 500, unlike check's 503.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("error", e.getMessage()));
        }
    }
}
