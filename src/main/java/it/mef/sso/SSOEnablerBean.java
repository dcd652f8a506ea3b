/*
 * Handles single sign-on for a web application through the SSOEnabler library, and runs lookups
 * against database functions and procedures. A caller first sets configuration through the setters
 * and setDbConnectionInfo, which fills a static DataSource shared by every instance. Each database
 * method then borrows a connection from it and attempts to close it before returning or throwing.
 * getSSOUserInfo either decrypts the application cookie or redirects the browser to the SSO
 * server, saving the requested URL in a LoginRequestURL cookie. setPartnerAppCookie handles the
 * SSO server's reply by writing the encrypted cookie, or on the federation path redirects back to
 * the saved URL; getListenerToken picks the token per host, and the getFed* methods read entries
 * from the decrypted FedCypher cookie.
 */
package it.mef.sso;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import oracle.security.sso.enabler.SSOEnabler;
import oracle.security.sso.enabler.SSOEnablerConfig;
import oracle.security.sso.enabler.SSOEnablerConfigMgr;
import oracle.security.sso.enabler.SSOEnablerException;
import oracle.security.sso.enabler.SSOEnablerUtil;
import oracle.security.sso.enabler.SSOUserInfo;

/*
* Classe Bean che rappresenta il SSOEngine, gestisce l'interazione con DB e l'applicativo Java         
* La classe mantiene le informazioni relative all'utente effettuato il login  
**/
public class SSOEnablerBean 
{
	    /**
	     * Name of the application cookie, whose value is the encrypted "user/level" string;
	     * getUserInfo, setPartnerAppCookie and removeAppCookie all throw while it is unset.
	     */
	    private String m_pappCookieName;
	    /**
	     * Level text added after "/" to the user name inside the application cookie;
	     * getCookieSSOLevelInfo later returns it as the second token.
	     */
	    private String m_CookieSsoLevel;
	    /**
	     * Default listener token, returned by getListenerToken when per-host lookup is off or no
	     * host matches.
	     */
	    private String m_pappListenerToken;
	    /**
	     * Comma-separated listener tokens, paired by position with the hosts in m_url_Token_fed.
	     */
	    private String m_pappListenerTokenFed;
	    /**
	     * Compared case-insensitively with "true" to switch on per-host token lookup.
	     * getListenerToken reads it without a null check, so setEnableTokenFed must be called
	     * before any method that resolves a token.
	     */
	    private String m_enable_Token_fed;
	    /**
	     * Comma-separated server host names; the host at position n selects the token at position
	     * n of m_pappListenerTokenFed.
	     */
	    private String m_url_Token_fed;
	    /**
	     * Resets every configuration field to null, so a new bean has no cookie name, level or
	     * tokens until the setters run.
	     */
	    private void init()
	    {
	        m_pappCookieName      = null;
	        m_CookieSsoLevel      = null;
	        m_pappListenerToken   = null;
	        m_pappListenerTokenFed   = null;
	        m_enable_Token_fed=null;
	        m_url_Token_fed=null;
	    }
	    /**
	     * Static, so the DataSource found by the last setDbConnectionInfo call on any instance is
	     * the one every instance uses. While it is null, the database methods end in an
	     * SSOEnablerException.
	     */
	    private static DataSource ds = null;
	    /*
	     * Costruttore di default
	     * 
	     */
	    public SSOEnablerBean()
	    {
	        init();
	    }

	    /*
	     * Ognuna di queste procedure setta un valore di configurazione
	     */    
	    public void setAppCookieInfo(String p_name)
	    {
	        m_pappCookieName = p_name;
	    }
	    public void setCookieSsoLevelInfo(String p_name)
	    {
	        m_CookieSsoLevel = p_name;
	    }
	    public void setListenerToken(String p_token)
	    {
	        m_pappListenerToken = p_token;
	    }
	    
	    public void setListenerTokenFed(String p_token)
	    {
	        m_pappListenerTokenFed = p_token;
	    }

	    public void setEnableTokenFed(String p_token)
	    {
	        m_enable_Token_fed = p_token;
	    }
	    public void setUrlTokenFed(String p_token)
	    {
	        m_url_Token_fed= p_token;
	    }
	    /**
	     * Looks up name_datasource through an InitialContext built from an empty environment, so
	     * the container's default naming settings apply. On a NamingException it prints the error
	     * and leaves ds unchanged.
	     */
	    public void setDbConnectionInfo(String name_datasource)
	    {
	    	try{
	    		Hashtable env = new Hashtable();
	    		Context ctx = new InitialContext(env);
	    		ds = (DataSource) ctx.lookup(name_datasource);
	    	}catch (NamingException e) {
	    		System.out.println("Naming Exception: Errore durante la connessione");
	    		e.printStackTrace();
	    	}
	    }	    

