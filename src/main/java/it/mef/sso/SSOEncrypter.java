/*
 * Loads an AES key once from a properties resource next to the class, then decrypts each Base64
 * cookie value with AES/GCM, taking the IV from its first bytes and returning the plaintext as
 * UTF-8.
 */
package it.mef.sso;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * Decifra il cookie FedCypher: Base64 di IV (12 byte) seguito dal testo cifrato AES/GCM,
 * con la chiave fed.key di SSOEncrypter.properties
 **/
public class SSOEncrypter
{
    private final SecretKeySpec m_key;

    public SSOEncrypter() throws Exception
    {
        Properties l_props = new Properties();
        try (InputStream l_in = SSOEncrypter.class.getResourceAsStream("SSOEncrypter.properties"))
        {
            l_props.load(l_in);
        }
        // The decoded key length (16, 24 or 32 bytes) picks the AES key size.
        m_key = new SecretKeySpec(Base64.getDecoder().decode(l_props.getProperty("fed.key")), "AES");
    }

    public String decrypt(String p_text) throws Exception
    {
        byte[] l_all = Base64.getDecoder().decode(p_text);
        Cipher l_cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The tag is 128 bits; the IV is bytes 0 to 11 of the decoded input.
        l_cipher.init(Cipher.DECRYPT_MODE, m_key, new GCMParameterSpec(128, l_all, 0, 12));
        // doFinal checks the tag and throws if it fails; a 40-byte input gives 28 bytes here, 16
        // of them the tag, leaving 12 bytes of plaintext.
        return new String(l_cipher.doFinal(l_all, 12, l_all.length - 12), StandardCharsets.UTF_8);
    }
}
