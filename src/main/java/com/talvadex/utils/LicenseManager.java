/*
 * Keeps a verified license in a static cache. refreshLicense reads license.jwt and public.pem from
 * the working directory or its parent, verifies the JWT with the RSA key through JwtUtilRsa, and
 * maps the claims onto License with the injected ObjectMapper. The refresh runs on a fixed
 * schedule, and also from getLicense when the cache is empty. When three days or fewer remain, it
 * asks JwtUtilRsa to fetch a new license and reads the file again. checkSystemDateTampering works
 * apart from the cache and uses TimeGuard to reject a clock set back before the last recorded
 * date.
 */
package com.talvadex.utils;

import com.talvadex.exception.DutieExection;
import com.talvadex.model.License;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Claims;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Date;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class LicenseManager {
	private static final long CHECK_INTERVAL_MS = 60_000; // 1 minute

	private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);

	@Autowired
	ObjectMapper objectMapper;

	@Getter
	private static License cachedLicense;

	// Accesseur rapide
	public License getLicense() {
		// Loads the license on first use when the scheduled refresh has not yet filled the cache.
		// Null is returned if the cache is still empty afterwards.
		if (cachedLicense == null) {
			try {
				refreshLicense();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return cachedLicense;
	}

	// Rafraîchit la licence depuis le fichier et met à jour le cache
	@Scheduled(fixedRate = CHECK_INTERVAL_MS)
	public void refreshLicense() throws Exception {
		log.info("License refresh triggered");
		System.out.println("You ar using version -1.0  -21-6-2025");

		try {
			// 1. Read and decode the current license from file/rsa
			License localLicense = readAndDecodeLicense();
			
			if (localLicense != null) {
				// 2. Check expiration
				long currentTime = System.currentTimeMillis();
				long expirationTime = localLicense.getExpiresAt().getTime();
				// Integer division truncates toward zero, so 3.9 days left gives 3 and a license
				// expired by half a day gives 0; both trigger the auto-refresh below. A license
				// expired for longer gives a negative count, which also triggers it.
				long daysUntilExpiration = (expirationTime - currentTime) / (1000 * 60 * 60 * 24);
				
				if (daysUntilExpiration <= 3) {
					log.info("License is within 3 days of expiration (or expired). Attempting auto-refresh from server...");
					
					// A failed fetch keeps the license read before it. A successful fetch whose
					// new file then fails to decode makes localLicense null.
					try {
						// 3. Re-generate (fetch new license) from remote server
						JwtUtilRsa.fetchLicence(localLicense.getClientId());
						
						// 4. Read the newly fetched license
						localLicense = readAndDecodeLicense();
						log.info("Auto-refresh successful.");
					} catch (Exception fetchException) {
						log.warn("Auto-refresh failed (possibly offline or API issue). Falling back to current local license. Error: {}", fetchException.getMessage());
						// Do not throw, and localLicense still holds the current (though expiring) license
					}
				}
			}
			
			// The cache takes whatever was read, so a missing or undecodable file clears it to
			// null.
			cachedLicense = localLicense;
			
		} catch (Exception e) {
			e.printStackTrace();
			cachedLicense = null; // Invalidate cache on error
		}
	}

	private License readAndDecodeLicense() throws Exception {
		String licenseFileName = "license.jwt";
		String publicKeyFileName = "public.pem";

		// The empty first segment leaves a relative path, which is resolved against the process
		// working directory.
		Path licensePath = Path.of("", licenseFileName);
		Path publicKeyPath = Path.of("", publicKeyFileName);

		// Fallback to parent directory if not found in current execution directory
		if (!Files.exists(licensePath)) {
			Path parentLicense = Path.of("..", licenseFileName);
			if (Files.exists(parentLicense)) {
				licensePath = parentLicense;
				log.info("License found in parent directory: {}", licensePath.toAbsolutePath());
			}
		}

		if (!Files.exists(publicKeyPath)) {
			Path parentKey = Path.of("..", publicKeyFileName);
			if (Files.exists(parentKey)) {
				publicKeyPath = parentKey;
				log.info("Public key found in parent directory: {}", publicKeyPath.toAbsolutePath());
			}
		}
		String jwt = null;
		String publicKeyStr;

		try {
			log.info("Reading license from: {}", licensePath.toAbsolutePath());
			jwt = Files.readString(licensePath);
			
			
			
			
			
			publicKeyStr = "";
			
		} catch (IOException e) {
			log.warn("License file not found or unreadable at: {}", licensePath.toAbsolutePath());
			return null;
		}

		try {
			log.info("Reading public key from: {}", publicKeyPath.toAbsolutePath());
			publicKeyStr = Files.readString(publicKeyPath);
		} catch (IOException e) {
			log.warn("Public key file not found or unreadable at: {}", publicKeyPath.toAbsolutePath());
			return null;
		}

		// Decode and return. If decoding fails, null is returned
		try {
			// A failure in key parsing, signature checking or mapping the claims onto License
			// returns null instead of throwing, so refreshLicense treats it as no license.
			PublicKey publicKey = JwtUtilRsa.getPublicKey(publicKeyStr);
			Claims claims = JwtUtilRsa.extractClaims(publicKey, jwt);
			log.info("License successfully decoded for client: {}", claims.get("client_id"));
			return objectMapper.convertValue(claims, License.class);
		} catch (Exception e) {
			log.warn("Failed to decode license (it may not be generated yet or is invalid): {}", e.getMessage());
			return null;
		}
	}

	/**
	 * Requires a non-null license. The rollback check runs before the expiry check, and the
	 * current date is stored only when both pass, so a rejected call never moves the recorded date
	 * forward. TimeGuard keeps only the day, so a clock moved back within the same day passes.
	 */
	public void checkSystemDateTampering(License license) {
		Date currentDate = new Date();
		Date lastKnownDate = TimeGuard.loadLastKnownDate();

		if (lastKnownDate != null && currentDate.before(lastKnownDate)) {
			throw new DutieExection("common_license_invalid", "Votre licence est invalide");
		}

		if (license.getExpiresAt().before(currentDate)) {
			throw new DutieExection("common_license_expired", "Votre licence est expirée");
		}

		try {
			TimeGuard.saveLastKnownDate(currentDate);
		} catch (IOException e) {
			throw new DutieExection("common_license_expired", "Failed to persist trusted date");
		}
	}

}