	    /**
	     * Calls the database function J_SSOSDK.GET_GROUPS with the user name and returns its CHAR
	     * result as is. A null name is rejected before a connection is taken. Any other failure,
	     * including an unset DataSource, triggers an attempt to close the connection and is
	     * rethrown as an SSOEnablerException carrying the original exception's text.
	     */
	    @SuppressWarnings("deprecation")
		public String getUserGroups(String username) throws SSOEnablerException,SQLException {

	        if (username == null)
	        {
	            throw new SSOEnablerException("Username are null");
	        }
            Connection l_db_con = null; 	    	
	        try {
	        	
	            l_db_con = ds.getConnection();
	            
	            // Placeholder 1 is the function's return value and placeholder 2 its argument,
	            // which is why the input is bound at index 2 and the output registered at index 1.
	            String query = "{? = call J_SSOSDK.GET_GROUPS(?)}";	
	            CallableStatement cs = l_db_con.prepareCall(query);	        	
	            cs.setString(2, username);	            
	            cs.registerOutParameter(1, java.sql.Types.CHAR);	            
	            cs.execute();	            
	                    
	            String out = cs.getString(1);
	            
	            // Closed here on the success path; the catch block repeats the close on the
	            // failure path and swallows any error from it.
	            l_db_con.close();
	          	
	            return out;   	            
	            
	        } catch (Exception e) {
	        	
	        	try {
		            l_db_con.close();
		        } catch (Exception e1) {}	        	
	            throw new SSOEnablerException(e.toString());
	        }
	    }
	    /**
	     * Runs the stored procedure FUNZ_OBJECT with the user name, object class and control
	     * string as its first three arguments. It returns the CHAR value the procedure places in
	     * the fourth; errors are wrapped as in getUserGroups.
	     */
	    @SuppressWarnings("deprecation")
		public String it_mef_o_oid_object(String j_username,String j_object_class, String j_control) throws SSOEnablerException {

	        if (j_username == null)
	        {
	            throw new SSOEnablerException("Username are null");
	        }
            Connection l_db_con = null; 	    	
	        try {
	        	
	            l_db_con = ds.getConnection();
	            
	            String query = "begin IT_MEF_O_OID.FUNZ_OBJECT(?,?,?,"	            
	    		+"?); end;";	
	            CallableStatement cs = l_db_con.prepareCall(query);	        	
	    		cs.setString(1, j_username);
	    		cs.setString(2,j_object_class);	    		
	    		cs.setString(3,j_control);	    		
	    		cs.registerOutParameter(4, java.sql.Types.CHAR);	    	
	            cs.execute();	            
	                    
	            String out = cs.getString(4);
	            
	            l_db_con.close();
	          	
	            return out;   	            
	            
	        } catch (Exception e) {
	        	
	        	try {
		            l_db_con.close();
		        } catch (Exception e1) {}

	            throw new SSOEnablerException(e.toString());
	        }
	    }

	    /**
	     * Runs FUNZ_ATTRIBUTE, whose third argument carries an attribute value and whose fifth is
	     * always an output. How the third is bound and what is returned depend on j_control,
	     * matched case-sensitively; a null control ends in an SSOEnablerException.
	     */
	    @SuppressWarnings("deprecation")
		public String it_mef_o_oid_attribute(String j_username,String j_attribute_name, String j_attribute_value, String j_control) throws SSOEnablerException {
	    	
	    
	        if (j_username == null)
	        {
	            throw new SSOEnablerException("Username are null");
	        }
            Connection l_db_con = null; 	    	
	        try {
	        	String valorediritorno=null;
	            l_db_con = ds.getConnection();
	            
	            String query = "begin IT_MEF_O_OID.FUNZ_ATTRIBUTE(?,?,?,"	            
	    		+"?,?); end;";	
	            CallableStatement cs = l_db_con.prepareCall(query);	        	
	    		cs.setString(1, j_username);
	    		cs.setString(2,j_attribute_name);
	    		// READ sends null and reads the third argument back, and READCN sends
	    		// j_attribute_value and also reads it back. WRITE, DELETE and REPLACE only send
	    		// the value, and any other control leaves the third argument unbound.
	    		if (j_control.equals("READ"))
	    		{
	    			cs.setNull(3, java.sql.Types.VARCHAR);	    			
	    			cs.registerOutParameter(3, java.sql.Types.VARCHAR);
	    		}
	    		else if(j_control.equals("READCN"))
	    		{
		    		cs.registerOutParameter(3, java.sql.Types.VARCHAR);	    	
		    		cs.setString(3,j_attribute_value); 			
	    		}
	    		else if(j_control.equals("WRITE"))
	    		{
	    			cs.setString(3,j_attribute_value); 			
	    		}	    		
	    		else if(j_control.equals("DELETE"))
	    		{
	    			cs.setString(3,j_attribute_value); 			
	    		}	    		
	    		else if(j_control.equals("REPLACE"))
	    		{
	    			cs.setString(3,j_attribute_value); 			
	    		}	    		
	    		
	    		cs.setString(4,j_control);
	    		// The fifth argument goes in as null and comes back as an output whatever the
	    		// control value.
	    		cs.setNull(5, java.sql.Types.VARCHAR);
	    		cs.registerOutParameter(5, java.sql.Types.VARCHAR);	    		
	            cs.execute();	            
	            // For READ and READCN the result joins both outputs, so a fifth value OK and third
	            // value abc give "OK:abc". WRITE, DELETE and REPLACE return only the fifth, and
	            // for any other control the result stays null.
	            if (j_control.equals("READ"))
	    		{
		            valorediritorno=cs.getString(5);
		            valorediritorno=valorediritorno+":"+cs.getString(3);	            	
	    		}
	    	    else if(j_control.equals("READCN"))
	    		{
	    		    valorediritorno=cs.getString(5);
		            valorediritorno=valorediritorno+":"+cs.getString(3); 			
	    		}	    		
        		else if(j_control.equals("WRITE"))
	    		{
        			valorediritorno=cs.getString(5); 			
	    		}				    			    		   				
	    		else if(j_control.equals("DELETE"))
	    		{
        			valorediritorno=cs.getString(5); 			
	    		}				    			    		   				
	    		else if(j_control.equals("REPLACE"))
	    		{
        			valorediritorno=cs.getString(5); 			
	    		}				    			    		   				

	            l_db_con.close();
	      	
	            return valorediritorno;   	            
	            
	        } catch (Exception e) {
	        	
	        	// Here a failure to close is printed before the original error is rethrown.
	        	try {
	        		l_db_con.close();
	                } catch (Exception e1) {
	    	System.out.println(e1.toString());	
	    	e1.printStackTrace();}

	            throw new SSOEnablerException(e.toString());
	        }
	    }
	    /**
	     * Same pattern as getUserGroups against J_SSOSDK.GET_CFIS: the user name goes to
	     * placeholder 2 and the function result comes back from placeholder 1.
	     */
	    @SuppressWarnings("deprecation")
		public String getUserCfis(String username) throws SSOEnablerException {

	        if (username == null)
	        {
	            throw new SSOEnablerException("Cfis are null");
	        }
            Connection l_db_con = null; 	    	
	        try {
	        	
	            l_db_con = ds.getConnection();
	            
	            String query = "{? = call J_SSOSDK.GET_CFIS(?)}";	
	            CallableStatement cs = l_db_con.prepareCall(query);	        	

	            cs.setString(2, username);	            
	            cs.registerOutParameter(1, java.sql.Types.CHAR);	            
	            cs.execute();	            
	                    
	            String out = cs.getString(1);
	            
	            l_db_con.close();
	          	
	            return out;   	            
	            
	        } catch (Exception e) {try {
		            l_db_con.close();
		        } catch (Exception e1) {}	            throw new SSOEnablerException(e.toString());
	        }
	    }
	    	    
