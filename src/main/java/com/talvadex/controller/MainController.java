package com.talvadex.controller;

import com.talvadex.model.License;
import com.talvadex.model.LicenseDTO;
import com.talvadex.service.DataConnection;
import com.talvadex.service.DataReader;
import com.talvadex.utils.JwtUtilRsa;
import com.talvadex.utils.LicenseManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Contrôleur principal pour la gestion des informations de base et de la licence.
 * 
 * Ce contrôleur expose des endpoints pour :
 * - Vérifier l'état de l'application (status).
 * - Récupérer la clé publique du serveur de licence.
 * - Obtenir et rafraîchir une licence.
 * - Consulter les détails de la licence actuelle.
 */
@RestController
@AllArgsConstructor
@Slf4j
public class MainController {
    final ObjectMapper objectMapper;
    private final DataConnection dataConnection;
    private final DataReader dataReader;
    private final LicenseManager licenseManager;

    /**
     * Vérifie l'état de l'application.
     * Endpoint simple pour confirmer que le serveur est en ligne.
     * 
     * @return true si l'application fonctionne.
     */
    @GetMapping("/status")
    public boolean getStatus() {
        return true;
    }

    /**
     * Récupère la clé publique depuis le serveur de licence.
     * 
     * @return La clé publique au format String.
     * @throws Exception en cas d'erreur lors de la récupération.
     */
    @GetMapping("/fetchPublicKey")
    public ResponseEntity<String> getPublicKey() throws Exception {
        String response =  JwtUtilRsa.fetchPublicKey();
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Récupère la licence pour un client donné.
     * Appelle le serveur de licence et force un rafraîchissement local du cache.
     * 
     * @param clientId L'identifiant unique du client.
     * @return La réponse du serveur de licence.
     * @throws Exception En cas d'erreur de communication.
     */
    @GetMapping("/getLicence")
    public ResponseEntity<String> getLicense(@RequestParam String clientId) throws Exception {
        String response =  JwtUtilRsa.fetchLicence(clientId);
        licenseManager.refreshLicense();
        return new ResponseEntity<> (response, HttpStatus.OK);
    }

    /**
     * Récupère les informations de la licence actuellement chargée.
     * Retourne un DTO simplifié (dates, identifiants, features), vide si aucune licence n'est chargée.
     * 
     * @return Un objet LicenseDTO.
     * @throws Exception en cas d'erreur lors de la lecture de la licence.
     */
    @GetMapping("/getCurrentLicence")
    public ResponseEntity<LicenseDTO> getLicenseInfo() throws Exception {
         License cachedLicense = licenseManager.getLicense();
         LicenseDTO licenseDTO = new LicenseDTO();
         if( cachedLicense != null ){
         licenseDTO.setExpiresAt(cachedLicense.getExpiresAt() );
            licenseDTO.setIssuedAt(cachedLicense.getIssuedAt());
            licenseDTO.setClientId(cachedLicense.getClientId());
            licenseDTO.setLicenseId(cachedLicense.getLicenseId());
            licenseDTO.setFeatures(cachedLicense.getFeatures());
         }
        return new ResponseEntity<>(licenseDTO, HttpStatus.OK);
    }

    @GetMapping("/refreshLicense")
    public ResponseEntity<String> refreshLicense() {
        try {
            licenseManager.refreshLicense();
            return new ResponseEntity<>("License refreshed", HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity<>("Failed to refresh: " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

  @RequestMapping("/")
    public boolean getstatus() {
        return true;
    }


}
