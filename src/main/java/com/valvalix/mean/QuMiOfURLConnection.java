package com.valvalix.mean;

/**
 * Sends the offers wall's requests, through QuMiURLConnection.
 */
public class QuMiOfURLConnection extends QuMiURLConnection {
}
