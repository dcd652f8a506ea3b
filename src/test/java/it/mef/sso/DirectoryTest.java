/*
 * Tests the /directory page through a fresh Browser for each test: the group and codice fiscale
 * listing, object class and attribute operations, and the error for a missing user. The object and
 * attribute tests reach the server's reply through answer. Each step in them depends on the
 * directory state that the step before left.
 */
package it.mef.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

public class DirectoryTest
{
    private final Browser m_browser = new Browser();

    /* l'ultima riga della pagina /directory: la risposta di it_mef_o_oid_object o it_mef_o_oid_attribute */
    private String answer(String p_params) throws Exception
    {
        String l_body = m_browser.get(Browser.APP + "/directory?" + p_params).body().trim();
        // Keeps only the text after the last ": ". For example, a body ending "...: 0:0612" yields
        // "0:0612", because the colon inside the value is not followed by a space.
        return l_body.substring(l_body.lastIndexOf(": ") + 2);
    }

    @Test
    public void groupsCodiceFiscaleAndModGroups() throws Exception
    {
        // Expects all groups, then the codice fiscale, then under columbus only the MOD- groups,
        // so PORTALE does not appear there.
        assertEquals("groups: MOD-CONTABILITA,MOD-PERSONALE,PORTALE\ncfis: RSSMRA80A01H501U\ncolumbus: MOD-CONTABILITA,MOD-PERSONALE\n",
            m_browser.get(Browser.APP + "/directory?user=mario.rossi").body());
    }

    @Test
    public void objectClassReadWriteDelete() throws Exception
    {
        String l_object = "user=anna.bianchi&class=inetOrgPerson&control=";
        // The person class answers 0 while inetOrgPerson starts at 1. This shows that 0 marks a
        // class the entry has, and 1 one it lacks.
        assertEquals("0", answer("user=anna.bianchi&class=person&control=READ"));
        assertEquals("1", answer(l_object + "READ"));
        assertEquals("0", answer(l_object + "WRITE"));
        assertEquals("0", answer(l_object + "READ"));
        // After DELETE, READ answers 1 again, so the entry ends without inetOrgPerson, just as it
        // started.
        assertEquals("0", answer(l_object + "DELETE"));
        assertEquals("1", answer(l_object + "READ"));
    }

    @Test
    public void attributeWriteReadReadcnReplaceDelete() throws Exception
    {
        String l_attribute = "user=anna.bianchi&attribute=telephonenumber&value=";
        assertEquals("0", answer(l_attribute + "0612&control=WRITE"));
        assertEquals("0:0612", answer(l_attribute + "&control=READ"));
        // READCN is asked as mario.rossi with anna.bianchi in value, and still returns her number.
        assertEquals("0:0612", answer("user=mario.rossi&attribute=telephonenumber&value=anna.bianchi&control=READCN"));
        assertEquals("0", answer(l_attribute + "0699&control=REPLACE"));
        assertEquals("0:0699", answer(l_attribute + "&control=READ"));
        assertEquals("0", answer(l_attribute + "0699&control=DELETE"));
        // The final DELETE leaves no telephonenumber, so READ gives code 1 with a null value.
        assertEquals("1:null", answer(l_attribute + "&control=READ"));
    }

    @Test
    public void nullUserIsAnError() throws Exception
    {
        HttpResponse<String> l_r = m_browser.get(Browser.APP + "/directory");
        assertEquals(500, l_r.statusCode());
        assertTrue(l_r.body().contains("Username are null"));
    }
}