	    /**
	     * Calls J_SSOSDK.GET_CF_GROUPS with the user name and the fixed second argument "MOD-",
	     * and returns the function's CHAR result. Failures are wrapped in SSOEnablerException.
	     */
	    @SuppressWarnings("deprecation")
		public String getUserColumbus(String username) throws SSOEnablerException,SQLException {

	    	if (username == null)
	        {
	            throw new SSOEnablerException("Cod_fis and User are null");
	        }
            Connection l_db_con = null; 	    	
	        try {
	        	
	            l_db_con = ds.getConnection();
	            
	            String query = "{? = call J_SSOSDK.GET_CF_GROUPS(?,?)}";	
	            CallableStatement cs = l_db_con.prepareCall(query);	        	
	            cs.setString(2,username);
	            cs.setString(3, "MOD-");	            
	            cs.registerOutParameter(1, java.sql.Types.CHAR);	            
	            cs.execute();	            
	                    
	            String out = cs.getString(1);
	            
	            l_db_con.close();
	          	
	            return out;   	            
	            
	        } catch (Exception e) {
	        	
	        	try {
		            l_db_con.close();
		        } catch (Exception e1) {}

	            throw new SSOEnablerException(e.toString());
	        }
	    	
	    }
	 
	   /*
	    * Ritorna l'utente SSO loggato
	    * @param p_request la request http 
	    * @param p_response la response http
	    * @return l'utente SSO attualmente loggato
	    */
	    public String getSSOUserInfo(HttpServletRequest  p_request,
	                                 HttpServletResponse p_response) throws SSOEnablerException
	    {	    	
	        String l_userName = null;

	        Connection l_db_con = null;

	        if ( (p_response == null) || (p_response == null) )
	        {
	            throw new SSOEnablerException("Http objects are null");
	        }
            
	        try {
	        
	    	       
	       	 	l_db_con = ds.getConnection();
	            SSOEnabler l_ssoEnabler = new SSOEnabler(l_db_con);
	            // The token is chosen from the request's server name, so one bean can serve
	            // several hosts with different enabler settings.
	            String l_listener_token = getListenerToken(p_request);
	            // A missing or empty application cookie gives null here and leads to the redirect;
	            // otherwise the raw cookie value is decrypted with the same token.
	            l_userName = getUserInfo(p_request);    
	            
	            if ( l_userName == null )
	            {
	            	// getRequestedUrl also adds the LoginRequestURL cookie to the response, so it
	            	// must run before sendRedirect commits the headers. The cancel URL points back
	            	// to this server's root.
	            	String l_requested_url = getRequestedUrl(p_request, p_response);
	            	String l_cancel_url    = getCancelUrl(p_request);
	                String l_redirectUrl   = l_ssoEnabler.generateRedirect(l_listener_token,l_requested_url,l_cancel_url,false);
	                // After the redirect is sent the method returns null, which tells the caller
	                // that the response is already used.
	                p_response.sendRedirect(l_redirectUrl);
	            }
	            else
	            {

	               // The decrypted text is what setPartnerAppCookie encrypted, the user name, "/"
	               // and the SSO level, and it is returned whole.
	               l_userName = l_ssoEnabler.decryptCookie(l_listener_token, l_userName);
	            }
	            l_db_con.close();
	        }
	        catch ( Exception e )
	        {
	            try {
		            l_db_con.close();
		        } catch (Exception e1) {}
	            // The error text ends with the listener token chosen for this host.
	            throw new SSOEnablerException(e.toString()+" >> "+getListenerToken(p_request));
	        }



         	return l_userName;
	    }	    
	    /*
	     * Legge il valore del cookie applicativo
	     * @param p_request la request http
	     * @return il valore del cookie applicativo, null se assente o vuoto
	     */
	    private String getUserInfo(HttpServletRequest p_request) throws SSOEnablerException
	    {
	        boolean l_gotPappCookie = false;
	        String  l_userInfo      = null;    

	        if ( m_pappCookieName == null )
	        {
	            throw new SSOEnablerException("Cookie name is null");
	        }
	          
	       // getCookies returns null when the request carries no cookies; the resulting exception
	       // is caught and treated as no cookie.
	       try
	        {	        	
	            Cookie[] l_cookies = p_request.getCookies();
	            		for ( int i=0;i<l_cookies.length;i++ )
	            		{
	            			Cookie l_pappCookie = l_cookies[i];
	            			// Exact, case-sensitive name match, and the first matching cookie
	            			// wins.
	            			if(l_pappCookie.getName().equals(m_pappCookieName))
	            			{
	            				l_gotPappCookie = true;
	            				l_userInfo = l_pappCookie.getValue();
	            				break;
	            			}
	            		}
	        }
	        catch ( Exception e )
	        {

	        	return  null ;
	        }
	        
	        // An empty value counts as absent, so callers see null in both cases.
	        if ( ( l_userInfo != null ) && ( l_userInfo.length() > 0 ) )
	        {
	        	return l_userInfo;
	        }
	        else
	        {
	        	return null;
	        }         
	    }	    
	    /**
	     * Imposta il cookie applicativo con le informazioni restituite dal server SSO,
	     * oppure rimanda all'url richiesto in caso di federazione
	     */

