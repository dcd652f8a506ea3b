/*
 * Sostituto (stand-in) del login server Oracle Single Sign-On e di Oracle Identity Federation:
 * un servizio di accesso semplice, senza password. Riceve il site2pstoretoken e l'utente
 * (dal modulo o dal parametro user) e rimanda all'URL di successo dell'applicazione:
 * - senza idp, con l'urlc (utente, URL richiesto, indirizzo del client) cifrato per l'applicazione;
 * - con idp, senza urlc, impostando i cookie FederatedUIDCookie e FedCypher per .portal.example;
 *   FedCypher e' orafed-providerid="idp"|NOME="valore"|... per gli altri parametri, cifrato
 *   come lo legge it.mef.sso.SSOEncrypter e codificato per URL.
 */
package it.mef.sso.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import oracle.security.sso.enabler.SSOEnabler;

public class SSOServerStub extends HttpServlet
{
    private final DataSource m_ds;

    public SSOServerStub(DataSource p_ds)
    {
        m_ds = p_ds;
    }

    @Override
    protected void doGet(HttpServletRequest p_request, HttpServletResponse p_response) throws IOException
    {
        String l_storeToken = p_request.getParameter("site2pstoretoken");
        String l_user = p_request.getParameter("user");
        if (l_user == null || l_user.isEmpty())
        {
            p_response.setContentType("text/html");
            p_response.getWriter().print("<form>User: <input name=\"user\"><input type=\"hidden\" name=\"site2pstoretoken\" value=\""
                + l_storeToken.replace("\"", "&quot;") + "\"></form>");
            return;
        }
        String l_idp = p_request.getParameter("idp");
        try (Connection l_con = m_ds.getConnection();
             PreparedStatement l_ps = l_con.prepareStatement("select token, success_url from partner_app where site_id = ?"))
        {
            l_ps.setString(1, l_storeToken.substring(0, l_storeToken.indexOf(':')));
            ResultSet l_rs = l_ps.executeQuery();
            if (!l_rs.next())
            {
                p_response.sendError(400, "Unknown site id");
                return;
            }
            String l_token = l_rs.getString(1);
            SSOEnabler l_enabler = new SSOEnabler(l_con);
            String l_requested = l_enabler.decryptCookie(l_token, l_storeToken.substring(l_storeToken.indexOf(':') + 1)).split("\n")[0];
            if (l_idp == null)
            {
                String l_urlc = l_enabler.encryptCookie(l_token, l_user + "\n" + l_requested + "\n" + p_request.getRemoteAddr());
                p_response.sendRedirect(l_rs.getString(2) + "?urlc=" + l_urlc);
                return;
            }
            StringBuilder l_text = new StringBuilder("orafed-providerid=\"" + l_idp + "\"");
            for (String l_name : Collections.list(p_request.getParameterNames()))
            {
                if (!Arrays.asList("site2pstoretoken", "user", "idp").contains(l_name))
                {
                    l_text.append("|" + l_name + "=\"" + p_request.getParameter(l_name) + "\"");
                }
            }
            addCookie(p_response, "FederatedUIDCookie", l_user);
            addCookie(p_response, "FedCypher", URLEncoder.encode(encrypt(l_text.toString()), "UTF-8"));
            p_response.sendRedirect(l_rs.getString(2));
        }
        catch (Exception e)
        {
            p_response.sendError(400, e.toString());
        }
    }

    private static void addCookie(HttpServletResponse p_response, String p_name, String p_value)
    {
        Cookie l_cookie = new Cookie(p_name, p_value);
        l_cookie.setPath("/");
        l_cookie.setDomain(".portal.example");
        p_response.addCookie(l_cookie);
    }

    /* IV (12 byte) e testo cifrato AES/GCM in Base64, con la chiave fed.key di SSOEncrypter.properties */
    private static String encrypt(String p_text) throws Exception
    {
        Properties l_props = new Properties();
        try (InputStream l_in = SSOServerStub.class.getResourceAsStream("/it/mef/sso/SSOEncrypter.properties"))
        {
            l_props.load(l_in);
        }
        byte[] l_iv = new byte[12];
        new SecureRandom().nextBytes(l_iv);
        Cipher l_cipher = Cipher.getInstance("AES/GCM/NoPadding");
        l_cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(l_props.getProperty("fed.key")), "AES"),
            new GCMParameterSpec(128, l_iv));
        byte[] l_out = l_cipher.doFinal(p_text.getBytes(StandardCharsets.UTF_8));
        byte[] l_all = Arrays.copyOf(l_iv, 12 + l_out.length);
        System.arraycopy(l_out, 0, l_all, 12, l_out.length);
        return Base64.getEncoder().encodeToString(l_all);
    }
}
