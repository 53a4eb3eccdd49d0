package com.talvadex.utils;

import com.talvadex.exception.DutieExection;
import com.talvadex.model.License;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Talks to the license server and checks the RS256-signed license it issues. The server's base URL
 * is the system property license.server.url.
 */
public class JwtUtilRsa {

	private static final Logger log = LoggerFactory.getLogger(JwtUtilRsa.class);

	private static final String LICENSE_FILE = "license.jwt";
	private static final String PUBLIC_KEY_FILE = "public.pem";

	private static String serverUrl() {
		return System.getProperty("license.server.url", "http://localhost:8091");
	}

	/**
	 * Fetches the server's public key and saves it to public.pem. Nothing is saved on a refusal.
	 */
	public static String fetchPublicKey() {
		String pem = get(serverUrl() + "/publicKey");
		save(PUBLIC_KEY_FILE, pem);
		return pem;
	}

	/**
	 * Asks for a license bound to this device and saves the token to license.jwt. Nothing is saved
	 * on a refusal.
	 */
	public static String fetchLicence(String clientId) {
		String jwt = get(serverUrl() + "/license?clientId=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8)
				+ "&deviceId=" + URLEncoder.encode(String.valueOf(getMacAddress()), StandardCharsets.UTF_8));
		save(LICENSE_FILE, jwt);
		return jwt;
	}

	/**
	 * Any answer but 2xx, and an unreachable server, throw a DutieExection.
	 */
	private static String get(String url) {
		HttpResponse<String> response;
		try {
			response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
					HttpResponse.BodyHandlers.ofString());
		} catch (IOException | InterruptedException e) {
			log.warn("License server unreachable at {}: {}", url, e.toString());
			throw new DutieExection("license_server_unreachable", e.toString());
		}
		if (response.statusCode() / 100 != 2) {
			throw new DutieExection("license_server_refused", "HTTP " + response.statusCode() + ": " + response.body());
		}
		return response.body();
	}

	private static void save(String fileName, String content) {
		try {
			Files.writeString(Path.of(fileName), content);
		} catch (IOException e) {
			throw new DutieExection("license_file_not_saved", e.getMessage());
		}
	}

	/**
	 * Hardware address of the first up, non-loopback interface that has one, as upper-case hex
	 * pairs joined by '-', e.g. 00-14-22-01-23-45. Null when there is none.
	 */
	public static String getMacAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if (ni.isUp() && !ni.isLoopback() && mac != null && mac.length > 0) {
					StringJoiner joiner = new StringJoiner("-");
					for (byte b : mac) joiner.add(String.format("%02X", b));
					return joiner.toString();
				}
			}
		} catch (SocketException e) {
			log.warn("Could not read network interfaces: {}", e.getMessage());
		}
		return null;
	}

	/**
	 * X.509 (SubjectPublicKeyInfo) PEM to an RSA public key.
	 */
	public static PublicKey getPublicKey(String pem) throws Exception {
		String base64 = pem.replaceAll("-----(BEGIN|END) PUBLIC KEY-----", "").replaceAll("\\s", "");
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
	}

	/**
	 * Verifies the signature and returns the claims. A bad signature or an expired token throws.
	 */
	public static Claims extractClaims(PublicKey publicKey, String jwt) {
		return Jwts.parser().verifyWith(publicKey).build().parseSignedClaims(jwt.trim()).getPayload();
	}

	/**
	 * True when license.jwt or public.pem is missing, the token does not verify, or its expires_at
	 * is past.
	 */
	public static boolean isLicenseMissingOrExpiredd(ObjectMapper objectMapper) {
		try {
			Path licensePath = Path.of(LICENSE_FILE);
			Path publicKeyPath = Path.of(PUBLIC_KEY_FILE);
			if (!Files.exists(licensePath) || !Files.exists(publicKeyPath)) {
				return true;
			}
			Claims claims = extractClaims(getPublicKey(Files.readString(publicKeyPath)), Files.readString(licensePath));
			Date expiresAt = objectMapper.convertValue(claims, License.class).getExpiresAt();
			return expiresAt == null || expiresAt.before(new Date());
		} catch (Exception e) {
			log.warn("License does not verify: {}", e.getMessage());
			return true;
		}
	}
}