	    public void setPartnerAppCookie(HttpServletRequest  p_request,
	                                      HttpServletResponse p_response) throws SSOEnablerException
	    {
	        String              l_requested_url = null;
	    	if ( (p_response == null) || (p_response == null) )
	        {
	            throw new SSOEnablerException("Http objects are null");
	        }	        
	        // The cookie name and level are both needed to build the application cookie, so both
	        // are checked before any cookie is read.
	        if ( m_pappCookieName == null )
	        {
	            throw new SSOEnablerException("Application cookie information is not available");
	        }
	        if ( m_CookieSsoLevel == null )
	        {
	            throw new SSOEnablerException("Application cookie SSO Level information is not available");
	        }
	        
	        // Exactly one of FederatedUIDCookie and am present (names matched case-insensitively)
	        // selects the federation path. Both present or both absent selects the normal path.
	        // Setting am below means a later request carrying both cookies takes the normal path.
	        if((chkCookie(p_request, "FederatedUIDCookie")&&(!chkCookie(p_request, "am")))||((!chkCookie(p_request, "FederatedUIDCookie"))&&(chkCookie(p_request, "am"))))
	        {
	        		// No max age is set on am, so it lasts for the browser session and is sent to
	        		// every host under .portal.example.
	        		Cookie c = new Cookie("am","1");
					c.setPath("/");
					c.setDomain(".portal.example");
					p_response.addCookie(c);
					// Prendo l'url per il redirect dai cookie
			        try
			        {	        	
			            // Reads back the URL that getRequestedUrl saved before the SSO redirect.
			            // If no such cookie exists the URL stays null and isPortalUrl rejects it;
			            // a request with no cookies at all ends in an SSOEnablerException.
			            Cookie[] l_cookies = p_request.getCookies();
			            		for ( int i=0;i<l_cookies.length;i++ )
			            		{
			            			Cookie l_pappCookie = l_cookies[i];
			            			if(l_pappCookie.getName().equals("LoginRequestURL"))
			            			{
			            				l_requested_url = l_pappCookie.getValue();
			            				break;
			            			}
			            		}

			            // The saved URL arrives from the browser, so its host is checked before it
			            // is used as a redirect target.
			            if ( !isPortalUrl(l_requested_url, p_request) )
			            {
			            	throw new SSOEnablerException("Invalid requested url");
			            }
						p_response.sendRedirect(l_requested_url);
						return;
			        }catch ( Exception e )
			        {
			        	throw new SSOEnablerException(e.toString());
			        }
			}
	    	else if((chkCookie(p_request, "FederatedUIDCookie")&&(chkCookie(p_request, "am")))||((!chkCookie(p_request, "FederatedUIDCookie"))&&(!chkCookie(p_request, "am"))))
	    	{
	    		
		    	SSOUserInfo l_ssoUserInfo   = null;	    	
		    	Connection l_db_con = null; 	   

		        try
		        {	        			    	
			        // urlc carries the SSO server's reply. If the parameter is absent,
			        // getParameterValues returns null and the resulting exception is wrapped in
			        // SSOEnablerException.
			        String l_urlParam = p_request.getParameterValues("urlc")[0];

			        if ( l_urlParam == null )
		            {
					        try {
						            l_db_con.close();
						        } catch (Exception e1) {}
			            throw new SSOEnablerException("SSO server returned null user information");
		            }
		            
		            l_db_con = ds.getConnection();
		            SSOEnabler l_ssoEnabler = new SSOEnabler(l_db_con);		    	
		        	String l_listener_token = getListenerToken(p_request);
		        	InetAddress l_clientIp = InetAddress.getByName(p_request.getRemoteAddr());
		            // The reply is decoded with the host's listener token and the client's
		            // address, and the result supplies both the user name and the URL to return
		            // to.
		            l_ssoUserInfo = l_ssoEnabler.getSSOUserInfo(l_listener_token,l_urlParam,l_clientIp);

		            // Cookie content is the user name, "/", then the configured level, so user1
		            // with level 2 gives "user1/2". getCookieSSOLevelInfo splits on "/" to read
		            // the level back.
		            String l_cookie_info  = l_ssoUserInfo.getSSOUserName()+"/"+m_CookieSsoLevel;
		            String l_bakedAppCookie = l_ssoEnabler.encryptCookie(l_listener_token,l_cookie_info);

		            Cookie l_AppCookie  = new Cookie(m_pappCookieName,l_bakedAppCookie);

		            l_AppCookie.setPath("/");
		            l_AppCookie.setDomain(".portal.example");
		            // A negative max age keeps the cookie only for the browser session. Path "/"
		            // and the domain match those in removeAppCookie, which needs the same path and
		            // domain to delete it.
		            l_AppCookie.setMaxAge(-1);
		            p_response.addCookie(l_AppCookie);
		            // The cookie is added before sendRedirect, because headers added after the
		            // response is committed are ignored.
		            l_db_con.close();
		            p_response.sendRedirect(l_ssoUserInfo.getUrlRequested());
		        } 
		        catch ( Exception e )
		        {
		            try {
			            l_db_con.close();
			        } catch (Exception e1) {}
		            throw new SSOEnablerException(e.toString());
		        }			
		        				  	
	    	}
	   }
	    
