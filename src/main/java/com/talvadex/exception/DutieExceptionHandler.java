/*
 * Puts the exception's message and code into the error body, with the status text "400" and a null
 * last argument, and sends it as HTTP 400.
 */
package com.talvadex.exception;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Answers every DutieExection that leaves a controller with an ErrorResponse and HTTP 400.
 */
@RestControllerAdvice
public class DutieExceptionHandler {

    @ExceptionHandler(DutieExection.class)
    public ResponseEntity<ErrorResponse> handle(DutieExection e) {
        // ErrorResponse is filled by position: message, code, status text, then null.
        return new ResponseEntity<>(new ErrorResponse(e.getErrorMsg(), e.getCodeError(), "400", null),
                HttpStatus.BAD_REQUEST);
    }
}
