/*
 * Sostituto (stand-in) dell'SDK Oracle SSO: non e' codice Oracle.
 * Errore dell'SDK: token sconosciuto, testo cifrato non valido, urlc rifiutato.
 */
package oracle.security.sso.enabler;

public class SSOEnablerException extends Exception
{
    public SSOEnablerException(String p_message)
    {
        super(p_message);
    }
}
