/*
 * Sostituto (stand-in) dell'SDK Oracle SSO: non e' codice Oracle.
 */
package oracle.security.sso.enabler;

import java.util.Base64;

public class SSOEnablerUtil
{
    /* GIF 1x1 trasparente, risposta della pagina di logout */
    public static byte[] getLogoutImage()
    {
        return Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");
    }
}
