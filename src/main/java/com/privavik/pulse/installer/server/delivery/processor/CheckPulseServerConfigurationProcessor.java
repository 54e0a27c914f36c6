/*
 * Checks that the configured host name resolves to a non-loopback address held by a local network
 * interface, and that the configured port can be bound and carries data end to end.
 * runWithErrorHandling binds a ServerSocket and starts an AcceptIncomingDataJob on it. It then
 * connects a client socket to the same host and port, sends a length-prefixed block of 2 MiB of
 * random bytes, waits for the job and compares what came back. Failures are thrown as exceptions
 * that describeError maps to configured messages, and both sockets are closed in finally blocks.
 */
package com.privavik.pulse.installer.server.delivery.processor;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.server.delivery.common.AcceptIncomingDataJob;
import com.privavik.pulse.installer.server.delivery.context.IPulseServerSettingsContext;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Random;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;

@ContextConsumer({IConfigurationContext.class, IPulseServerSettingsContext.class, IBaseDirectoryContext.class})
@ConfigurationConsumer({CheckPulseServerConfigurationKeys.class})
public class CheckPulseServerConfigurationProcessor extends ProcessorWithFatalErrorHandling {
	
	// Checks exception types in order. UnknownHostException is an IOException, so it must stay
	// ahead of the IOException case or it would get the port message. Types not matched here, such
	// as FailedToConnectException and CorruptedDataException, return false.
	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext context) {
		final IConfigurationContext configuration = getContextProvider().getContext(IConfigurationContext.class);
		
		Throwable th = status.getException();
		
		if(th instanceof UnknownHostException) {
			context.setSimpleErrorDescription(configuration.get(CheckPulseServerConfigurationKeys.ERROR_INVALID_HOSTNAME));
			return true;
		} else if(th instanceof LoopbackInvalidException) {
			context.setSimpleErrorDescription(configuration.get(CheckPulseServerConfigurationKeys.ERROR_LOCALHOST_INVALID));
			return true;
		} else if(th instanceof HostnameIsNotLocalException) {
			context.setSimpleErrorDescription(configuration.get(CheckPulseServerConfigurationKeys.ERROR_HOSTNAME_IS_NOT_LOCAL));
			return true;
		} else if(th instanceof IOException) {
			context.setSimpleErrorDescription(configuration.get(CheckPulseServerConfigurationKeys.ERROR_PORT_IN_USE));
			return true;
		}
		
		return false;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor pm) throws Exception {
		
		// Progress has three units; the host checks and the port binding report one each, and done
		// in finally completes the rest.
		SubMonitor subMonitor = SubMonitor.convert(pm, 3);
		// check host and port
		ServerSocket serverSocket = null;
		try {
			final IPulseServerSettingsContext settings = getContextProvider().getContext(IPulseServerSettingsContext.class);
			
			final String hostName = settings.getHostname();
			// An unresolvable name throws UnknownHostException, which describeError reports as an
			// invalid host name.
			InetAddress addr = InetAddress.getByName(hostName);
			
			if(addr.isLoopbackAddress()) {
				throw new LoopbackInvalidException();
			}
			
			
			// A null interface means no network interface on this machine holds the resolved
			// address.
			NetworkInterface netInterface = NetworkInterface.getByInetAddress(addr);
			if(netInterface == null) {
				throw new HostnameIsNotLocalException();
			}
			
			subMonitor.worked(1);
			
			final Integer port = settings.getPort();
			
			// Binds the port on all local addresses. An IOException here, e.g. a port already in
			// use, is outside the inner catch and gets the port-in-use message.
			serverSocket = new ServerSocket(port);
			
			subMonitor.worked(1);
			
			// now create a job that waits for a client and accepts data
			// send data to the configured port
			// verify returning data to the incoming connection at the server
			// account for at least 2 megabytes of data
			
			AcceptIncomingDataJob job = new AcceptIncomingDataJob(serverSocket);
			
			// Scheduled before the client connects so the job can accept that connection.
			job.schedule();
			
			byte[] expectedData = generateRandomData();
			
			Socket outSocket = null;
			DataOutputStream dos = null;
			try {
				// Connects by host name, so the check also shows that the name reaches this
				// listener.
				outSocket = new Socket(hostName, port.intValue());
				
				dos = new DataOutputStream(new BufferedOutputStream(outSocket.getOutputStream()));

				// A 4-byte big-endian length, 2097152 here, goes before the payload.
				dos.writeInt(expectedData.length);
				dos.flush();
				dos.write(expectedData);
				dos.flush();
				
				// Blocks until the job has finished; its error and data are read only after this
				// join.
				job.join();
				
				if(job.getError() != null) {
					throw new FailedToListenException(job.getError());
				} else {
					byte[] data = job.getData();
					
					if(!Arrays.equals(expectedData, data)) {
						throw new CorruptedDataException();
					}
				}
				
			} catch(IOException e) {
				// Client-side IO failures are wrapped, so describeError sees a
				// FailedToConnectException and not an IOException with the port message.
				throw new FailedToConnectException(e);
			} finally {
				if(dos != null) {
					dos.close();
				}
				if(outSocket != null) {
					outSocket.close();
				}
			}
			
			
		} finally {
			// The listener is closed on every path, and progress is completed even when a check
			// fails.
			if(serverSocket != null) {
				serverSocket.close();
			}
			subMonitor.done();
		}
		return SequenceResult.createNext();
	}
	
	/**
	 * @return random data of a specified length
	 */
	private byte[] generateRandomData() {
		// 1024 * 1024 * 2 = 2,097,152 bytes.
		final int expectedBytes = 1024*1024*2;
		
		Random r = new Random();
		
		byte[] data = new byte[expectedBytes];
		
		r.nextBytes(data);
		
		return data;
	}

	// Thrown when the host name resolves to a loopback address such as 127.0.0.1.
	public class LoopbackInvalidException extends Exception {

		private static final long serialVersionUID = 157730777348473161L;
		
		

	}

	// Thrown when no local network interface holds the resolved address.
	public class HostnameIsNotLocalException extends Exception {
		private static final long serialVersionUID = -7369421594359875928L;
		
	
	}

	// Wraps the IOException recorded by the accept job.
	public class FailedToListenException extends Exception {

		public FailedToListenException(IOException error) {
			super(error);
		}

		private static final long serialVersionUID = -7755502327663299615L;
		
	}
	
	// Thrown when the received bytes differ from the sent ones in length or content.
	public class CorruptedDataException extends Exception {

		private static final long serialVersionUID = 300737711802036568L;
		
	}
	
	// Wraps IO failures on the client side of the round trip.
	public class FailedToConnectException extends Exception {

		private static final long serialVersionUID = -4079013338050604067L;

		public FailedToConnectException(IOException e) {
			super(e);
		}
		
	}


}
