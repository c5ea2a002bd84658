/*
 * Keeps one TCP or TLS connection to a server and exchanges text messages over it with two threads
 * sharing the queues and semaphores passed in. The worker's run loop connects, sends the head of
 * sendingQueue, optionally waits up to ten seconds for a reply, and then removes it, reconnecting
 * after failures or timeouts. A reader thread started in the constructor waits for each new
 * connection, reads up to each ♥, and splits the buffer on Constants.EndPacket into recieveQueue.
 * StopWork clears work and wakes every wait so both loops can exit.
 */
package de.sellanix.TarisMobile;

import de.sellanix.TarisMobile.Debug.Log;
import de.sellanix.TarisMobile.Obj.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

public abstract class MobileServiceWorker extends Thread
{
	private final List<Message> sendingQueue;
	private final List<Message> recieveQueue;
	private Semaphore msgToSend;
	private Semaphore msgRecieved;
	private Semaphore wrkEnd;
	private boolean sslEnabled;
	private String serverName;
	private TarisSSLSocket ssl;
	private String portNumber;
	private BufferedReader streamReader;
	private OutputStreamWriter streamWriter;
	private Socket serverSocket;
	private SSLSocket sslServerSocket;
	/**
	 * Gets one permit per complete message read; the sender waits on it when a message needs a
	 * response.
	 */
	private Semaphore msgResponse;
	/**
	 * Released once per successful connect, so the reader thread starts reading the new streams.
	 */
	private Semaphore msgThreadStart;
	/**
	 * Set by a failed write, a missed response or a read error, which ends the inner loops so run
	 * reconnects; it is reset in InitializeSocketAndStreams.
	 */
	private boolean timeout;
	/**
	 * Characters read but not yet split into messages; a partial message stays here until its end
	 * marker arrives.
	 */
	private volatile String in;
	/**
	 * Loop flag for both threads; volatile so a StopWork call from any thread is seen.
	 */
	private volatile boolean work;
	private static final String Tag = "ServiceWorker";

