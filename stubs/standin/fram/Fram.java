// Stand-in for the FRAM server that a save tests: answers <path>/frest.cfm on 127.0.0.1 behind digest authentication.
package standin.fram;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.json.simple.JSONObject;

/**
 * Served by httpcore's server, which sends the challenge header as WWW-Authenticate, the case that HTTPFetcher reads.
 */
public class Fram {
    private static final String REALM = "FRAM";
    private static final Pattern DIRECTIVE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final HttpServer server;
    private final String resource;
    private final String user;
    private final String password;
    private final String fruid;
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();

    public Fram(int port, String path, String user, String password, String fruid) throws IOException {
        this.resource = path + "/frest.cfm";
        this.user = user;
        this.password = password;
        this.fruid = fruid;
        server = ServerBootstrap.bootstrap().setLocalAddress(InetAddress.getByName("127.0.0.1")).setListenerPort(port)
                .registerHandler(resource, this::answer).create();
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Fram fram = new Fram(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4]);
        System.out.println("FRAM stand-in on http://127.0.0.1:" + fram.getPort() + fram.resource);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() {
        server.shutdown(1, TimeUnit.SECONDS);
    }

    private void answer(HttpRequest request, HttpResponse response, HttpContext context) {
        if (authorized(request.getFirstHeader("Authorization"), request.getRequestLine().getMethod(),
                request.getRequestLine().getUri())) {
            JSONObject body = new JSONObject();
            body.put("fruid", fruid);
            response.setEntity(new StringEntity(body.toJSONString(), ContentType.APPLICATION_JSON));
        } else {
            String nonce = UUID.randomUUID().toString().replace("-", "");
            nonces.add(nonce);
            response.setStatusCode(401);
            response.setHeader("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"");
        }
    }

    private boolean authorized(Header header, String method, String uri) {
        if (header == null || !header.getValue().startsWith("Digest ")) {
            return false;
        }
        Map<String, String> directives = new HashMap<>();
        Matcher matcher = DIRECTIVE.matcher(header.getValue());
        while (matcher.find()) {
            directives.put(matcher.group(1), matcher.group(2));
        }
        String nonce = directives.get("nonce");
        String expected = md5(md5(user + ":" + REALM + ":" + password) + ":" + nonce + ":" + md5(method + ":" + uri));
        return user.equals(directives.get("username")) && uri.equals(directives.get("uri"))
                && nonces.contains(nonce) && expected.equals(directives.get("response"));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
