/*
 * Runs an embedded Jetty server on port 8080 that binds a wrapped MySQL data source into JNDI,
 * serves the SSO authentication servlet at /sso/auth, and maps five paths to this servlet. Each
 * GET builds a fresh SSOEnablerBean, configures it with fixed settings and the JNDI name, then
 * picks the bean calls from the servlet path. Results go into a text buffer that is written as
 * plain text only when something was appended. Bean or SQL exceptions become an HTTP 500 response.
 */
package it.mef.sso.example;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.mysql.cj.jdbc.MysqlDataSource;

import it.mef.sso.SSOEnablerBean;
import it.mef.sso.stubs.OracleCallSyntax;
import it.mef.sso.stubs.SSOServerStub;
import oracle.security.sso.enabler.SSOEnablerException;

/*
 * Esempio di applicazione partner su Jetty embedded (porta 8080). Ogni pagina fa quello che fa
 * una pagina JSP dell'applicazione: crea un SSOEnablerBean, lo configura con i setter e lo chiama.
 * Serve anche il sostituto del login server SSO (/sso/auth).
 */
public class Example extends HttpServlet
{
    /**
     * The same name is bound in start and handed to every bean in doGet, so changing it here keeps
     * both in step.
     */
    static final String JNDI_NAME = "jdbc/ssoDS";

    public static void main(String[] p_args) throws Exception
    {
        // start returns once Jetty is running; join keeps the main thread alive until the server
        // stops.
        start().join();
    }

    public static Server start() throws Exception
    {
        MysqlDataSource l_mysql = new MysqlDataSource();
        // The sso.jdbc.url system property, when set, replaces the default URL.
        l_mysql.setURL(System.getProperty("sso.jdbc.url", "jdbc:mysql://localhost:3306/sso?user=sso&password=sso"));
        // Its connections rewrite a "begin NAME(args); end;" block passed to prepareCall into
        // "{call NAME(args)}", so MySQL can run those calls; both the JNDI resource and the
        // /sso/auth servlet get this wrapped source.
        DataSource l_ds = OracleCallSyntax.wrap(l_mysql);
        // Jetty's Resource constructor binds the object into JNDI as a side effect, so the
        // instance itself is not kept.
        new Resource(JNDI_NAME, l_ds);
        ServletContextHandler l_context = new ServletContextHandler();
        l_context.addServlet(new ServletHolder(new SSOServerStub(l_ds)), "/sso/auth");
        for (String l_page : new String[] { "/protected", "/success", "/logout", "/federation", "/directory" })
        {
            // The class, not an instance, is registered, so Jetty creates the servlet; all five
            // paths share doGet, which tells them apart by servlet path.
            l_context.addServlet(Example.class, l_page);
        }
        Server l_server = new Server(8080);
        l_server.setHandler(l_context);
        l_server.start();
        return l_server;
    }

    @Override
    protected void doGet(HttpServletRequest p_request, HttpServletResponse p_response) throws IOException
    {
        // A new bean per request means no settings or state carry over between requests or
        // threads.
        SSOEnablerBean l_bean = new SSOEnablerBean();
        l_bean.setAppCookieInfo("SSO_APP");
        l_bean.setCookieSsoLevelInfo("1");
        l_bean.setListenerToken("app");
        l_bean.setListenerTokenFed("appfed");
        l_bean.setUrlTokenFed("fed.portal.example");
        l_bean.setEnableTokenFed("true");
        l_bean.setDbConnectionInfo(JNDI_NAME);
        // Both are null when the parameter is absent and are passed on as they are.
        String l_user = p_request.getParameter("user");
        String l_control = p_request.getParameter("control");
        StringBuilder l_page = new StringBuilder();
        try
        {
            // "/directory" has no case of its own and falls to default, as would any other mapped
            // path.
            switch (p_request.getServletPath())
            {
            case "/protected":
                String l_ssoUser = l_bean.getSSOUserInfo(p_request, p_response);
                // With no user the buffer stays empty, so nothing is written here.
                if (l_ssoUser != null)
                {
                    l_page.append("user: " + l_ssoUser + "\nlevel: " + l_bean.getCookieSSOLevelInfo(p_request, p_response)
                        + "\nsignoff: " + l_bean.getSingleSignOffUrl(p_request));
                }
                break;
            case "/success":
                // These two cases only set or clear cookies on the response and append no text.
                l_bean.setPartnerAppCookie(p_request, p_response);
                break;
            case "/logout":
                l_bean.removeAppCookie(p_response);
                break;
            case "/federation":
                l_page.append("federation: " + l_bean.isFederation(p_request) + "\nidp: " + l_bean.getUrlIdPInfo(p_request)
                    + "\nuser: " + l_bean.getFedUserInfo(p_request)
                    + "\nattribute: " + l_bean.getFedAttributes(p_request, p_request.getParameter("attr")));
                break;
            default:
                l_page.append("groups: " + l_bean.getUserGroups(l_user) + "\ncfis: " + l_bean.getUserCfis(l_user)
                    + "\ncolumbus: " + l_bean.getUserColumbus(l_user));
                // Extra lookups run only when their parameter is present; for example
                // ?user=u&class=c adds an "object:" line.
                if (p_request.getParameter("class") != null)
                {
                    l_page.append("\nobject: " + l_bean.it_mef_o_oid_object(l_user, p_request.getParameter("class"), l_control));
                }
                if (p_request.getParameter("attribute") != null)
                {
                    l_page.append("\nattribute: " + l_bean.it_mef_o_oid_attribute(l_user, p_request.getParameter("attribute"),
                        p_request.getParameter("value"), l_control));
                }
            }
        }
        catch (SSOEnablerException | SQLException e)
        {
            // return skips writing any text already buffered.
            p_response.sendError(500, e.getMessage());
            return;
        }
        // An empty buffer leaves the response with no content type or body from this method.
        if (l_page.length() > 0)
        {
            p_response.setContentType("text/plain");
            p_response.getWriter().println(l_page);
        }
    }
}