	public MobileServiceWorker(boolean sslEnabled, String serverName, String portNumber, List<Message> sendingQueue, List<Message> recieveQueue, Semaphore msgToSend, Semaphore msgRecieved, Semaphore wrkEnd, File FilesDir, String password) throws Exception
	{

		this.sslEnabled = sslEnabled;
		this.serverName = serverName;
		this.portNumber = portNumber;
		this.sendingQueue = sendingQueue;
		this.recieveQueue = recieveQueue;
		this.msgToSend = msgToSend;
		this.msgRecieved = msgRecieved;
		this.wrkEnd = wrkEnd;
		// Only the TLS path needs TarisSSLSocket; a non-numeric port throws NumberFormatException
		// here.
		if (sslEnabled)
			ssl = new TarisSSLSocket(FilesDir, serverName, Integer.parseInt(portNumber), password);
		msgResponse = new Semaphore(0);
		msgThreadStart = new Semaphore(0);
		timeout = false;
		in = "";
		work = true;
		// The reader thread starts at once but blocks on msgThreadStart until run has a
		// connection.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				GetMessageThreadWork();
			}
		}).start();
	}
	
	abstract protected void DeleteKeystores();
	abstract protected void ServerClosedConnection();


	/**
	 * checks if Messages are in the Queue
	 * @return -true if there are Messages to read false if not
	 */
	public boolean MessageAvailable()
	{
		synchronized (recieveQueue)
		{
			return !recieveQueue.isEmpty();
		}
	}
	
	/**
	 * 
	 * @return -a Message from the ReceiveQueue
	 */
	public Message ReadMessage()
	{
		Message msgReturn = null;

		synchronized (recieveQueue)
		{
			if (!recieveQueue.isEmpty())
				msgReturn = recieveQueue.remove(0);
		}
		return msgReturn;
	}
	
	/**
	 * sets work to false and releases all Semaphores
	 * @return -old work value
	 */
	public boolean StopWork()
	{
		// Releasing each semaphore wakes a thread blocked on it, so that thread can see that work
		// is false.
		boolean ret = work;
		work = false;
		msgToSend.release();
		msgResponse.release();
		msgThreadStart.release();
		return ret;
	}

	public void run()
	{
		try
		{
			// Takes a permit left in wrkEnd, if there is one, without waiting; run releases it
			// again only after all cleanup.
			wrkEnd.tryAcquire(1, TimeUnit.NANOSECONDS);
		}
		catch (InterruptedException e1)
		{
			Log.e(Tag, "InterruptedException", e1);
		}
		int connectionRetryCount = 0;
		while (work) // thread loop
		{
			if (!InitializeSocketAndStreams())
			{
				// The counter is post-incremented, so the 17th failed connect in a row sees 16 >
				// 15 and stops the worker; the loop then exits.
				if (connectionRetryCount++ > 15)
					StopWork();
				Log.d(Tag, "Not connected - connectionRetryCount: " + connectionRetryCount);
				try
				{
					// Waits up to one second between attempts; a new message or StopWork releases
					// msgToSend and cuts the wait short.
					msgToSend.tryAcquire(1, TimeUnit.SECONDS); // Sleep
				}
				catch (Exception e)
				{
					Log.e(Tag, "", e);
				}
				continue;
			} // End if Connected

			connectionRetryCount = 0;
			msgThreadStart.release();

			while (work && !timeout)
			{
				Message MessageToSend = null;
				synchronized (sendingQueue)
				{
					if (!sendingQueue.isEmpty())
						MessageToSend = sendingQueue.get(0);
				}

				if (MessageToSend != null && !MessageToSend.msg.equals(""))
				{

					// msgResponse for the case it's still up to the ListenThread to set it; all
					// permits left by earlier messages are dropped
					msgResponse.drainPermits();
					// Sending Message
					try
					{
						streamWriter.write(MessageToSend.msg);
						streamWriter.flush();
					}
					catch (Exception e)
					{
						timeout = true;
						Log.i(Tag, "Error sending Message: " + e.getLocalizedMessage());
						break;
					}// End Sending Message

					// Waiting for response
					if (MessageToSend.waitforResponse)
					{

						timeout = false;
						try
						{
							// If no whole message arrives within ten seconds, the message stays
							// queued and the connection is rebuilt.
							if (!msgResponse.tryAcquire(10, TimeUnit.SECONDS))
							{
								timeout = true;
								break;
							}
						}
						catch (Exception e)
						{
							Log.e(Tag, "", e);
						}

						if (!work)
						{
							timeout = true;
							break;
						}
					} // End Waiting for response

					synchronized (sendingQueue)
					{
						try
						{
							// The catch covers a shared queue that was emptied in the meantime.
							sendingQueue.remove(0);
						}
						catch (IndexOutOfBoundsException e)
						{
						}
					}
				}// end if not is null
				else if (MessageToSend != null)
				{
					// An empty message has nothing to send and is dropped.
					synchronized (sendingQueue)
					{
						sendingQueue.remove(MessageToSend);
					}
				}

				// Blocks for a permit on msgToSend, which StopWork and the reader's error path
				// also release; after a timeout, the inner loop then ends and the outer loop
				// reconnects.
				if ((work && sendingQueue.isEmpty()) || timeout)
				{
					try
					{
						msgToSend.acquire();
					}
					catch (Exception e)
					{
						Log.e(Tag, "", e);
					}
				}
			} // End Empty Queue Wait
		} // End Work Loop

		try
		{
			// Closes the socket and both streams and ignores errors, since some may never have
			// been opened, then releases wrkEnd to signal the end.
			if (sslEnabled)
			{
				sslServerSocket.close();
			}
			else
			{
				serverSocket.close();
			}
		}
		catch (Exception e)
		{
		}
		try
		{
			streamWriter.close();
		}
		catch (Exception e)
		{
		}
		try
		{
			streamReader.close();
		}
		catch (Exception e)
		{
		}
		try
		{
			wrkEnd.release();
		}
		catch (Exception e)
		{
			Log.i(Tag, "not endSemaphore release");
		}
	}

	private void GetMessageThreadWork()
	{
		Log.i(Tag, "GetMessageThreadWork enter");
		int emptyCount = 0;
		while (work)
		{
			try
			{
				// Sleeps until run reports a new connection.
				msgThreadStart.acquire();
			}
			catch (InterruptedException e1)
			{
				Log.e(Tag, "InterruptedException", e1);
			}// Wait;
			Log.i(Tag, "GetMessageThreadWork start");

			while (!timeout && work)
			{
				// Reading from stream if any
				int i = 0;
				try
				{
					do
					{
						// Reads one char at a time up to and including ♥, or until end of stream
						// returns -1.
						if ((i = streamReader.read()) != -1)
						{
							in += (char) i;
						}
						else
						{
							break;
						}
					} while (i != '♥');
				}
				catch (Exception e1)
				{
					// Errors after StopWork come from closing sockets and are not reported;
					// otherwise the thread sets timeout and releases both of the sender's waits so
					// run reconnects.
					if (work)
					{
						Log.e(Tag, "Error reading from inputstream: " + e1.getLocalizedMessage());
						timeout = true;
						msgToSend.release();
						msgResponse.release();
					}
					break;
				}// End Reading from stream
				
				// Counts passes that leave the buffer empty, such as an immediate end of stream;
				// with emptyCount already at 100, the 101st such pass in a row stops the worker.
				if(in.length()==0)
				{
					if(emptyCount>=100)
					{
						Log.e(Tag, "Server closed connection!");
						StopWork();
						break;
					}
					else
					{
						emptyCount++;
					}
				}
				else
				{
					emptyCount=0;
				}
				// Example: a buffer of A, EndPacket, B yields message A and keeps B until its own
				// marker arrives.
				while (in.contains(Constants.EndPacket)) // In buffer
				{
					String msg = in.substring(0, in.indexOf(Constants.EndPacket));
					in = in.substring(msg.length() + Constants.EndPacket.length(), in.length());

					synchronized (recieveQueue)
					{
						recieveQueue.add(new Message(msg));
					}
					msgRecieved.release();
					// One permit per whole message, so it answers one request.
					msgResponse.release();
				}
			} // End Message Retriever Thread Loop

		} // End Work Loop
		
		Log.i(Tag, "GetMessageThreadWork end");
	}

	private boolean InitializeSocketAndStreams()
	{
		// Closes the previous connection, which also ends a read still blocked on it.
		try
		{
			if (serverSocket != null)
				serverSocket.close();
			if (sslServerSocket != null)
				sslServerSocket.close();
		}
		catch (Exception e)
		{
		}
		// Cleared before connecting, so the inner loops of both threads can run on the new
		// connection.
		timeout = false;
		if (sslEnabled)
		{ // SSL login
			sslServerSocket = null;
			try
			{
				sslServerSocket = ssl.StartConnection();
			}
			catch (Exception e)
			{

				// A connect error with no message is taken as an invalid server certificate, which
				// stops the worker and deletes the keystores; any other error reports a closed
				// connection, and run retries.
				if (e.getLocalizedMessage() == null)
				{
					StopWork();
					Log.d(Tag, "Server Certificate is not vaild - DeleteKeystores");
					DeleteKeystores();
					return false;
				}
				else
				{
					Log.e("TarisSSLSocket", "Exception: " + e.getLocalizedMessage());
					ServerClosedConnection();
					return false;
				}

			}
		}
		else
		{ // normal login
			serverSocket = null;
			try
			{
				serverSocket = new Socket(serverName, Integer.parseInt(portNumber));
			}
			catch (NumberFormatException e)
			{
				return false;
			}
			catch (UnknownHostException e)
			{
				return false;
			}
			catch (Exception e)
			{
				Log.e(Tag, "Error building Socket (IOExeption): " + e.getLocalizedMessage());
				return false;
			}// catch
		}// end if

		try
		{
			if (sslEnabled)
				sslServerSocket.setTcpNoDelay(true);
			else
				serverSocket.setTcpNoDelay(true);

		}
		catch (SocketException e2)
		{
			Log.d(Tag, e2.getLocalizedMessage());
			return false;
		}

		try
		{
			if (sslEnabled)
				streamReader = new BufferedReader(new InputStreamReader(sslServerSocket.getInputStream(), "UTF-8"));
			else
				streamReader = new BufferedReader(new InputStreamReader(serverSocket.getInputStream(), "UTF-8"));

			if (sslEnabled)
				streamWriter = new OutputStreamWriter(sslServerSocket.getOutputStream(), "UTF-8");
			else
				streamWriter = new OutputStreamWriter(serverSocket.getOutputStream(), "UTF-8");

		}
		catch (Exception e)
		{
			return false;
		}

		return true;
	}

}
