// A stand-in for ftp4j's FTPAbortedException (it.sauronsoftware.ftp4j, not served by any registry): a data transfer was aborted.
package it.sauronsoftware.ftp4j;

public class FTPAbortedException extends Exception {
}