	    private boolean isPortalUrl(String p_url, HttpServletRequest p_request)
	    {
	    	if ( p_url == null )
	    	{
	    		return false;
	    	}
	    	String l_base = p_url;
	    	int l_query = l_base.indexOf('?');
	    	if ( l_query != -1 )
	    	{
	    		l_base = l_base.substring(0, l_query);
	    	}
	    	try
	    	{
	    		URI l_uri = new URI(l_base);
	    		String l_scheme = l_uri.getScheme();
	    		String l_host = l_uri.getHost();
	    		if ( l_scheme == null || l_host == null )
	    		{
	    			return false;
	    		}
	    		if ( !"http".equalsIgnoreCase(l_scheme) && !"https".equalsIgnoreCase(l_scheme) )
	    		{
	    			return false;
	    		}
	    		String l_lower = l_host.toLowerCase();
	    		return l_host.equalsIgnoreCase(p_request.getServerName())
	    				|| l_lower.equals("portal.example")
	    				|| l_lower.endsWith(".portal.example");
	    	}
	    	catch ( URISyntaxException e )
	    	{
	    		return false;
	    	}
	    }

	    /**
	     * Reports whether any cookie has the given name, compared case-insensitively; a request
	     * with no cookies gives false.
	     */
	    private boolean chkCookie(HttpServletRequest  p_request,String cookiename)
	    {
			Cookie[] cookies = p_request.getCookies();
			
			boolean ret = false;

			int size = cookies!=null?cookies.length:0;
			for (int i=0;i<size;i++)
			{
				String name = cookies[i].getName();
				if (cookiename.equalsIgnoreCase(name))
				{
					ret = true;				
				}
			}
			return ret; 
	    }
	     
