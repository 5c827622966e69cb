// A stand-in for ftp4j's FTPClient (it.sauronsoftware.ftp4j, not served by any registry): the members the app calls,
// with ftp4j's signatures and behaviour (passive mode, binary uploads, abort from another thread), doing the FTP work
// through Apache commons-net.
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFileFilters;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.parser.ParserInitializationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FTPClient {

	private static final int SEND_BUFFER_SIZE = 65536;

	private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();

	private final Object abortLock = new Object();
	private OutputStream dataTransferOutputStream;
	private boolean aborted;
	private boolean sendAborCommand;

	public String[] connect(String host, int port) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		try {
			ftp.connect(host, port);
			checkReply(FTPReply.isPositiveCompletion(ftp.getReplyCode()));
			// ftp4j opens its data connections in passive mode unless told otherwise
			ftp.enterLocalPassiveMode();
			return ftp.getReplyStrings();
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException();
		}
	}

	public void login(String username, String password) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		try {
			checkReply(ftp.login(username, password));
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException();
		}
	}

	public FTPFile[] list() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException,
			FTPDataTransferException, FTPAbortedException, FTPListParseException {
		try {
			org.apache.commons.net.ftp.FTPFile[] entries = ftp.initiateListParsing().getFiles(FTPFileFilters.ALL);
			checkReply(FTPReply.isPositiveCompletion(ftp.getReplyCode()));

			FTPFile[] files = new FTPFile[entries.length];
			for (int i = 0; i < entries.length; i++) {
				if (entries[i] == null) {
					// a line of the listing that no parser understands
					throw new FTPListParseException();
				}
				files[i] = new FTPFile(entries[i].getName());
			}
			return files;
		} catch (ParserInitializationException e) {
			throw new FTPListParseException();
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException();
		}
	}

	public void deleteFile(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		try {
			checkReply(ftp.deleteFile(path));
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException();
		}
	}

	public void upload(String fileName, InputStream inputStream, long restartAt, long streamOffset, FTPDataTransferListener listener)
			throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
		try {
			checkReply(ftp.setFileType(FTP.BINARY_FILE_TYPE));
			ftp.setRestartOffset(restartAt);
			OutputStream out = ftp.storeFileStream(fileName);
			checkReply(out != null);

			synchronized (abortLock) {
				dataTransferOutputStream = out;
				aborted = false;
			}
			if (listener != null) {
				listener.started();
			}

			IOException failure = null;
			try {
				long skipped = 0;
				long skip;
				while (skipped < streamOffset && (skip = inputStream.skip(streamOffset - skipped)) > 0) {
					skipped += skip;
				}
				byte[] buffer = new byte[SEND_BUFFER_SIZE];
				int read;
				while ((read = inputStream.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					if (listener != null) {
						listener.transferred(read);
					}
				}
				out.close();
			} catch (IOException e) {
				failure = e;
			} finally {
				synchronized (abortLock) {
					dataTransferOutputStream = null;
				}
			}

			if (failure != null) {
				try {
					out.close();
				} catch (IOException e) {
					// already closed by an abort
				}
			}
			// the final reply of STOR
			boolean stored = ftp.completePendingCommand();

			synchronized (abortLock) {
				if (aborted) {
					if (sendAborCommand) {
						ftp.abort();
					}
					if (listener != null) {
						listener.aborted();
					}
					throw new FTPAbortedException();
				}
			}
			if (failure != null) {
				if (listener != null) {
					listener.failed();
				}
				throw new FTPDataTransferException("I/O error in data transfer", failure);
			}
			checkReply(stored);
			if (listener != null) {
				listener.completed();
			}
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException();
		}
	}

	/**
	 * Stops the upload running in another thread: its data connection is closed, and with sendAborCommand the
	 * server gets an ABOR once the upload thread has read the transfer's reply.
	 */
	public void abortCurrentDataTransfer(boolean sendAborCommand) throws IOException, FTPIllegalReplyException {
		synchronized (abortLock) {
			if (dataTransferOutputStream != null && !aborted) {
				aborted = true;
				this.sendAborCommand = sendAborCommand;
				try {
					dataTransferOutputStream.close();
				} catch (IOException e) {
					// the upload thread sees the closed connection either way
				}
			}
		}
	}

	private void checkReply(boolean success) throws FTPException {
		if (!success) {
			throw new FTPException(ftp.getReplyCode(), ftp.getReplyString().trim());
		}
	}
}
