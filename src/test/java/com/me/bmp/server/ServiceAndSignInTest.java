package com.me.bmp.server;

import static com.me.bmp.TestHost.sql;
import static com.me.bmp.TestHost.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.bmp.TestHost;
import com.me.bmp.server.catalina.authenticator.BMPCustomForm;
import com.me.bmp.server.service.BSPPMService;
import com.me.bmp.server.service.BSPPMServiceHandler;

import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.authenticator.SingleSignOn;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.junit.jupiter.api.Test;

class ServiceAndSignInTest {

    @Test
    void hostStartsPMServiceHandlerAndDestroyEndsIt() throws Exception {
        TestHost.host();
        // handlerObj is private and read with a null target, so reflection opens it and reads the
        // static value.
        Field handler = BSPPMService.class.getDeclaredField("handlerObj");
        handler.setAccessible(true);
        assertInstanceOf(BSPPMServiceHandler.class, handler.get(null));
        List<String> lines = new ArrayList<>();
        // The filter records each message and, because add returns true, negates it to false, so
        // records are captured without being published.
        Logger.getLogger("BMPServiceLogger").setFilter(record -> !lines.add(record.getMessage()));
        try {
            new BSPPMService().destroy();
        } finally {
            Logger.getLogger("BMPServiceLogger").setFilter(null);
        }
        // Exact list equality also proves that destroy logs nothing else on this logger.
        assertEquals(List.of("Destroying PM Service..."), lines);
    }

    @Test
    void formSignInSetsAuthorizationCookieWithNewExistingOrRegeneratedKey() throws Exception {
        TestHost.host();
        sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (130001, 'signin')");
        sql("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, CUSTOMER_ID) VALUES (130001, 130001, 'signin', 1)");
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(0);
        // SingleSignOn on the host issues the JSESSIONIDSSO cookie, whose value signIn uses as the
        // session id that API keys are stored against.
        tomcat.getHost().getPipeline().addValve(new SingleSignOn());
        Context context = tomcat.addContext("", null);
        // An empty servlet is enough, because the test checks only the cookies set around the
        // request, not the page content.
        Tomcat.addServlet(context, "page", new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) {
            }
        });
        context.addServletMappingDecoded("/", "page");
        context.setLoginConfig(new LoginConfig("FORM", null, "/login", "/error"));
        SecurityCollection pages = new SecurityCollection();
        pages.addPatternDecoded("/app/*");
        SecurityConstraint constraint = new SecurityConstraint();
        constraint.addCollection(pages);
        constraint.addAuthRole("user");
        context.addConstraint(constraint);
        // The valve under test sits in the context's pipeline next to the FORM authenticator.
        context.getPipeline().addValve(new BMPCustomForm());
        tomcat.addUser("signin", "pw");
        tomcat.addRole("signin", "user");
        tomcat.start();
        // The previous login id is saved and restored in finally, falling back to "1", because the
        // property is JVM-wide and other tests read it.
        String loginId = System.getProperty("bmp.login.id");
        System.setProperty("bmp.login.id", "130001");
        try {
            int port = tomcat.getConnector().getLocalPort();
            String[] created = signIn(port, null, null);
            // With no seeded key, a fresh key must be stored for user 130001 and service 1 under
            // the SSO session id, and the session must also be mapped to it.
            assertEquals(created[0], value("SELECT API_KEY FROM BSPAPIKeyInfo WHERE USER_ID = 130001 AND SERVICE_ID = 1 AND SESSION_ID = ?", created[1]));
            assertEquals(created[0], value("SELECT API_KEY FROM BSPSessionToAPIKey WHERE SESSION_ID = ?", created[1]));

            // A seeded key with status 101 comes back unchanged as the cookie.
            assertEquals("key-130002", signIn(port, 130002L, 101)[0]);

            // A seeded key with status 103 must be replaced. The cookie differs from key-130003,
            // row 130003 now holds the new key with status 101, and the session mapping points to
            // that key.
            String[] regenerated = signIn(port, 130003L, 103);
            assertNotEquals("key-130003", regenerated[0]);
            assertEquals(regenerated[0], value("SELECT API_KEY FROM BSPAPIKeyInfo WHERE API_KEY_ID = 130003 AND STATUS_ID = 101"));
            assertEquals(regenerated[0], value("SELECT API_KEY FROM BSPSessionToAPIKey WHERE SESSION_ID = ?", regenerated[1]));
        } finally {
            System.setProperty("bmp.login.id", loginId == null ? "1" : loginId);
            tomcat.stop();
            tomcat.destroy();
        }
    }

    /** A FORM sign-in in a new browser; a key with the given id and status is stored for its SSO session first. Returns the Authorization cookie and the SSO id. */
    private static String[] signIn(int port, Long keyId, Integer status) throws Exception {
        CookieManager cookies = new CookieManager();
        HttpClient browser = HttpClient.newBuilder().cookieHandler(cookies).build();
        String base = "http://127.0.0.1:" + port;
        // The first unauthenticated request to a protected page is what makes the later form post
        // end in the asserted 303 redirect.
        browser.send(HttpRequest.newBuilder(URI.create(base + "/app/page")).build(), HttpResponse.BodyHandlers.discarding());
        HttpResponse<Void> login = browser.send(HttpRequest.newBuilder(URI.create(base + "/j_security_check"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("j_username=signin&j_password=pw")).build(), HttpResponse.BodyHandlers.discarding());
        assertEquals(303, login.statusCode());
        String ssoId = cookie(cookies, "JSESSIONIDSSO");
        // The key is inserted after login but before the second page request, so it is already in
        // the table when the authenticated request arrives.
        if (keyId != null) {
            sql("INSERT INTO BSPAPIKeyInfo (API_KEY_ID, API_KEY, USER_ID, SERVICE_ID, SESSION_ID, STATUS_ID) VALUES (?, ?, 130001, 1, ?, ?)", keyId, "key-" + keyId, ssoId, status);
        }
        browser.send(HttpRequest.newBuilder(URI.create(base + "/app/page")).build(), HttpResponse.BodyHandlers.discarding());
        String apiKey = cookie(cookies, "Authorization");
        assertNotNull(apiKey);
        // The Authorization cookie must also carry the HttpOnly flag.
        assertTrue(cookies.getCookieStore().getCookies().stream().anyMatch(c -> c.getName().equals("Authorization") && c.isHttpOnly()));
        return new String[]{apiKey, ssoId};
    }

    private static String cookie(CookieManager cookies, String name) {
        // Returns the value of the first cookie with the name, or null when the store has none.
        return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals(name)).map(HttpCookie::getValue).findFirst().orElse(null);
    }
}
