// Stand-in for the host integration server: runs the package's startup service, then serves
// HTTP/1.1 on 127.0.0.1 (port from the setting wm.host.port, default 5555), one request per
// connection, and invokes /invoke/<folder>/<service> through the content handler registered
// for the request's Content-Type. Request header names are kept as the client sent them.
// Mail: the least SMTP on 127.0.0.1 (port from wm.host.smtpPort, default 2525); each message goes
// through the handler for its Content-Type to the service named by wm.host.mailService.
package com.wm.app.b2b.server;

import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.net.HttpHeader;
import com.wm.util.Values;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.mail.internet.InternetHeaders;

public class Host {
    public static void main(String[] args) throws Exception {
        Service.doInvoke("wm.EDIINT", "startup", IDataFactory.create());
        ServerSocket server = listen(Integer.getInteger("wm.host.port", 5555));
        System.out.println("Host listening on http://127.0.0.1:" + server.getLocalPort());
        server = listenMail(Integer.getInteger("wm.host.smtpPort", 2525));
        System.out.println("Host listening on smtp://127.0.0.1:" + server.getLocalPort());
        Thread.currentThread().join();
    }

    /** Accepts connections on 127.0.0.1 in a background thread, each served in a thread of its own. */
    public static ServerSocket listen(int port) throws IOException {
        return accept(port, false);
    }

    /** As listen, for mail. */
    public static ServerSocket listenMail(int port) throws IOException {
        return accept(port, true);
    }

