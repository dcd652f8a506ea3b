/*
 * Sostituto (stand-in) della sintassi di chiamata di Oracle Database: non e' codice Oracle.
 * Le connessioni del DataSource avvolto trasformano in prepareCall il blocco anonimo
 * "begin NOME(argomenti); end;" in "{call NOME(argomenti)}"; tutto il resto passa invariato.
 */
package it.mef.sso.stubs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;

import javax.sql.DataSource;

public class OracleCallSyntax
{
    public static DataSource wrap(DataSource p_ds)
    {
        return (DataSource) Proxy.newProxyInstance(DataSource.class.getClassLoader(), new Class<?>[] { DataSource.class },
            (p_proxy, p_method, p_args) -> {
                Object l_result = invoke(p_method, p_ds, p_args);
                return l_result instanceof Connection ? wrap((Connection) l_result) : l_result;
            });
    }

    private static Connection wrap(Connection p_con)
    {
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
            (p_proxy, p_method, p_args) -> {
                if (p_method.getName().equals("prepareCall"))
                {
                    p_args[0] = ((String) p_args[0]).replaceAll("(?is)^\\s*begin\\s+(.*?)\\s*;\\s*end\\s*;\\s*$", "{call $1}");
                }
                return invoke(p_method, p_con, p_args);
            });
    }

    private static Object invoke(Method p_method, Object p_target, Object[] p_args) throws Throwable
    {
        try
        {
            return p_method.invoke(p_target, p_args);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
    }
}