	    /*
	     * Rimuove un'applicazione dai cookie del browser e manda in output un'immagine
	     ** @param p_response la response http
	     **/
	    public void removeAppCookie(HttpServletResponse p_response) throws SSOEnablerException
	    {
	        if ( p_response == null )
	        {
	            throw new SSOEnablerException("HttpServletResponse is null");
	        }
	        if ( m_pappCookieName == null )
	        {
	            throw new SSOEnablerException("Application cookie information is not available");
	        }
	        if ( m_CookieSsoLevel == null )
	        {
	            throw new SSOEnablerException("Application cookie SSO Level information is not available");
	        }
	        try
	        {
	            // Headers are set before anything is written, since writing the image body commits
	            // the response.
	            p_response.setContentType("image/gif");
	            p_response.setHeader("Expires","0");
	            p_response.setHeader("Pragma","no-cache");
	            p_response.setHeader("Cache-Control","no-cache");
	        	String Cancella_Cookie = "";            


	            // Each cookie is sent again, empty, with max age 0 and the same path and domain
	            // used when it was set, which tells the browser to delete it. The application
	            // cookie, SSO_LEVEL, FederatedUIDCookie, FedCypher and am are all cleared this
	            // way.
	            Cookie l_AppCookie  = new Cookie(m_pappCookieName, Cancella_Cookie);
	            l_AppCookie.setPath("/");
	            l_AppCookie.setDomain(".portal.example");
	            l_AppCookie.setMaxAge(0);
	            p_response.addCookie(l_AppCookie);
	            Cookie l_AppCookieSsoLevel  = new Cookie("SSO_LEVEL", Cancella_Cookie);
	            l_AppCookieSsoLevel.setPath("/");
	            l_AppCookieSsoLevel.setDomain(".portal.example");
	            l_AppCookieSsoLevel.setMaxAge(0);
	            p_response.addCookie(l_AppCookieSsoLevel);
	            Cookie l_AppCookieFedUID  = new Cookie("FederatedUIDCookie", Cancella_Cookie);
	            l_AppCookieFedUID.setPath("/");
	            l_AppCookieFedUID.setDomain(".portal.example");
	            l_AppCookieFedUID.setMaxAge(0);
	            p_response.addCookie(l_AppCookieFedUID);
	            Cookie l_AppCookieFedCypher  = new Cookie("FedCypher", Cancella_Cookie);
	            l_AppCookieFedCypher.setPath("/");
	            l_AppCookieFedCypher.setDomain(".portal.example");
	            l_AppCookieFedCypher.setMaxAge(0);
	            p_response.addCookie(l_AppCookieFedCypher);
	            Cookie l_AppCookieAM  = new Cookie("am", Cancella_Cookie);
	            l_AppCookieAM.setPath("/");
	            l_AppCookieAM.setDomain(".portal.example");
	            l_AppCookieAM.setMaxAge(0);
	            p_response.addCookie(l_AppCookieAM);	            
	            // The logout image from SSOEnablerUtil is written after all cookies are added, so
	            // they go out in the headers ahead of the body.
	            ServletOutputStream l_sos = p_response.getOutputStream();
	            l_sos.write(SSOEnablerUtil.getLogoutImage());
	            l_sos.flush();
	        }
	        catch ( Exception e )
	        {
	            throw new SSOEnablerException(e.toString());
	        }
	    }
	    
