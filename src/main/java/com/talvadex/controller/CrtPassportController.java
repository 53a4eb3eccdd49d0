package com.talvadex.controller;

import com.talvadex.reader.CrtPassportReaderWrapper;
import com.talvadex.service.CrtPassportService;

import java.io.File;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Contrôleur REST pour l'interaction avec le lecteur de passeport CRT.
 * 
 * Ce contrôleur expose des endpoints permettant de :
 * - Initialiser le lecteur.
 * - Lire les données du passeport.
 * - Capturer des images du document.
 * - Récupérer les images acquises.
 * - Fermer la connexion.
 */
@RestController
@RequestMapping("/api/reader")
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class CrtPassportController {

    /**
     * Service d'abstraction pour la logique de lecture CRT.
     */
    CrtPassportService passportService;

    /**
     * Endpoint pour initialiser la connexion avec le lecteur de passeport.
     * 
     * @return Une réponse indiquant le succès ou l'échec de l'initialisation.
     */
    @PostMapping("/init")
    public ResponseEntity<String> initializeReader() {
        boolean success = passportService.initialize();
        if (success) {
            return ResponseEntity.ok("Reader initialized successfully");
        } else {
            return ResponseEntity.badRequest().body("Failed to initialize reader");
        }
    }

    /**
     * Endpoint pour lire les informations du passeport.
     * 
     * @return Les données du passeport sous forme d'objet CardInfo.
     */
    @GetMapping("/read")
    public ResponseEntity<?> readPassport() {
        try {
            CrtPassportReaderWrapper.CardInfo cardInfo = passportService.readPassportData();
            return ResponseEntity.ok(cardInfo);
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(e.getMessage());
        }
    }

    /**
     * Endpoint pour capturer la photo du passeport.
     * 
     * @param lightSource Source d'éclairage.
     * @return L'image capturée (JPEG) ou un message d'erreur.
     */
    @GetMapping("/photo")
    public ResponseEntity<?> capturePhoto(@RequestParam(name = "lightSource", defaultValue = "0") int lightSource) {
        try {
            String imagePath = passportService.capturePhoto(lightSource);
            File file = new File(imagePath);

            if (file.exists()) {
                return ResponseEntity.ok()
                        .contentType(MediaType.IMAGE_JPEG)
                        .body(new FileSystemResource(file));
            } else {
                return ResponseEntity.status(500).body("Photo captured but file not found");
            }
        } catch (Exception e) {
            return ResponseEntity.badRequest().body("Failed to capture photo: " + e.getMessage());
        }
    }

    /**
     * Endpoint pour capturer une image avec un type et un mode spécifiques.
     * 
     * @param type Type de capture.
     * @param mode Mode de capture.
     * @return L'image capturée (JPEG) ou un message d'erreur.
     */
    @GetMapping("/captureAll")
    public ResponseEntity<?> captureAll(
            @RequestParam(name = "type", defaultValue = "0") int type,
            @RequestParam(name = "mode", defaultValue = "0") int mode) {
        try {
            String imagePath = passportService.captureAll(type, mode);
            File file = new File(imagePath);
            if (file.exists()) {
                return ResponseEntity.ok()
                        .contentType(MediaType.IMAGE_JPEG)
                        .body(new FileSystemResource(file));
            } else {
                return ResponseEntity.status(500).body("Photo captured but file not found");
            }
        } catch (Exception e) {
            return ResponseEntity.badRequest().body("Failed to captureAll: " + e.getMessage());
        }
    }

    /**
     * Endpoint pour acquérir les images disponibles.
     * 
     * @param imgSave Types d'images à sauvegarder.
     * @return Une Map contenant les chemins des fichiers images générés.
     */
    @GetMapping("/acquire")
    public ResponseEntity<?> acquireImages(@RequestParam(name = "imgSave", defaultValue = "15") int imgSave) {
        try {
            Map<String, String> imagePaths = passportService.acquireImages(imgSave);
            if (imagePaths.isEmpty()) {
                return ResponseEntity.status(500)
                        .body("Acquire completed but no supported images were saved by the reader.");
            }
            return ResponseEntity.ok(imagePaths);
        } catch (Exception e) {
            return ResponseEntity.badRequest().body("Failed to acquire images: " + e.getMessage());
        }
    }

    /**
     * Endpoint pour fermer la connexion avec le lecteur et libérer les ressources.
     * 
     * @return Statut de la fermeture.
     */
    @PostMapping("/close")
    public ResponseEntity<String> closeReader() {
        passportService.close();
        return ResponseEntity.ok("Reader closed successfully");
    }
}
