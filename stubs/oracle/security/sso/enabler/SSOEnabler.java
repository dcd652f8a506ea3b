/*
 * Sostituto (stand-in) dell'SDK Oracle SSO: non e' codice Oracle.
 * Ogni applicazione partner ha una chiave AES nella tabella partner_app: con quella si cifrano
 * il site2pstoretoken, l'urlc del server SSO e il cookie applicativo (AES/GCM, Base64 per URL).
 */
package oracle.security.sso.enabler;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SSOEnabler
{
    private static final int IV_LENGTH = 12;
    private final Connection m_con;

    public SSOEnabler(Connection p_con)
    {
        m_con = p_con;
    }

    /* URL del login server con il site2pstoretoken: site id ":" url richiesto e url di annullamento cifrati */
    public String generateRedirect(String p_listenerToken, String p_requestedUrl, String p_cancelUrl, boolean p_forceAuth)
        throws SSOEnablerException
    {
        SSOEnablerConfig l_cfg = new SSOEnablerConfigMgr(m_con).getEnablerConfig(p_listenerToken);
        return l_cfg.m_loginUrl + "?site2pstoretoken=" + l_cfg.m_siteId + ":"
            + encryptCookie(p_listenerToken, p_requestedUrl + "\n" + p_cancelUrl);
    }

    /* L'urlc contiene utente, url richiesto e indirizzo del client, cifrati con la chiave dell'applicazione */
    public SSOUserInfo getSSOUserInfo(String p_listenerToken, String p_urlc, InetAddress p_clientIp) throws SSOEnablerException
    {
        String[] l_fields = decryptCookie(p_listenerToken, p_urlc).split("\n");
        if (l_fields.length != 3 || !l_fields[2].equals(p_clientIp.getHostAddress()))
        {
            throw new SSOEnablerException("urlc was not issued to this client");
        }
        return new SSOUserInfo(l_fields[0], l_fields[1]);
    }

    public String encryptCookie(String p_listenerToken, String p_text) throws SSOEnablerException
    {
        byte[] l_iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(l_iv);
        byte[] l_out = crypt(p_listenerToken, Cipher.ENCRYPT_MODE, l_iv, p_text.getBytes(StandardCharsets.UTF_8));
        byte[] l_all = Arrays.copyOf(l_iv, IV_LENGTH + l_out.length);
        System.arraycopy(l_out, 0, l_all, IV_LENGTH, l_out.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(l_all);
    }

    public String decryptCookie(String p_listenerToken, String p_text) throws SSOEnablerException
    {
        try
        {
            byte[] l_all = Base64.getUrlDecoder().decode(p_text);
            return new String(crypt(p_listenerToken, Cipher.DECRYPT_MODE, Arrays.copyOf(l_all, IV_LENGTH),
                Arrays.copyOfRange(l_all, IV_LENGTH, l_all.length)), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e)
        {
            throw new SSOEnablerException("Invalid encrypted text");
        }
    }

    private byte[] crypt(String p_listenerToken, int p_mode, byte[] p_iv, byte[] p_in) throws SSOEnablerException
    {
        String l_key = new SSOEnablerConfigMgr(m_con).getEnablerConfig(p_listenerToken).m_key;
        try
        {
            Cipher l_cipher = Cipher.getInstance("AES/GCM/NoPadding");
            l_cipher.init(p_mode, new SecretKeySpec(Base64.getDecoder().decode(l_key), "AES"), new GCMParameterSpec(128, p_iv));
            return l_cipher.doFinal(p_in);
        }
        catch (Exception e)
        {
            throw new SSOEnablerException("Invalid encrypted text: " + e);
        }
    }
}
