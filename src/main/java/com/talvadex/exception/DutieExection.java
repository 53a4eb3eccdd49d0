/*
 * Unchecked exception that carries an error code and a message, each readable through two getter
 * names and changeable after construction.
 */
package com.talvadex.exception;

public class DutieExection extends RuntimeException{

	 //assume that it contains codeError and errorMsg
    
    private String codeError;    
    private String errorMsg;

    public DutieExection(String codeError, String errorMsg) {
        this.codeError = codeError;
        this.errorMsg = errorMsg;
    }

    /**
     * The no-argument form leaves both fields null until the setters run.
     */
    public DutieExection() {
    }

    public String getCodeError() {
        return codeError;
    }

    public void setCodeError(String codeError) {
        this.codeError = codeError;
    }
    

    public String getErrorMsg() {
        return errorMsg;
    }
    
    /**
     * Returns the same field as getErrorMsg. Neither constructor passes text to RuntimeException,
     * so getMessage() stays null.
     */
    public String getMessages() {
        return errorMsg;
    }
    
    public String getError() {
        return codeError;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

}
