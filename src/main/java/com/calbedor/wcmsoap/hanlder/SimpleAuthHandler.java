/*
 * Authenticates an Axis request from a Basic-style Authorization value held in the message
 * context. invoke decodes the user name and password, stores them on the context, and asks the
 * context's security provider to check them. When no provider is set, one is created and cached on
 * the context. A successful check leaves the returned user in the "authenticatedUser" property for
 * later handlers. A missing user name or a failed check ends the request with a
 * Server.Unauthenticated fault.
 */
package com.calbedor.wcmsoap.hanlder;

import java.util.Base64;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.security.AuthenticatedUser;
import org.apache.axis.security.SecurityProvider;
import org.apache.axis.security.simple.SimpleSecurityProvider;
import org.apache.axis.utils.Messages;
import org.apache.log4j.Logger;

public class SimpleAuthHandler extends BasicHandler
{
    private static Logger logger = Logger.getLogger(SimpleAuthHandler.class);

    public void invoke(MessageContext msgContext) throws AxisFault
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Enter: SimpleAuthenticationHandler::invoke");
        }
        // A provider already stored under "securityProvider" is reused; otherwise a
        // SimpleSecurityProvider is created and cached so later lookups on this context get the
        // same instance.
        SecurityProvider property = (SecurityProvider) msgContext.getProperty("securityProvider");
        if (property == null)
        {
            property = new SimpleSecurityProvider();
            msgContext.setProperty("securityProvider", property);
        }
        String userInfo = (String) msgContext.getProperty("Authorization");
        String userID = null;
        String passwd = null;
        if (userInfo != null)
        {
            try
            {
                // Keeps the token after the first space, decodes it, then splits at the first
                // colon only, so "user:pa:ss" yields user "user" and password "pa:ss".
                userInfo = userInfo.split(" ")[1];
                userInfo = new String(Base64.getDecoder().decode(userInfo));
                String[] temp = userInfo.split(":", 2);
                userID = temp[0];
                passwd = temp[1];
            }
            catch (IllegalArgumentException e)
            {
                // A malformed Base64 token is only logged; userID stays null, so the request is
                // refused below.
                logger.error("Base64Decoder fail", e);
            }
        }
        if (logger.isDebugEnabled())
        {
            logger.debug(Messages.getMessage("user00", userID));
        }
        if ((userID != null) && (!userID.equals("")))
        {
            // The provider receives only the context, so the credentials must be placed on it
            // before authenticate is called.
            msgContext.setUsername(userID);
            msgContext.setPassword(passwd);
            AuthenticatedUser authUser = property.authenticate(msgContext);
            if (authUser == null)
            {
                throw new AxisFault("Server.Unauthenticated", Messages.getMessage("cantAuth01", userID), null, null);
            }
            if (logger.isDebugEnabled())
            {
                logger.debug(Messages.getMessage("auth00", userID));
            }
            msgContext.setProperty("authenticatedUser", authUser);
        }
        else
        {
            throw new AxisFault("Server.Unauthenticated", Messages.getMessage("cantAuth00", userID), null, null);
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("Exit: SimpleAuthenticationHandler::invoke");
        }
    }
}
