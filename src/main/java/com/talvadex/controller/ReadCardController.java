package com.talvadex.controller;

import com.talvadex.exception.DutieExection;
import com.talvadex.model.CardInfo;
import com.talvadex.model.License;
import com.talvadex.model.PersonalDetails;
import com.talvadex.model.RootData;
import com.talvadex.model.TerminalDto;
import com.talvadex.service.DataConnection;
import com.talvadex.service.DataReader;
import com.talvadex.utils.JwtUtilRsa;
import com.talvadex.utils.LicenseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.smartcardio.CardTerminal;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Contrôleur principal pour la lecture des documents d'identité (Passports et
 * eDL)
 * via les lecteurs de cartes à puce PC/SC.
 * 
 * <p>
 * Cette classe expose des endpoints REST pour :
 * <ul>
 * <li>Lister les lecteurs (Terminals) connectés.</li>
 * <li>Lire les données biométriques et textuelles des documents.</li>
 * <li>Vérifier si une carte est insérée dans un terminal spécifique.</li>
 * </ul>
 * </p>
 * 
 * <p>
 * Le contrôleur intègre une couche de sécurité via {@link LicenseManager} pour
 * :
 * <ul>
 * <li>Bloquer l'accès si une manipulation de l'horloge système est détectée
 * (Tampering).</li>
 * <li>Vérifier que l'appareil courant correspond à la licence active.</li>
 * <li>Vérifier que le module RFID est activé dans la licence.</li>
 * </ul>
 * </p>
 *
 * @see DataReader
 * @see DataConnection
 * @see LicenseManager
 */
@RestController
@RequestMapping("/rest/id")
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Slf4j
public class ReadCardController {

    DataConnection dataConnection;
    DataReader dataReader;
    LicenseManager licenseManager;

    /**
     * Endpoint pour récupérer la liste des lecteurs de cartes connectés.
     * 
     * @return ResponseEntity contenant la liste des objets TerminalDto.
     *         Chaque objet contient l'ID, le nom, le type et l'état de la carte (hasCard).
     * @throws DutieExection en cas d'erreur lors de la communication avec les
     *                       lecteurs.
     */
    @GetMapping("/terminalList")
    public ResponseEntity<List<TerminalDto>> getTerminalDetails() throws DutieExection {
        try {
            log.info("calling terminal list endpoint ");
            int i = 1;
            List<CardTerminal> terminalLists = dataConnection.getTerminalLists();
            List<TerminalDto> terminalDtoList = new ArrayList<>();
            for (CardTerminal cardTerminal : terminalLists) {
                TerminalDto terminalDto = new TerminalDto();
                terminalDto.setName(cardTerminal.getName());
                terminalDto.setId(i++);
                terminalDto.setType(DataConnection.detectReaderType(cardTerminal.getName()));
                 try {
                // Detect if a card is present on this reader. This may throw if the
                // reader becomes unavailable; handle it gracefully.
                boolean hasCard = cardTerminal.isCardPresent();
                terminalDto.setHasCard(hasCard);
            } catch (Exception e) {
                // In case we can't query card presence, default to false
                terminalDto.setHasCard(false);
            }
                terminalDtoList.add(terminalDto);
            }
            return ResponseEntity.ok(terminalDtoList);
        } catch (DutieExection e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DutieExection("add the terminal Id ,use list terminal endpoint", e.getMessage());

        }
    }

