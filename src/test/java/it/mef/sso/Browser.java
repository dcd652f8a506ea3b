package it.mef.sso;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import it.mef.sso.example.Example;

/*
 * Browser dei test: tiene i cookie e segue a mano i redirect. L'esempio parte una volta per tutti i test;
 * i nomi host *.portal.example vanno a 127.0.0.1 (src/test/resources/hosts).
 */
class Browser
{
    static final String APP = "http://app.portal.example:8080";

    /**
     * Runs once, when the first test creates a Browser. If the start fails, this and every later
     * use of Browser in the same JVM fails, so all tests fail instead of hanging on a dead server.
     */
    static
    {
        try
        {
            Example.start();
        }
        catch (Exception e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Each Browser has its own in-memory store, so tests never share cookies. ACCEPT_ALL keeps
     * cookies set by the sso host for the portal domain. The field is package-visible so tests can
     * plant cookies directly.
     */
    final CookieManager m_cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    /**
     * The client is left at HttpClient's default of never following redirects. Tests see each 302
     * and follow it by hand through location().
     */
    private final HttpClient m_client = HttpClient.newBuilder().cookieHandler(m_cookies).build();

    HttpResponse<String> get(String p_url) throws Exception
    {
        return m_client.send(HttpRequest.newBuilder(URI.create(p_url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Gives null when there is no Location header. Passing that null on to get() fails in
     * URI.create.
     */
    static String location(HttpResponse<?> p_response)
    {
        return p_response.headers().firstValue("Location").orElse(null);
    }

    /**
     * Gives the first cookie with that name whatever its domain or path, or null if there is none.
     */
    String cookie(String p_name)
    {
        return m_cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals(p_name))
            .map(HttpCookie::getValue).findFirst().orElse(null);
    }

    /* dalla pagina protetta al login server, da questo all'URL di successo, e alla pagina richiesta */
    HttpResponse<String> login(String p_page, String p_loginParams) throws Exception
    {
        // Three hops. The page redirects to the login server, and the params are appended to that
        // URL, so they must start with "&". The login server redirects to the success URL, and
        // that redirects to the requested page. Every hop must answer with a Location header.
        return get(location(get(location(get(location(get(p_page)) + p_loginParams)))));
    }
}
