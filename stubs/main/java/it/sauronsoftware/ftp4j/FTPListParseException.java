// A stand-in for ftp4j's FTPListParseException (it.sauronsoftware.ftp4j, not served by any registry): a LIST answer could not be parsed.
package it.sauronsoftware.ftp4j;

public class FTPListParseException extends Exception {
}
