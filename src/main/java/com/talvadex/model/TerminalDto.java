package com.talvadex.model;

import lombok.Data;

/**
 * One smart-card reader: its 1-based id in the latest list, its name, "contact" or "contactless",
 * and whether a card is present.
 */
@Data
public class TerminalDto {
    private int id;
    private String name;
    private String type;
    private boolean hasCard;
}
