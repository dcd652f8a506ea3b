/*
 * Runs a federated login with the test Browser: login request with idp and IF2_ attributes, then a
 * return without urlc, then the normal SSO login, then reading FedCypher values through
 * /federation. It also checks that a return to a page outside the portal is refused and what
 * /federation answers when no FedCypher exists.
 */
package it.mef.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpResponse;

import org.junit.Test;

public class FederationTest
{
    private final Browser m_browser = new Browser();

    @Test
    public void federatedLoginReturnsThroughAmThenCompletesAndReadsFedCypher() throws Exception
    {
        String l_login = Browser.location(m_browser.get(Browser.APP + "/protected"));
        // Appending idp makes the login server redirect to the success URL without urlc. Following
        // that redirect yields l_r.
        HttpResponse<String> l_r = m_browser.get(Browser.location(m_browser.get(l_login
            + "&user=mario.rossi&idp=https://idp.portal.example&IF2_NOME=Mario&IF2_COGNOME=Rossi&IF2_UFFICIO=DAG")));
        assertEquals("1", m_browser.cookie("am"));
        assertEquals(Browser.APP + "/protected", Browser.location(l_r));
        // l_r points back at /protected, so Browser.login repeats the normal four-hop login from
        // there.
        assertTrue(m_browser.login(Browser.location(l_r), "&user=mario.rossi").body().startsWith("user: mario.rossi/1\n"));
        // Each reading from the FedCypher cookie is prefixed with its code, 0 when found.
        assertEquals("federation: true\nidp: 0:https://idp.portal.example\nuser: 0:mario.rossi\nattribute: 0:DAG\n",
            m_browser.get(Browser.APP + "/federation?attr=IF2_UFFICIO").body());
        // IF2_SEDE was never sent, so it answers code 1 with an empty value.
        assertTrue(m_browser.get(Browser.APP + "/federation?attr=IF2_SEDE").body().endsWith("attribute: 1:\n"));
    }

    @Test
    public void federatedReturnOutsideThePortalIsRefused() throws Exception
    {
        URI l_app = URI.create(Browser.APP);
        for (String[] l_cookie : new String[][] { { "FederatedUIDCookie", "mario.rossi" }, { "LoginRequestURL", "http://evil.example/" } })
        {
            HttpCookie l_c = new HttpCookie(l_cookie[0], l_cookie[1]);
            // With path "/" both cookies go along with the request to /success.
            l_c.setPath("/");
            m_browser.m_cookies.getCookieStore().add(l_app, l_c);
        }
        HttpResponse<String> l_r = m_browser.get(Browser.APP + "/success");
        assertEquals(500, l_r.statusCode());
        assertTrue(l_r.body().contains("Invalid requested url"));
    }

    @Test
    public void withoutFedCypherReadingsAnswerOne() throws Exception
    {
        // A fresh Browser holds no FedCypher, so every reading answers 1 with an empty value.
        assertEquals("federation: false\nidp: 1:\nuser: 1:\nattribute: 1:\n", m_browser.get(Browser.APP + "/federation?attr=IF2_NOME").body());
    }
}
