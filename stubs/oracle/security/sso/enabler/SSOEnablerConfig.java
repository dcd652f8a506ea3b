/*
 * Sostituto (stand-in) dell'SDK Oracle SSO: non e' codice Oracle.
 * La registrazione di un'applicazione partner (una riga di partner_app).
 */
package oracle.security.sso.enabler;

public class SSOEnablerConfig
{
    final String m_siteId;
    final String m_key;
    final String m_loginUrl;
    private final String m_logoutUrl;

    SSOEnablerConfig(String p_siteId, String p_key, String p_loginUrl, String p_logoutUrl)
    {
        m_siteId = p_siteId;
        m_key = p_key;
        m_loginUrl = p_loginUrl;
        m_logoutUrl = p_logoutUrl;
    }

    public String getLogoutUrl()
    {
        return m_logoutUrl;
    }
}