	    /**
	     * Decrypts the application cookie with the host's listener token and returns the second
	     * "/"-separated token, the level that setPartnerAppCookie appended; a decrypted "user1/2"
	     * gives "2". With no cookie it returns null without redirecting.
	     */
	    public String getCookieSSOLevelInfo(HttpServletRequest p_request,HttpServletResponse p_response) throws SSOEnablerException
	    { 
            
	        String     l_sso_cookie = null;

	        if ( (p_response == null) || (p_response == null) )
	        {
	            throw new SSOEnablerException("Http objects are null");
	        }
	        Connection l_db_con = null; 	 
	        
	        try {
	        
            
	            l_db_con = ds.getConnection();
	            SSOEnabler l_ssoEnabler = new SSOEnabler(l_db_con);
	            String l_listener_token = getListenerToken(p_request);
	            l_sso_cookie = getUserInfo(p_request);

	            if ( l_sso_cookie == null )
	            {
	                l_sso_cookie = null;
	            }
	            else
	            {
	               l_sso_cookie  = l_ssoEnabler.decryptCookie(l_listener_token, l_sso_cookie);
	               // The first nextToken skips the user name and the second keeps the level. A
	               // decrypted value without "/" makes nextToken throw, which is reported through
	               // the generic catch below.
	               StringTokenizer l_sso_cookie_tkn = new StringTokenizer(l_sso_cookie,"/");
	               l_sso_cookie = l_sso_cookie_tkn.nextToken();
	               l_sso_cookie = l_sso_cookie_tkn.nextToken();	               
	            }
	            l_db_con.close();
                return l_sso_cookie; 	            
	            
	        } 
	        catch (SQLException sqlEx) {
	        	try {
		            l_db_con.close();
		        } catch (Exception e1) {}        	
	        	
	            throw new SSOEnablerException("Servizio di connessione temporaneamente indisponibile >> "+getListenerToken(p_request));
	        }
	        catch (Exception e) {
	        	try {
		            l_db_con.close();
		        } catch (Exception e1) {}        	
	            throw new SSOEnablerException(e.toString()+" >> "+getListenerToken(p_request));
	        }

 
	        
	    }
	        
	
	    /**
	     * Rebuilds the URL the user asked for from the request URL and every parameter, in the
	     * order getParameterNames gives, with each name and first value URL-encoded as UTF-8. It
	     * saves the result in the LoginRequestURL cookie for the federation path of
	     * setPartnerAppCookie. Parameters a=1 and b=x y give the suffix "?a=1&b=x+y"; with no
	     * parameters the base URL is returned alone.
	     */
	    private String getRequestedUrl(HttpServletRequest  p_request,
	                                   HttpServletResponse p_response)
	    {
	    	String queryParam = "";
	    	Enumeration enumRequest = p_request.getParameterNames();
	    	String sep = "?";
	    	while(enumRequest.hasMoreElements())
	    	{
	    		String nameReq = (String)enumRequest.nextElement();
	    		queryParam = queryParam + sep + URLEncoder.encode(nameReq, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(p_request.getParameter(nameReq), StandardCharsets.UTF_8);
	    		sep = "&";
	    	}
	        String baseURL = p_request.getRequestURL().toString();
	        // Any "?" in the base is cut so the rebuilt query is the only one.
	        if(baseURL.indexOf("?")!=-1){
	        	baseURL = baseURL.substring(0, baseURL.indexOf("?"));
	        }
	        // No max age is set, so this is a browser-session cookie visible to every host under
	        // .portal.example.
	        Cookie cookie_request_url = new Cookie("LoginRequestURL",baseURL+queryParam);
	        cookie_request_url.setPath("/"); 
	        cookie_request_url.setDomain(".portal.example");
	        p_response.addCookie(cookie_request_url);
	        return baseURL+queryParam;

	    }
	       
	   
	    private String getCancelUrl(HttpServletRequest  p_request)
	    {
	    	
	        String l_server_name = p_request.getServerName();
	        int    l_port        = p_request.getServerPort();
	        String l_scheme      = p_request.getScheme();
	        String l_cancel_url  = null;
	        
	        if ( ( l_port == 80 ) || ( l_port == 443 ) )
	        {
	            l_cancel_url =   l_scheme+"://"+l_server_name;
	        }
	        else
	        {
	            l_cancel_url =   l_scheme+"://"+l_server_name+":"+l_port;
	        }
	        return l_cancel_url;
	    }	      
	    
	    
	    
	    /**
	     * Returns the token for the request's server name. When m_enable_Token_fed is "true" in
	     * any letter case, the host and token lists are split on commas and the token at the
	     * position of the first host equal (case-insensitively) to the server name is used. For
	     * hosts "a.example,b.example" and tokens "T1,T2", a request to b.example gets T2; any
	     * other host, or lookup turned off, gets m_pappListenerToken.
	     */
	    private String getListenerToken(HttpServletRequest  p_request)
	    {
	        String l_server_name = p_request.getServerName();
	        // Each list may hold at most 20 entries, the size of these arrays.
	        String[] vett_url_fed = new String[20];
	        String[] vett_token_fed = new String[20];
	        int i=0;
        	String ritorno = m_pappListenerToken;
	        if (m_enable_Token_fed.equalsIgnoreCase("true"))
	        {
	        	
	        	StringTokenizer url_Token_fed = new StringTokenizer(m_url_Token_fed,",");
        		i=0;	        	
        		while (url_Token_fed.hasMoreTokens()) 
	        	{
	        		vett_url_fed[i]=url_Token_fed.nextToken();
	        		i++;
	        	}	        	
        		StringTokenizer Token_fed = new StringTokenizer(m_pappListenerTokenFed,",");
        		i=0;
	        	while (Token_fed.hasMoreTokens()) 
	        	{
	        		vett_token_fed[i]=Token_fed.nextToken();
	        		i ++;
	        	}	        	
        		// Positions are bounded by the token count, so a host with no token at the same
        		// position is never matched.
        		for(int j=0;j<i;j++)
	        	{
	        		if (vett_url_fed[j].equalsIgnoreCase(l_server_name))
	        		{
		      			 ritorno = vett_token_fed[j];
		      			 return ritorno;
	        		}
	        	}      		
	        	return ritorno;
	        }
	        else
	        	return ritorno;
	    }	    

	    /**
	     * Loads the enabler configuration for this host's listener token through
	     * SSOEnablerConfigMgr and returns its logout URL. Failures close the connection and are
	     * wrapped in SSOEnablerException.
	     */
	    public String getSingleSignOffUrl(HttpServletRequest p_request) throws SSOEnablerException
	    {
	        SSOEnablerConfig l_cfg     = null;
	        SSOEnablerConfigMgr l_cfgMgr = null;
	        
	        Connection l_db_con = null; 	    	
	        try {
	        	
	            l_db_con = ds.getConnection();
	            
		        l_cfgMgr = new SSOEnablerConfigMgr(l_db_con);
		        l_cfg    = l_cfgMgr.getEnablerConfig(getListenerToken(p_request));
		        l_db_con.close();		    
		        return l_cfg.getLogoutUrl();            
	            
	            
	        } catch (Exception e) {try {
		            l_db_con.close();
		        } catch (Exception e1) {}	            throw new SSOEnablerException(e.toString());
	        }	        
	    }
	    /**
	     * Returns "1:" unless the FedCypher cookie, URL-decoded as UTF-8 and decrypted with
	     * SSOEncrypter, holds a "|"-separated entry containing orafed-providerid. In that case it
	     * returns "0:" plus the second "="-separated token with its first and last characters
	     * removed, so orafed-providerid="idp1" gives "0:idp1". Any exception is printed and the
	     * value reached so far is returned.
	     */
	    public String getUrlIdPInfo(HttpServletRequest p_request) throws SSOEnablerException
	    {
	    	
	     String ret = "1:";
	       
	    	try{
		    	Cookie[] cookies = p_request.getCookies();
		    	String value = null;
		    	SSOEncrypter cy = new SSOEncrypter();
		    	int size = cookies!=null?cookies.length:0;
		    	for (int i=0;i<size;i++)
		    	{
		    		String name = cookies[i].getName();
		    		if ("FedCypher".equals(name))
		    		{
		    			value = cookies[i].getValue();
		    			value = cy.decrypt(java.net.URLDecoder.decode(value, "UTF-8"));
		    			StringTokenizer usrtkn = new StringTokenizer(value,"|");
		        		while (usrtkn.hasMoreTokens())
		    			{
		    				String tmptkn = usrtkn.nextToken();
		    				// If several entries match, the last one wins.
		    				if (tmptkn.indexOf( "orafed-providerid" )!=-1){
		    					StringTokenizer prvid = new StringTokenizer(tmptkn,"=");
		    					prvid.nextToken();
		    					ret = prvid.nextToken();
		    					ret = "0:"+ret.substring(1,ret.length()-1);	    						
		    				}
		    			}	    			
		    		}		    		
		    	}

	    	}catch(Exception e){e.printStackTrace();}
	    	return ret;
	    	
	    }
	    /**
	     * Reads the IF2_NOME and IF2_COGNOME entries from the decrypted FedCypher cookie. Each
	     * value loses its first and last characters and is then trimmed and lower-cased, and the
	     * method returns "0:" plus name, ".", surname. It returns "1:" when neither entry is
	     * present; entries IF2_NOME="Xx" and IF2_COGNOME="Yy" give "0:xx.yy".
	     */
	    public String getFedUserInfo(HttpServletRequest p_request) throws SSOEnablerException
	    {
	    	
	     String ret = "1:";
	     String nome = null;
	     String cognome = null ;
	       
	    	try{
		    	Cookie[] cookies = p_request.getCookies();
		    	String value = null;
		    	SSOEncrypter cy = new SSOEncrypter();
		    	int size = cookies!=null?cookies.length:0;
		    	for (int i=0;i<size;i++)
		    	{
		    		String name = cookies[i].getName();
		    		if ("FedCypher".equals(name))
		    		{
		    			value = cookies[i].getValue();
		    			value = cy.decrypt(java.net.URLDecoder.decode(value, "UTF-8"));
		    			StringTokenizer usrtkn = new StringTokenizer(value,"|");
		        		while (usrtkn.hasMoreTokens())
		    			{
		    				String tmptkn = usrtkn.nextToken();
		    				if (tmptkn.indexOf( "IF2_NOME" )!=-1){
		    					StringTokenizer prvid = new StringTokenizer(tmptkn,"=");
		    					prvid.nextToken();
		    					ret = prvid.nextToken();
		    					// ret is set to "0:" to mark that a part was found; the combined
		    					// string is built only after all entries of the cookie are read.
		    					nome = ret.substring(1,ret.length()-1).trim().toLowerCase();
		    					ret = "0:";	    						
		    				}
		    				if (tmptkn.indexOf( "IF2_COGNOME" )!=-1){
		    					StringTokenizer prvid = new StringTokenizer(tmptkn,"=");
		    					prvid.nextToken();
		    					ret = prvid.nextToken();
		    					cognome = ret.substring(1,ret.length()-1).trim().toLowerCase();
		    					ret = "0:";	    						
		    				}
		    			}
		        		if (ret == "0:")
		        		ret =  "0:"+nome+"."+cognome;
		    		}		    		
		    	}

	    	}catch(Exception e){e.printStackTrace();}
	    	return ret;
	    	
	    }
	    /**
	     * True when a cookie named exactly FederatedUIDCookie is present. Unlike chkCookie the
	     * comparison is case-sensitive, and a request with no cookies gives false.
	     */
	    public boolean isFederation(HttpServletRequest p_request) throws SSOEnablerException
	    {
	    	boolean ret = false;
	    	Cookie[] cookies = p_request.getCookies();
	    	int size = cookies!=null?cookies.length:0;
	    	for (int i=0;i<size;i++)
	    	{
	    		String name = cookies[i].getName();
	    		if ("FederatedUIDCookie".equals(name))
	    		{ 
	    			ret=true;
	    		}		    		
	    	}
	    	return ret;
	    }
	       
	    /**
	     * Looks up AttrName in the decrypted FedCypher cookie and returns "0:" plus its value
	     * without the first and last characters, or "1:" when absent. Any entry containing
	     * AttrName followed by "=" matches, so a longer name ending in AttrName also matches, and
	     * the last match wins. Unlike the sibling methods, any exception resets the result to
	     * "1:".
	     */
	    public String getFedAttributes(HttpServletRequest p_request,String AttrName) throws SSOEnablerException
	    {
	    	
	     String ret = "1:";
	     try{
	    	Cookie[] cookies = p_request.getCookies();
	    	String value = null;
	    	SSOEncrypter cy = new SSOEncrypter();
	    	int size = cookies!=null?cookies.length:0;
	    	for (int i=0;i<size;i++)
	    	{
	    		String name = cookies[i].getName();
	    		if ("FedCypher".equals(name))
	    		{
	    			value = cookies[i].getValue();
	    			value = cy.decrypt(java.net.URLDecoder.decode(value, "UTF-8"));
	    			StringTokenizer usrtkn = new StringTokenizer(value,"|");
	        		while (usrtkn.hasMoreTokens())
	    			{
	    				String tmptkn = usrtkn.nextToken();
	    				if (tmptkn.indexOf(AttrName+"=" )!=-1)
	    					{
	    					StringTokenizer prvid = new StringTokenizer(tmptkn,"=");
	    					prvid.nextToken();
	    					ret = prvid.nextToken();
	    					ret = "0:"+ret.substring(1,ret.length()-1);
	    				}
	    					
	    			}	    			
	    		}		    		
	    	}

		 } catch (Exception e) { ret =  "1:"; }

	    	
	    	return ret;
	    	
	    }

	   
	    
}
