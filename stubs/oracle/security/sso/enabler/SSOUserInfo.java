/*
 * Sostituto (stand-in) dell'SDK Oracle SSO: non e' codice Oracle.
 * Le informazioni sull'utente che il server SSO restituisce nell'urlc.
 */
package oracle.security.sso.enabler;

public class SSOUserInfo
{
    private final String m_userName;
    private final String m_urlRequested;

    SSOUserInfo(String p_userName, String p_urlRequested)
    {
        m_userName = p_userName;
        m_urlRequested = p_urlRequested;
    }

    public String getSSOUserName()
    {
        return m_userName;
    }

    public String getUrlRequested()
    {
        return m_urlRequested;
    }
}
