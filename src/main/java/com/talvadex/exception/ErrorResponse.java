/*
 * Holds an error reply's message, error, status and string map, with Lombok accessors.
 */
package com.talvadex.exception;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ErrorResponse {
	
    String messages;
    String error;
    String status;
    Map<String, String> collect;
}