    private static ServerSocket accept(int port, final boolean mail) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        Thread worker = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    if (mail) {
                                        converse(socket);
                                    } else {
                                        serve(socket);
                                    }
                                } catch (Exception e) {
                                    SystemLog2.log(4, e);
                                } finally {
                                    try {
                                        socket.close();
                                    } catch (IOException ignored) {
                                        // nothing more to do
                                    }
                                }
                            }
                        });
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        // the server socket was closed
                    }
                }
            }
        }, "Host:" + server.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    static void serve(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String[] requestLine = readLine(in).split(" ");
        String method = requestLine[0];
        String url = requestLine[1];
        IData hdrs = IDataFactory.create();
        String contentType = null;
        int length = 0;
        for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in)) {
            int colon = line.indexOf(':');
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            ValuesEmulator.put(hdrs, name, value);
            if (name.equalsIgnoreCase("Content-Type")) {
                contentType = value;
            } else if (name.equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(value);
            }
        }
        // the body ends at its Content-Length, or earlier where the client stops sending
        byte[] body = new byte[length];
        int read = 0;
        for (int n = 0; read < length && n >= 0; n = in.read(body, read, length - read)) {
            read += n;
        }
        OutputStream out = socket.getOutputStream();
        out.write(invoke(method, url, hdrs, contentType, new ByteArrayInputStream(body, 0, read),
                socket.getInetAddress().getHostAddress(), socket.getLocalPort()));
        out.flush();
    }

    /** The host's part of one request: transport, handler, service, reply; gives the reply's bytes. */
    static byte[] invoke(String method, String url, IData hdrs, String contentType, InputStream body,
            String remoteIp, int localPort) throws IOException {
        String path = url.split("\\?")[0];
        String[] names = path.startsWith("/invoke/") ? path.substring(8).split("/") : new String[0];
        if (names.length != 2) {
            return reply(method, 404, "Not Found", new HttpHeader(), ("No service at " + path).getBytes("UTF-8"));
        }
        IData http = IDataFactory.create(new Object[][]{{"requestUrl", url}, {"method", method},
                {"requestHdrs", hdrs}, {"ipInfo", IDataFactory.create(new Object[][]{
                {"remoteIp", remoteIp}, {"localPort", String.valueOf(localPort)}})}});
        HttpHeader resHdr = new HttpHeader();
        ByteArrayOutputStream resBody = new ByteArrayOutputStream();
        ProtocolInfoIf pif = new ProtocolInfoIf();
        pif.setProtocolProperty("transport", IDataFactory.create(new Object[][]{{"protocol", "HTTP"}, {"http", http}}));
        pif.setProtocolProperty("Res_Header", resHdr);
        InvokeState state = new InvokeState(pif, new HTTPState(resHdr, resBody));
        InvokeState.setCurrentState(state);
        String error = null;
        try {
            ContentHandler handler = Server.getContentHandler(contentType);
            Values pipeline = handler.getInputValues(body, state);
            Service.doInvoke(names[0], names[1], pipeline);
            handler.putOutputValues(resBody, pipeline, state);
        } catch (Exception e) {
            SystemLog2.log(4, e);
            error = String.valueOf(e.getMessage());
        } finally {
            InvokeState.setCurrentState(null);
        }
        int status = resHdr.getStatus() != -1 ? resHdr.getStatus() : error == null ? 200 : 500;
        String reason = resHdr.getReason() != null ? resHdr.getReason() : error == null ? "OK" : "Error";
        return reply(method, status, reason, resHdr, error == null ? resBody.toByteArray() : error.getBytes("UTF-8"));
    }

    /** One SMTP conversation: the commands a mail client needs, each message handed to deliver. */
    static void converse(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        answer(out, "220 127.0.0.1 host stand-in ESMTP");
        String from = null;
        String to = null;
        for (String line = readLine(in); line != null; line = readLine(in)) {
            String command = line.split(" ")[0].toUpperCase();
            String answer = "250 OK";
            if (command.equals("MAIL")) {
                from = address(line);
            } else if (command.equals("RCPT")) {
                to = to == null ? address(line) : to + ", " + address(line);
            } else if (command.equals("RSET")) {
                from = to = null;
            } else if (command.equals("DATA")) {
                answer(out, "354 End data with <CR><LF>.<CR><LF>");
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                for (line = readLine(in); !".".equals(line); line = readLine(in)) {
                    if (line == null) {
                        return;
                    }
                    message.write(((line.startsWith(".") ? line.substring(1) : line) + "\r\n").getBytes("ISO-8859-1"));
                }
                String error = deliver(from, to, message.toByteArray());
                answer = error == null ? "250 OK" : "554 " + error.replaceAll("[\\r\\n]", " ");
                from = to = null;
            } else if (command.equals("QUIT")) {
                answer(out, "221 Bye");
                return;
            } else if (!command.matches("EHLO|HELO|NOOP")) {
                answer = "502 Command not implemented";
            }
            answer(out, answer);
        }
    }

    private static void answer(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes("ISO-8859-1"));
        out.flush();
    }

    private static String address(String line) {
        String value = line.substring(line.indexOf(':') + 1).trim();
        return value.startsWith("<") ? value.substring(1, value.indexOf('>')) : value.split(" ")[0];
    }

    /** The host's part of one mail: transport, handler, service; gives null, else the failure's message. */
    static String deliver(String from, String to, byte[] message) {
        ProtocolInfoIf pif = new ProtocolInfoIf();
        pif.setProtocolProperty("transport", IDataFactory.create(new Object[][]{{"protocol", "email"},
                {"email", IDataFactory.create(new Object[][]{{"from", from}, {"to", to}})}}));
        InvokeState state = new InvokeState(pif, null);
        InvokeState.setCurrentState(state);
        try {
            String contentType = new InternetHeaders(new ByteArrayInputStream(message)).getHeader("Content-Type", null);
            Values pipeline = Server.getContentHandler(contentType).getInputValues(new ByteArrayInputStream(message), state);
            String[] service = System.getProperty("wm.host.mailService", "wm.EDIINT:receive").split(":");
            Service.doInvoke(service[0], service[1], pipeline);
            return null;
        } catch (Exception e) {
            SystemLog2.log(4, e);
            return String.valueOf(e.getMessage());
        } finally {
            InvokeState.setCurrentState(null);
        }
    }

    private static byte[] reply(String method, int status, String reason, HttpHeader hdr, byte[] body) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + reason.replaceAll("[\\r\\n]", " ") + "\r\n");
        for (String[] field : hdr.getFields()) {
            head.append(field[0]).append(": ").append(field[1]).append("\r\n");
        }
        boolean isHead = "HEAD".equals(method);
        if (!isHead) {
            head.append("Content-Length: ").append(body.length).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.toString().getBytes("ISO-8859-1"));
        if (!isHead) {
            out.write(body);
        }
        return out.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c = in.read();
        for (; c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString("ISO-8859-1");
    }
}
