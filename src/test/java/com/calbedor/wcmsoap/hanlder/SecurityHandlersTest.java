/*
 * Starts an embedded Jetty server on a free port, then sends raw HTTP/1.0 SOAP getVersion posts
 * from chosen loopback source addresses, with or without Basic credentials. Each test checks the
 * raw response text either for the Axis version string or for an unauthenticated fault and its
 * message. The server is shared by all tests and is stopped once after them.
 */
package com.calbedor.wcmsoap.hanlder;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Posts getVersion to the web app of src/main/webapp, whose Version service runs
 * IPFilterHandler and SimpleAuthHandler, from chosen loopback addresses.
 */
public class SecurityHandlersTest
{
    private static final String VERSION = "Apache Axis version";
    private static final String UNAUTHENTICATED = "Server.Unauthenticated</faultcode>";
    private static Server server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Port 0 lets the OS choose a free port, so the real port is read back after start().
        server = new Server(0);
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        // Makes the web app's class loader look in the parent loader first, so it uses the classes
        // on the test classpath.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        // The local port is only known once the server has started.
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        server.stop();
    }

    private static String basic(String userAndPassword)
    {
        // For example, "wcm:secret" becomes "Basic d2NtOnNlY3JldA==".
        return "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8));
    }

    private static String getVersion(String fromIp, String authorization) throws Exception
    {
        String body = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body><getVersion/></soapenv:Body></soapenv:Envelope>";
        // HTTP/1.0 makes the server close the connection after replying, which is what ends the
        // read loop below.
        StringBuilder request = new StringBuilder("POST /services/Version HTTP/1.0\r\n");
        request.append("Content-Type: text/xml; charset=utf-8\r\nSOAPAction: \"\"\r\n");
        if (authorization != null)
        {
            request.append("Authorization: ").append(authorization).append("\r\n");
        }
        // The body is ASCII, so its char count equals its byte count.
        request.append("Content-Length: ").append(body.length()).append("\r\n\r\n").append(body);
        try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName(fromIp), 0))
        {
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop. The result holds the status
            // line, headers and body.
            for (int n; (n = in.read(buffer)) > 0;)
            {
                response.write(buffer, 0, n);
            }
            return response.toString("UTF-8");
        }
    }

    @Test
    public void ipFilterLetsInAllowedPrefixedAndLocalAddresses() throws Exception
    {
        // With valid credentials, each of these addresses is expected to reach the service.
        for (String ip : new String[] {"127.0.0.2", "127.0.1.9", "127.0.0.1"})
        {
            String response = getVersion(ip, basic("wcm:secret"));
            assertTrue(ip + ": " + response, response.contains(VERSION));
        }
    }

    @Test
    public void ipFilterRefusesOtherAddresses() throws Exception
    {
        String response = getVersion("127.0.0.5", basic("wcm:secret"));
        assertTrue(response, response.contains(UNAUTHENTICATED));
        assertTrue(response, response.contains("your ip[127.0.0.5] is forbidden!"));
    }

    @Test
    public void authRefusesWrongPassword() throws Exception
    {
        // The user name always matches. The tests reject an empty password and a password with an
        // extra ":x", along with a plainly wrong one.
        for (String credentials : new String[] {"wcm:wrong", "wcm:", "wcm:secret:x"})
        {
            String response = getVersion("127.0.0.2", basic(credentials));
            assertTrue(response, response.contains(UNAUTHENTICATED));
            assertTrue(response, response.contains("User 'wcm' not authenticated"));
        }
    }

    @Test
    public void authRefusesMissingOrBrokenHeader() throws Exception
    {
        // null sends no Authorization header at all, and "!!!" is not valid Base64.
        for (String authorization : new String[] {null, "Basic !!!"})
        {
            String response = getVersion("127.0.0.2", authorization);
            assertTrue(authorization + ": " + response, response.contains(UNAUTHENTICATED));
        }
    }
}
