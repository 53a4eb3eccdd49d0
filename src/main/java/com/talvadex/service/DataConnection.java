/*
 * Finds PC/SC smart card readers, opens a JMRTD PassportService on one of them and authenticates
 * to the chip with BAC, with an eDL key pair derived here, or with PACE using a CAN.
 * getTerminalLists fills the static id map. getTerminal, isCardInserted and the five-argument
 * initConnectionWithBac read that map when given a positive id; with no id they rescan and take
 * the first reader that holds a card. The BAC methods attach a listener that prints each command
 * and response as hex and appends them to a log file. Most failures are wrapped in DutieExection
 * with a short code, and a returned PassportService is left open for the caller to use and close.
 */
package com.talvadex.service;

import com.talvadex.exception.DutieExection;
import com.talvadex.model.CardInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import lombok.AllArgsConstructor;
import lombok.Getter;

import net.sf.scuba.smartcards.APDUEvent;
import net.sf.scuba.smartcards.APDUListener;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;

import org.jmrtd.BACKey;
import org.jmrtd.PACEKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SecurityInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class DataConnection {

	private static final Logger LOGGER = LoggerFactory.getLogger(DataConnection.class);

	/**
	 * Holds the PassportService after BAC has succeeded on it; Lombok generates its getter and
	 * all-arguments constructor.
	 */
	@Getter
	@AllArgsConstructor
	public static class BacResult {
		private PassportService passportService;
	}

	/**
	 * Keyed by 1-based position in the latest reader list. It is refilled on every
	 * getTerminalLists call, so an id refers to a different reader once readers change.
	 */
	public static Map<Integer, CardTerminal> curentTerminalList = new ConcurrentHashMap<>();

	/**
	 * Formats each byte as two uppercase hex digits followed by a space and trims the last space,
	 * so {0x0A, (byte) 0xFF} gives "0A FF"; null gives an empty string.
	 */
	public static String toHex(byte[] bytes) {
		if (bytes == null) return "";
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X ", b));
		}
		return sb.toString().trim();
	}

	/**
	 * Synchronized so that listeners on different connections cannot interleave their writes to
	 * the shared file. Each call opens the file in append mode relative to the working directory,
	 * creating the logs folder first if needed. Errors are printed and never thrown, so logging
	 * cannot break an APDU exchange.
	 */
	public static synchronized void logApduToFile(String text) {
		try {
			File logDir = new File("logs");
			if (!logDir.exists()) {
				logDir.mkdirs();
			}
			FileWriter fw = new FileWriter("logs/apdu_sequence.log", true);
			fw.write(text + "\n");
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String detectReaderType(String name) {
		if (name == null)
			return "contact";
		String lower = name.toLowerCase();
		// The contactless words are tested first because a name containing "contactless" also
		// contains "contact"; a reader named "XYZ PICC 0" gives "contactless".
		if (lower.contains("cl") || lower.contains("contactless") || lower.contains("picc") || lower.contains("nfc")
				|| lower.contains("rfid"))
			return "contactless";
		if (lower.contains("contact") || lower.contains("slot") || lower.contains("scr")
				|| lower.contains("smart card") || lower.contains("standard"))
			return "contact";
		return "contact"; // default
	}

	/**
	 * Returns null when the factory has no terminals object. Otherwise each reader is assigned an
	 * id in list order, starting at 1, in the shared map.
	 */
	public List<CardTerminal> getTerminalLists() throws DutieExection {
		try {
			TerminalFactory factory = TerminalFactory.getInstance("PC/SC", null);
			CardTerminals terminals = factory.terminals();

			if (terminals == null) {
				System.out.println("No smart card readers detected.");
				return null;
			}

			terminals.list();
			List<CardTerminal> list = factory.terminals().list();

			// Entries are replaced in place and only the ids past the new list are removed, so a
			// concurrent lookup never sees the map empty.
			int id = 1;
			for (CardTerminal terminal : list) {
				curentTerminalList.put(id++, terminal);
			}
			// Removes ids left over from a longer earlier list: if there were three readers before
			// and two now, ids 1 and 2 are overwritten and id 3 is removed.
			curentTerminalList.keySet().removeIf(key -> key > list.size());

			return list;
		} catch (CardException e) {
			e.printStackTrace();
			// Only CardException is printed before wrapping; both failures become DutieExection
			// with their message.
			throw new DutieExection("cardExeption", e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new DutieExection("NoSuchAlgorithmException PC/SC", e.getMessage());
		}
	}

	/**
	 * Uses the platform default factory rather than PC/SC by name, and picks the first reader
	 * reporting a card. A reader whose presence check throws counts as empty, and if no reader has
	 * a card a RuntimeException is thrown. The service is returned unopened.
	 */
	public PassportService initConnection() throws DutieExection {
		CardTerminal ct = null;
		try {
			ct = TerminalFactory.getDefault().terminals().list().stream().filter(cardTerminal -> {
				try {
					return cardTerminal.isCardPresent();
				} catch (CardException e1) {
					e1.printStackTrace();
					return false;
				}
			}).findFirst().orElseThrow(RuntimeException::new);
		} catch (CardException e) {
			e.printStackTrace();
			throw new DutieExection("CardException", e.getMessage());
		}
		CardService cs = CardService.getInstance(ct);
		cs.addAPDUListener(new APDUListener() {

			@Override
			public void exchangedAPDU(APDUEvent event) {
				System.out.println("APDU: " + event);

			}
		});
		return new PassportService(cs, 256, 224, false, false);

	}

	public PassportService initConnection(String terminalName) throws CardException {

		List<CardTerminal> terminalList = getTerminalLists();
		if (terminalList.isEmpty()) {
			System.out.println("No terminal");
			return null;
		}

		// Matches on a substring of the reader name, so "ACS" selects the first reader whose name
		// contains it.
		CardTerminal ct = terminalList.stream().filter(cardTerminal -> cardTerminal.getName().contains(terminalName))
				.findFirst().orElseThrow(RuntimeException::new);

		CardService cs = CardService.getInstance(ct);
		cs.addAPDUListener(new APDUListener() {

			@Override
			public void exchangedAPDU(APDUEvent event) {
				System.out.println("APDU: " + event);
			}
		});
		return new PassportService(cs, 256, 224, false, false);
	}

	/**
	 * A positive id is a plain lookup in the map from the last getTerminalLists call and gives
	 * null for an unknown id. Otherwise the list is rescanned and the first reader with a card is
	 * returned. A reader whose presence check throws is skipped, and null means no card was found.
	 */
	public CardTerminal getTerminal(Integer terminalId) throws DutieExection {
		if (terminalId != null && terminalId > 0) {
			return curentTerminalList.get(terminalId);
		}
		
		LOGGER.info("No terminalId provided, auto-selecting reader with card...");
		List<CardTerminal> terminals = this.getTerminalLists();
		for (CardTerminal terminal : terminals) {
			try {
				if (terminal.isCardPresent()) {
					LOGGER.info("Auto-selected terminal: " + terminal.getName());
					return terminal;
				}
			} catch (CardException ignored) {}
		}
		return null;
	}

	/**
	 * On success the returned service stays open and authenticated, and the caller owns it. On any
	 * other failure it is closed before wrapping.
	 */
	public BacResult initConnectionWithBac(CardTerminal ct, String documentNumber,
			String dateOfBirth, String dateOfExpiry) throws DutieExection {
		PassportService ps = null;
		try {
			if (ct == null) {
				throw new DutieExection("no_terminal_found", "No smart card reader provided.");
			}
			CardService cs = CardService.getInstance(ct);
			cs.addAPDUListener(new APDUListener() {
				@Override
				public void exchangedAPDU(APDUEvent event) {
					String cmdHex = event.getCommandAPDU() != null
							? toHex(event.getCommandAPDU().getBytes())
							: "";
					String respHex = event.getResponseAPDU() != null
							? toHex(event.getResponseAPDU().getBytes())
							: "";
					String logLine = ">>> CMD:  " + cmdHex + "\n<<< RESP: " + respHex;
					System.out.println(logLine);
					logApduToFile(logLine);
				}
			});
			ps = new PassportService(cs, 256, 224, false, false);
			// The service must be opened before the applet is selected, and the applet must be
			// selected before BAC, because doBAC runs against the selected application.
			ps.open();
			BACKey key = new BACKey(documentNumber, dateOfBirth, dateOfExpiry);
			ps.sendSelectApplet(true);
			ps.doBAC(key);
			return new BacResult(ps);
		} catch (DutieExection e) {
			// Rethrown as is so that the no_terminal_found code is not replaced by
			// connection_failed in the general handler below.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			if (ps != null) ps.close();
			throw new DutieExection("connection_failed", e.getMessage());
		}
	}

	/**
	 * Chooses the reader as getTerminal does, except that a failing presence check aborts the
	 * whole call with connection_failed. A type of "edl", in any case, runs BAP with locally
	 * derived keys. Any other value, including null, runs passport BAC.
	 */
	public PassportService initConnectionWithBac(String documentNumber,
			String dateOfBirth, String dateOfExpiry, Integer terminalId, String type)
			throws DutieExection {

		PassportService ps = null;
		try {
			CardTerminal ct = null;

			if (terminalId == null || terminalId <= 0) {
				LOGGER.info("No terminalId provided, auto-selecting reader with card...");
				List<CardTerminal> terminals = this.getTerminalLists();
				for (CardTerminal terminal : terminals) {
					if (terminal.isCardPresent()) {
						ct = terminal;
						LOGGER.info("Auto-selected terminal: " + ct.getName());
						break;
					}
				}
			} else {
				ct = curentTerminalList.get(terminalId);
			}

			if (ct == null) {
				throw new DutieExection("no_terminal_found",
						"No smart card reader with an inserted card was found.");
			}

			System.out.println("Waiting for a card in " + ct.getName() + "...");
			// Waits up to five seconds for a card.
			ct.waitForCardPresent(5000);

			// "*" lets the reader choose whichever protocol the card supports.
			ct.connect("*");

			CardService cs = CardService.getInstance(ct);

			cs.addAPDUListener(new APDUListener() {
				@Override
				public void exchangedAPDU(APDUEvent event) {
					String cmdHex = event.getCommandAPDU() != null
							? toHex(event.getCommandAPDU().getBytes())
							: "";
					String respHex = event.getResponseAPDU() != null
							? toHex(event.getResponseAPDU().getBytes())
							: "";
					String logLine = ">>> CMD:  " + cmdHex + "\n<<< RESP: " + respHex;
					System.out.println(logLine);
					logApduToFile(logLine);
				}
			});

			ps = new PassportService(cs, 256, 224, false, false);
			ps.open();

			if ("edl".equalsIgnoreCase(type)) {
				LOGGER.info("Starting eDL (BAP) Flow...");
				// The document number is padded with '<' or cut to nine characters, so "L898902C"
				// becomes "L898902C<" and null becomes nine '<'. Each of the three fields is
				// followed by its own check digit to form the string that is hashed.
				String paddedDoc = padRight(documentNumber, 9, '<');
				String mrzInfo = paddedDoc + calcCheckDigit(paddedDoc) +
						dateOfBirth + calcCheckDigit(dateOfBirth) +
						dateOfExpiry + calcCheckDigit(dateOfExpiry);
				
				LOGGER.info("BAP MRZ Info prepared");

				MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
				byte[] hash = sha1.digest(mrzInfo.getBytes(StandardCharsets.UTF_8));
				
				// Seed is the first 16 bytes of the SHA-1 hash
				byte[] keySeed = Arrays.copyOf(hash, 16);

				SecretKey kEnc = deriveKey(keySeed, 1);
				SecretKey kMac = deriveKey(keySeed, 2);

				// Select eDL Application
				byte[] eDLAid = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x48, 0x02, 0x00};
				// Selects the eDL application by AID before BAC. P2 0x0C asks the card to return
				// no file control information.
				cs.transmit(new CommandAPDU(0x00, (byte) 0xA4, 0x04, 0x0C, eDLAid));

				// Runs BAC with the two derived keys instead of a BACKey, so the passport applet
				// is never selected on this path.
				ps.doBAC(kEnc, kMac);
				LOGGER.info("eDL BAP Authentication successful!");
			} else {
				LOGGER.info("Starting Passport (BAC) Flow...");
				BACKey key = new BACKey(documentNumber, dateOfBirth, dateOfExpiry);
				ps.sendSelectApplet(true);
				ps.doBAC(key);
				LOGGER.info("Passport BAC Authentication successful!");
			}

			return ps;
		} catch (DutieExection e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			if (ps != null) ps.close();
			throw new DutieExection("connection_failed", e.getMessage());
		}
	}

	/**
	 * Hashes the seed followed by the four-byte counter {0, 0, 0, mode}, so mode 1 gives the
	 * encryption key and mode 2 gives the MAC key. Hash bytes 0–7 and 8–15 form the first two DES
	 * keys, and bytes 0–7 are repeated as the third. The key material is 24 bytes, as
	 * DESedeKeySpec requires.
	 */
	private SecretKey deriveKey(byte[] keySeed, int mode) throws Exception {
		MessageDigest shaDigest = MessageDigest.getInstance("SHA1");
		shaDigest.update(keySeed);
		byte[] c = {0, 0, 0, (byte) mode};
		shaDigest.update(c);
		byte[] hash = shaDigest.digest();

		byte[] key = new byte[24];
		System.arraycopy(hash, 0, key, 0, 8);
		System.arraycopy(hash, 8, key, 8, 8);
		System.arraycopy(hash, 0, key, 16, 8); // K1 = K3 for 2-key 3DES

		SecretKeyFactory desKeyFactory = SecretKeyFactory.getInstance("DESede");
		return desKeyFactory.generateSecret(new DESedeKeySpec(key));
	}

	private String padRight(String s, int length, char pad) {
		if (s == null) s = "";
		// Longer input is truncated to the length, so the result is always exactly that long.
		if (s.length() >= length) return s.substring(0, length);
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < length) sb.append(pad);
		return sb.toString();
	}

	/**
	 * Weights repeat 7, 3, 1 along the string, digits count as their value, A–Z count as 10–35 and
	 * any other character, such as '<', counts as 0. The check digit is the sum mod 10: "AB<"
	 * gives 10×7 + 11×3 + 0 = 103, so the result is "3".
	 */
	private String calcCheckDigit(String str) {
		int[] weights = {7, 3, 1};
		int sum = 0;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			int val = 0;
			if (c >= '0' && c <= '9') val = c - '0';
			else if (c >= 'A' && c <= 'Z') val = (c - 'A') + 10;
			sum += val * weights[i % 3];
		}
		return String.valueOf(sum % 10);
	}

	/**
	 * Returns a not-present CardInfo when no reader is found or the card does not arrive. Other
	 * card errors are wrapped as cardExeption.
	 */
	public CardInfo isCardInserted(Integer terminalId) throws DutieExection {
		try {
			CardTerminal ct = null;
			if (terminalId == null || terminalId <= 0) {
				LOGGER.info("No terminalId provided for check, auto-selecting reader with card...");
				List<CardTerminal> terminals = this.getTerminalLists();
				for (CardTerminal terminal : terminals) {
					if (terminal.isCardPresent()) {
						ct = terminal;
						LOGGER.info("Auto-selected terminal for check: " + ct.getName());
						break;
					}
				}
			} else {
				ct = curentTerminalList.get(terminalId);
			}
			if (ct == null) {
				return new CardInfo(false, "", "", "");
			}
			// Waits up to ten seconds before connecting; if no card arrives, connect raises
			// CardNotPresentException, which is handled below.
			ct.waitForCardPresent(10000);
			Card card = ct.connect("*");
			System.out.println("Connected to card: " + card);
			CardChannel channel = card.getBasicChannel();
			CardService.getInstance(ct);
			String channelNumber = "";
			if (channel != null) {
				// Holds 0 for the basic channel, returned as text.
				channelNumber = String.valueOf(channel.getChannelNumber());
			}
			byte[] atrBytes = card.getATR().getBytes();
			StringBuilder atrSB = new StringBuilder();
			// Unlike toHex, the ATR is written without separators.
			for (byte b : atrBytes)
				atrSB.append(String.format("%02X", b));
			return new CardInfo(true, atrSB.toString(), card.getProtocol(), channelNumber);
		} catch (CardNotPresentException e) {
			e.printStackTrace();
			return new CardInfo(false, "", "", "");
		} catch (CardException e) {
			e.printStackTrace();
			throw new DutieExection("cardExeption", e.getMessage());
		}
	}

	/**
	 * Opens the service and reads EF.CardAccess to find the supported protocols, logging only the
	 * first security info. PACE runs with the CAN and the first PACEInfo found, then the applet is
	 * selected over the new secure channel. It returns true after PACE; if the card lists no
	 * PACEInfo, the service is closed and false is returned.
	 */
	public boolean initConnection(PassportService ps, String can) throws CardServiceException, IOException {
		ps.open();
		CardAccessFile cardAccessFile = new CardAccessFile(ps.getInputStream(PassportService.EF_CARD_ACCESS));

		Collection<SecurityInfo> securityInfos = cardAccessFile.getSecurityInfos();
		SecurityInfo securityInfo = securityInfos.iterator().next();
		LOGGER.info("ProtocolOIDString: " + securityInfo.getProtocolOIDString());
		LOGGER.info("ObjectIdentifier: " + securityInfo.getObjectIdentifier());

		List<PACEInfo> paceInfos = getPACEInfos(securityInfos);

		LOGGER.debug("Found a card access file: paceInfos ("
				+ (paceInfos == null ? 0 : paceInfos.size()) + ") = " + paceInfos);

		if (paceInfos != null && paceInfos.size() > 0) {

			PACEInfo paceInfo = paceInfos.get(0);
			PACEKeySpec paceKey = PACEKeySpec.createCANKey(can);

			ps.doPACE(paceKey, paceInfo.getObjectIdentifier(), PACEInfo.toParameterSpec(paceInfo.getParameterId()));

			ps.sendSelectApplet(true);

			return true;
		}
		ps.close();
		return false;
	}

	/**
	 * Keeps only the PACEInfo entries, in their original order; if there are none, the list is
	 * empty rather than null.
	 */
	private List<PACEInfo> getPACEInfos(Collection<SecurityInfo> securityInfos) {
		return securityInfos.stream().filter(securityInfo -> securityInfo instanceof PACEInfo)
				.map(securityInfo -> (PACEInfo) securityInfo).collect(Collectors.toList());
	}

}
