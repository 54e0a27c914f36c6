/*
 * Runs as a hidden system job that accepts one connection on the given server socket. It reads a
 * four-byte big-endian length, then that many bytes. The job always reports OK, so callers check
 * getError and getData afterwards; getData stays null when reading fails.
 */
package com.privavik.pulse.installer.server.delivery.common;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class AcceptIncomingDataJob extends Job {

	private final ServerSocket serverSocket;
	private byte[] data = null;
	private IOException error = null;

	public AcceptIncomingDataJob(ServerSocket serverSocket) {
		super("accept incoming data");
		this.serverSocket = serverSocket;
		setSystem(true);
		setUser(false);
	}

	protected IStatus run(IProgressMonitor monitor) {
		try (Socket accept = serverSocket.accept()) {
			DataInputStream stream = new DataInputStream(new BufferedInputStream(
					accept.getInputStream()));

			int length = stream.readInt();
			byte[] buffer = new byte[length];
			ByteArrayOutputStream outBuffer = new ByteArrayOutputStream(
					length);
			int count = 0, read;
			// One read may return fewer bytes than requested, so reading repeats until the
			// declared length is reached or the stream ends.
			while (count < length && (read = stream.read(buffer)) >= 0) {
				count += read;
				outBuffer.write(buffer, 0, read);
			}
			data = outBuffer.toByteArray();
		} catch (IOException e) {
			error = e;
		}
		return Status.OK_STATUS;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public IOException getError() {
		return error;
	}

}
