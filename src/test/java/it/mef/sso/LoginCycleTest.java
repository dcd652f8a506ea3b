/*
 * Tests the plain SSO cycle through the test Browser: the redirect to the login server, the saved
 * LoginRequestURL, the return to the requested page, logout, the host-based listener token, and
 * the failures of /success. The last test also checks the database through JNDI.
 */
package it.mef.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.Test;

public class LoginCycleTest
{
    private final Browser m_browser = new Browser();

    @Test
    public void withoutCookieRedirectsToLogin() throws Exception
    {
        HttpResponse<String> l_r = m_browser.get(Browser.APP + "/protected?x=1");
        assertEquals(302, l_r.statusCode());
        // The site2pstoretoken starts with the APP site id and a colon. The rest of it is
        // encrypted.
        assertTrue(Browser.location(l_r).startsWith("http://sso.portal.example:8080/sso/auth?site2pstoretoken=APP:"));
        // The full requested URL, query included, is kept in the LoginRequestURL cookie.
        assertEquals(Browser.APP + "/protected?x=1", m_browser.cookie("LoginRequestURL"));
    }

    @Test
    public void loginSetsCookieAndShowsUserLevelAndSignOff() throws Exception
    {
        HttpResponse<String> l_r = m_browser.login(Browser.APP + "/protected?x=1", "&user=mario.rossi");
        assertEquals(200, l_r.statusCode());
        assertEquals("user: mario.rossi/1\nlevel: 1\nsignoff: " + Browser.APP + "/logout\n", l_r.body());
        // Browser follows redirects by hand, so uri() is that of the last request, the page first
        // asked for.
        assertTrue(l_r.uri().toString().endsWith("/protected?x=1"));
    }

    @Test
    public void loginReturnsToPageWithEncodedParameters() throws Exception
    {
        HttpResponse<String> l_r = m_browser.login(Browser.APP + "/protected?q=a%26b+c", "&user=mario.rossi");
        // The encoded query is compared literally, so %26 and + must survive the round trip
        // unchanged.
        assertEquals(Browser.APP + "/protected?q=a%26b+c", l_r.uri().toString());
    }

    @Test
    public void logoutExpiresCookiesAndSendsImage() throws Exception
    {
        m_browser.login(Browser.APP + "/protected", "&user=anna.bianchi");
        HttpResponse<String> l_r = m_browser.get(Browser.APP + "/logout");
        assertEquals("image/gif", l_r.headers().firstValue("Content-Type").get());
        assertTrue(l_r.body().startsWith("GIF89a"));
        // The expired SSO_APP cookie is dropped from the CookieManager store, so cookie() gives
        // null. Without it, /protected redirects to login again.
        assertNull(m_browser.cookie("SSO_APP"));
        assertEquals(302, m_browser.get(Browser.APP + "/protected").statusCode());
    }

    @Test
    public void listenerTokenFollowsHostName() throws Exception
    {
        String l_fed = "http://fed.portal.example:8080";
        // The fed host gets the APPFED token, and its signoff URL uses the same host.
        assertTrue(Browser.location(m_browser.get(l_fed + "/protected")).contains("site2pstoretoken=APPFED:"));
        assertTrue(m_browser.login(l_fed + "/protected", "&user=anna.bianchi").body().endsWith("signoff: " + l_fed + "/logout\n"));
    }

    @Test
    public void successUrlWithoutUrlcIsAnError() throws Exception
    {
        assertEquals(500, m_browser.get(Browser.APP + "/success").statusCode());
        assertNull(m_browser.cookie("SSO_APP"));
    }

    @Test
    public void rejectedUrlcReleasesConnection() throws Exception
    {
        // "x" cannot be decrypted as an urlc, so /success fails.
        assertEquals(500, m_browser.get(Browser.APP + "/success?urlc=x").statusCode());
        try (Connection l_con = ((DataSource) new InitialContext().lookup("jdbc/ssoDS")).getConnection();
             ResultSet l_rs = l_con.createStatement().executeQuery(
                 "select count(*) from information_schema.processlist where user = 'sso' and id <> connection_id()"))
        {
            l_rs.next();
            assertEquals(0, l_rs.getInt(1));
        }
    }
}
