/*
 * Runs HttpClient against a loopback HttpServer with three routes: /echo returns the request body
 * prefixed with echo:, /moved redirects to /echo, and /missing answers 404. Each request hands its
 * result to a queue that plays the game thread. The test runs the queued task itself, then checks
 * the lines EngineLog collected.
 */
package com.jaldevan.httpclient;

import static org.junit.Assert.assertTrue;

import com.qualetra.monsterio.EngineLog;
import com.selrarix.gameframework.Native;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest
{
    private HttpServer m_server;
    private String m_base;
    /** The game thread's queue: the answer is handed to the engine when it runs. */
    private final LinkedBlockingQueue<Runnable> m_gameThread = new LinkedBlockingQueue<>();

    @Before
    public void startServer() throws Exception
    {
        Native.load();
        // Port 0 lets the system pick a free port, which is read back into m_base after binding.
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_server.createContext("/echo", exchange -> {
            byte[] body = ("echo:" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        m_server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", m_base + "/echo");
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        m_server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        m_server.start();
        m_base = "http://127.0.0.1:" + m_server.getAddress().getPort();
    }

    @After
    public void stopServer()
    {
        m_server.stop(0);
    }

    private void request(String url, byte[] payload, long userData) throws Exception
    {
        // Each request uses a new client whose callback sink is m_gameThread.add. The five-second
        // poll bounds the wait, and running the answer on the test thread is what delivers it to
        // the engine.
        new HttpClient(m_gameThread::add).handleRequest(url, "text/plain", payload, userData, 2000);
        Runnable answer = m_gameThread.poll(5, TimeUnit.SECONDS);
        assertTrue("no answer queued", answer != null);
        answer.run();
    }

    @Test
    public void answersReachTheEngineAfterRedirectsAndFailuresGive9999() throws Exception
    {
        EngineLog log = new EngineLog();
        request(m_base + "/echo", "hi".getBytes(StandardCharsets.UTF_8), 1);
        request(m_base + "/moved", null, 2);
        request(m_base + "/missing", null, 3);
        // A malformed URL, and later a refused connection after the server stops, both come back
        // as status 9999 with an empty content type and a one-byte body.
        request("nonsense", null, 4);
        m_server.stop(0);
        request(m_base + "/echo", null, 5);
        // echo:hi is 7 bytes, five for echo: and two for hi. The redirected request carries no
        // body, which gives 5 bytes.
        assertTrue(log.lines().toString(), log.has("setResponse(1, 200, text/plain, 7 bytes: echo:hi)", "setResponse(2, 200, text/plain, 5 bytes: echo:)",
                "setResponse(3, 404, ", "setResponse(4, 9999, , 1 bytes", "setResponse(5, 9999, , 1 bytes"));
    }
}
