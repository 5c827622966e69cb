// A stand-in for ftp4j's FTPDataTransferException (it.sauronsoftware.ftp4j, not served by any registry): the data connection failed.
package it.sauronsoftware.ftp4j;

public class FTPDataTransferException extends Exception {

	public FTPDataTransferException(String message, Throwable cause) {
		super(message, cause);
	}
}
