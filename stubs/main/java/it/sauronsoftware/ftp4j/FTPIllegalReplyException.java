// A stand-in for ftp4j's FTPIllegalReplyException (it.sauronsoftware.ftp4j, not served by any registry): the server's reply could not be read.
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {
}
