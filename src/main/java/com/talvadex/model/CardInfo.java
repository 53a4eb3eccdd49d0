/*
 * The all-arguments constructor takes inserted, ATR, protocol and ChannelNumber in declaration
 * order.
 */
package com.talvadex.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class CardInfo {
    private boolean inserted;
    private String ATR;
    private String protocol;
    private String ChannelNumber;
}
