/*
 * Runs a MobileServiceWorker against a loopback ServerSocket that the test itself plays, with two
 * lists as the worker's outgoing and incoming queues. The test accepts the app's connection, reads
 * characters until an expected text appears and answers with messages ending in the four card
 * suits; the first test shows that a reply without that ending is not acted on. The worker thread
 * changes the lists while the test reads them, so size() takes each list's lock. DeleteKeystores
 * and ServerClosedConnection are overridden to do nothing.
 */
package de.sellanix.TarisMobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import de.sellanix.TarisMobile.Obj.Message;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The connection rules of MobileServiceWorker, against a peer on loopback that answers only when told. */
@RunWith(RobolectricTestRunner.class)
public class WorkerTest {
	private final List<Message> sending = new ArrayList<>();
	private final List<Message> receiving = new ArrayList<>();
	private ServerSocket peer;
	private MobileServiceWorker worker;

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port, and the 15000 ms accept timeout makes a worker that never
		// connects fail the test instead of hanging it.
		peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		peer.setSoTimeout(15000);
		worker = new MobileServiceWorker(false, "127.0.0.1", String.valueOf(peer.getLocalPort()), sending, receiving,
				new Semaphore(0), new Semaphore(0), new Semaphore(1), null, "") {
			@Override
			protected void DeleteKeystores() {
			}

			@Override
			protected void ServerClosedConnection() {
			}
		};
	}

	@After
	public void tearDown() throws Exception {
		worker.StopWork();
		peer.close();
	}

	private Reader reader(Socket app) throws IOException {
		app.setSoTimeout(15000);
		return new InputStreamReader(app.getInputStream(), UTF_8);
	}

	/** Reads what the app sends until the text has arrived. */
	private static void expect(Reader in, String text) throws IOException {
		StringBuilder got = new StringBuilder();
		// Appends one character at a time until the text appears anywhere in what was read, so
		// earlier messages in between do not matter; end of stream fails with everything received
		// so far.
		while (got.indexOf(text) < 0) {
			int c = in.read();
			if (c == -1)
				throw new AssertionError("closed after " + got);
			got.append((char) c);
		}
	}

	private static void send(Socket app, String message) throws IOException {
		Writer out = new OutputStreamWriter(app.getOutputStream(), UTF_8);
		// The four suits end every message, in both directions.
		out.write(message + "\u2660\u2663\u2666\u2665");
		out.flush();
	}

	private static int size(List<Message> queue) {
		synchronized (queue) {
			return queue.size();
		}
	}

	@Test
	public void aRequestWaitsForItsOwnReplyAndAnEmptyMessageIsDropped() throws Exception {
		// The empty message between the two requests adds nothing: at the end sending is empty and
		// receiving holds only the two replies.
		sending.add(new Message("first", true));
		sending.add(new Message("", false));
		sending.add(new Message("second", true));
		worker.start();
		Socket app = peer.accept();
		Reader in = reader(app);
		expect(in, "first");
		// The reply names the request it answers in its third field, which lets the worker send
		// the second request.
		send(app, "SetStatus\u00a9Ok\u00a9first");
		expect(in, "second");
		// Half a reply is no reply yet.
		Writer out = new OutputStreamWriter(app.getOutputStream(), UTF_8);
		out.write("SetStatus\u00a9Ok");
		out.flush();
		Thread.sleep(500);
		// Without the suit ending, the second request stays queued, so sending still holds one
		// entry after half a second.
		assertEquals(1, size(sending));
		// The rest of the reply, with the ending, completes the same reply that was started above.
		send(app, "\u00a9second");
		// Polls for up to 5000 ms while the worker empties the queue.
		long until = System.currentTimeMillis() + 5000;
		while (size(sending) > 0 && System.currentTimeMillis() < until)
			Thread.sleep(20);
		assertEquals(0, size(sending));
		assertEquals(2, size(receiving));
	}

	@Test
	public void aRequestWithoutReplyReconnectsClosesTheOldConnectionAndReadsTheNewOne() throws Exception {
		sending.add(new Message("first", true));
		worker.start();
		Socket silent = peer.accept();
		Reader in = reader(silent);
		expect(in, "first");
		// After ten seconds without a reply the worker connects anew.
		Socket live = peer.accept();
		// The old socket reads end of stream, so the worker has closed it and opened a new one.
		assertEquals(-1, in.read());
		// The short timeout turns each accept below into a quick check for yet another reconnect.
		peer.setSoTimeout(500);
		long until = System.currentTimeMillis() + 10000;
		while (size(receiving) == 0) {
			if (System.currentTimeMillis() > until)
				throw new AssertionError("nothing read from the new connection");
			// Each pass sends a server message on the newest connection and then looks for a newer
			// one; once the worker reads a message, it lands in receiving and the loop ends.
			try {
				send(live, "Ping-Pong from Server");
				live = peer.accept();
			} catch (IOException e) {
				// no newer connection
			}
		}
		assertEquals("Ping-Pong from Server", receiving.get(0).msg);
	}
}
