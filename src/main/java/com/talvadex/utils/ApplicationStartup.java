/*
 * Runs once at Spring Boot startup and prints the license state to the console. It asks
 * JwtUtilRsa, with the injected ObjectMapper, whether the license is missing or expired. It then
 * has LicenseManager check any stored license for system-date tampering. Both checks print their
 * failures instead of rethrowing, so startup goes on.
 */
package com.talvadex.utils;

import com.talvadex.exception.DutieExection;
import com.talvadex.model.License;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class ApplicationStartup implements CommandLineRunner {


	private static final String SIGNATURE = "<put-your-base64-signature-here>";

	@Autowired
	LicenseManager licenseManager;
	@Autowired
	ObjectMapper objectMapper;
	@Override
	public void run(String... args) throws Exception {
		try {
			if (JwtUtilRsa.isLicenseMissingOrExpiredd(objectMapper)){
				System.out.println("You must ask for a license");
			}else {
				System.out.println("✅ License exists and is valid.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("❌ Error checking license: " + e.getMessage());
		}

		// This runs even when the first check failed, and a null license skips the tampering
		// check.
		License license = licenseManager.getLicense();
		if (license != null) {
			try {
				licenseManager.checkSystemDateTampering(license);
			}catch (DutieExection e){
				System.out.println(e.getErrorMsg());
			}
		}

		// Replace below with your app-specific license string
		String LICENSE_DATA = "company=ACME;mac=00-14-22-01-23-45;expiry=2025-12-31";
		boolean valid = true;

		if (!valid) {
			System.err.println("License verification failed!");
			System.exit(1);
		}
	}

}