    /**
     * Endpoint principal pour lire les données d'un document d'identité. Accepte en
     * option le type de document et l'identifiant du terminal.
     */
    @RequestMapping("/read")
    public ResponseEntity<Object> readData(
            @RequestHeader(value = "signature", required = false) String signature,
            @RequestParam String documentNumber,
            @RequestParam String dateOfBirth,
            @RequestParam String dateOfExpiry,
            @RequestParam(required = false) Integer terminalId,
            @RequestParam(required = false, defaultValue = "auto") String type) throws DutieExection {

        log.info("calling read card endpoint terminalId  : " + terminalId);

        RootData rootData = new RootData();
        License license = licenseManager.getLicense();
        if (license != null) {
            // 1. Check system time tampering
            licenseManager.checkSystemDateTampering(license);

            // 2. Check Device Binding
            if (!Objects.equals(license.getDeviceId(), JwtUtilRsa.getMacAddress()))
                throw new DutieExection("common_device_not_authorized",
                        "Appareil non autorisé, veuillez demander une nouvelle licence");

            // 3. Check RFID Feature
            if (license.getFeatures() != null && !license.getFeatures().isEmpty() && license.getFeatures().containsKey(
                    "rfid")) {
                if (!(Boolean) license.getFeatures().get("rfid"))
                    throw new DutieExection("common_rfid_permission_none", "Vous n'avez pas le module RFID");
            }

            try {
                // Get the reader for the given terminal ID
                CardTerminal terminal = dataConnection.getTerminal(terminalId);
                if (terminal == null) {
                    Map<String, Object> errorResponse = new HashMap<>();
                    errorResponse.put("messages", "No reader with card found.");
                    errorResponse.put("error", "no_terminal_found");
                    errorResponse.put("status", "204");
                    return new ResponseEntity<>(errorResponse, HttpStatus.OK);
                }

                // Détection automatique du type si non spécifié ou en mode auto
                String effectiveType = type;
                if (effectiveType == null || effectiveType.equalsIgnoreCase("auto") || effectiveType.isEmpty()) {
                    effectiveType = dataReader.detectDocumentType(terminal);
                    if (effectiveType.equals("unknown")) {
                        Map<String, Object> errorResponse = new HashMap<>();
                        errorResponse.put("messages", "Could not detect card type (Passport or eDL).");
                        errorResponse.put("error", "unknown_card_type");
                        errorResponse.put("status", "204");
                        return new ResponseEntity<>(errorResponse, HttpStatus.OK);
                    }
                }

                PersonalDetails personalDetails;
                if (effectiveType.equalsIgnoreCase("edl")) {
                    personalDetails = dataReader.readEdl(terminal, documentNumber, dateOfBirth, dateOfExpiry);
                } else {
                    DataConnection.BacResult bacResult = dataConnection.initConnectionWithBac(terminal, documentNumber,
                            dateOfBirth, dateOfExpiry);
                    personalDetails = dataReader.read(bacResult.getPassportService(), "passport");
                }

                rootData.setPersonalDetails(personalDetails);
                return new ResponseEntity<>(rootData, HttpStatus.OK);
            } catch (DutieExection e) {
                Map<String, Object> errorResponse = new HashMap<>();
                String message = e.getMessages();
                // If the message contains a hex SW, map it if possible
                if (message != null && message.contains("0x")) {
                    try {
                        String hex = message.substring(message.indexOf("0x") + 2).trim();
                        // take first 4 hex chars
                        if (hex.length() >= 4) hex = hex.substring(0, 4);
                        int sw = Integer.parseInt(hex, 16);
                        message = dataReader.mapStatusWord(sw);
                    } catch (Exception ignore) {
                        // keep original message if parsing fails
                    }
                }
                errorResponse.put("messages", message);
                errorResponse.put("error", e.getError());
                errorResponse.put("status", "204");
                return new ResponseEntity<>(errorResponse, HttpStatus.OK);
            } catch (Exception e) {
                e.printStackTrace();
                Map<String, Object> errorResponse = new HashMap<>();
                errorResponse.put("messages", e.getMessage());
                errorResponse.put("error", "internal_server_error");
                errorResponse.put("status", "500");
                return new ResponseEntity<>(errorResponse, HttpStatus.OK);
            }
        } else {
            throw new DutieExection("common_license_not_found", "Aucune licence trouvée");
        }
    }

    /**
     * Vérifie la présence d'une carte sur un terminal spécifique.
     * 
     * @param signature  En-tête de signature (non utilisé).
     * @param terminalId L'identifiant du terminal.
     * @return CardInfo contenant l'état de présence de la carte.
     * @throws DutieExection si la liste des terminaux n'a pas encore été lue.
     */
    @RequestMapping("/checkCard")
    public ResponseEntity<CardInfo> checkCardData(
            @RequestHeader(value = "signature", required = false) String signature,
            @RequestParam(required = false) Integer terminalId) throws DutieExection {
        log.info("calling checkCard endpoint terminalId  : " + terminalId);
        try {
            if (DataConnection.curentTerminalList.isEmpty()) {
                throw new DutieExection("read_terminal_list_first ", "read terminal list first ");
            }

            CardInfo cardInfo = dataConnection.isCardInserted(terminalId);

            if (cardInfo != null) { // Success
                return new ResponseEntity<>(cardInfo, HttpStatus.OK);
            } else { // Failure, but still a valid response for the frontend
                return new ResponseEntity<>(new CardInfo(false, "", "", ""), HttpStatus.OK);
            }
        } catch (DutieExection e) {
            e.printStackTrace();
            throw new DutieExection(e.getCodeError(), e.getErrorMsg());
        }
    }

}
