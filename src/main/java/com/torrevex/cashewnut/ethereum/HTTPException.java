/*
 * Unchecked exception whose message carries the HTTP status, e.g. "HTTP Error Code: 404".
 */
package com.torrevex.cashewnut.ethereum;

public class HTTPException extends RuntimeException {
    public HTTPException(int responseCode) {
        super("HTTP Error Code: " + responseCode);
    }

}
