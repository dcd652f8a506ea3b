/*
 * Sostituto (stand-in) dell'SDK Oracle SSO: non e' codice Oracle.
 * Legge la registrazione di un'applicazione partner dalla tabella partner_app (stubs/sso.sql).
 */
package oracle.security.sso.enabler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SSOEnablerConfigMgr
{
    private final Connection m_con;

    public SSOEnablerConfigMgr(Connection p_con)
    {
        m_con = p_con;
    }

    public SSOEnablerConfig getEnablerConfig(String p_listenerToken) throws SSOEnablerException
    {
        try (PreparedStatement l_ps = m_con.prepareStatement(
                "select site_id, site_key, login_url, logout_url from partner_app where token = ?"))
        {
            l_ps.setString(1, p_listenerToken);
            ResultSet l_rs = l_ps.executeQuery();
            if (!l_rs.next())
            {
                throw new SSOEnablerException("Unknown listener token: " + p_listenerToken);
            }
            return new SSOEnablerConfig(l_rs.getString(1), l_rs.getString(2), l_rs.getString(3), l_rs.getString(4));
        }
        catch (SQLException e)
        {
            throw new SSOEnablerException(e.toString());
        }
    }
}
