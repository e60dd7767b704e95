package com.calbedor.wcmsoap.hanlder;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletRequest;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.log4j.Logger;

public class IPFilterHandler extends BasicHandler
{
    /**
     * Exact addresses from the allowedips option; this stays null until init finds a non-blank
     * option. Each set is built locally and then assigned whole, so a reader sees either null or a
     * fully built set.
     */
    private volatile Set m_oIPAlowed = null;
    private volatile Set m_oIPWidematched = null;
    private static Logger logger = Logger.getLogger(IPFilterHandler.class);

    public void invoke(MessageContext msgContext) throws AxisFault
    {
        // Called on every request so the sets are built on first use; later calls return early
        // once both sets exist.
        init();
        ServletRequest req = (ServletRequest) msgContext.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
        String ip = req.getRemoteAddr();
        if (authed(ip))
        {
            return;
        }
        StringBuffer msg = new StringBuffer(64);
        msg.append("your ip[");
        msg.append(ip);
        msg.append("] is forbidden!");
        msg.append("Contract your administrator for detail plz.");
        logger.fatal(new StringBuffer("System may be attacked from[").append(ip).append("]!").toString());
        throw new AxisFault("Server.Unauthenticated", msg.toString(), null, null);
    }

    public void init()
    {
        super.init();
        // The reload is skipped only when both sets exist, so if either option is blank its set
        // stays null and the options are parsed again on each invoke.
        if ((m_oIPAlowed != null) && (m_oIPWidematched != null))
        {
            return;
        }
        String ips = (String) getOption("allowedips");
        String[] temp = null;
        int len;
        if (!isEmpty(ips))
        {
            temp = ips.split(";");
            Set oIPAlowed = new HashSet(temp.length);
            len = temp.length;
            for (int i = 0; i < len; i++)
            {
                oIPAlowed.add(temp[i]);
            }
            m_oIPAlowed = oIPAlowed;
        }
        String widematchIps = (String) getOption("widematchips");
        if (isEmpty(widematchIps))
        {
            return;
        }
        temp = widematchIps.split(";");
        Set oIPWidematched = new HashSet(temp.length);
        len = temp.length;
        for (int i = 0; i < len; i++)
        {
            oIPWidematched.add(temp[i]);
        }
        m_oIPWidematched = oIPWidematched;
    }

    private boolean authed(String ip)
    {
        // A missing or blank address is refused before any set is consulted.
        if (isEmpty(ip))
        {
            return false;
        }
        if ("127.0.0.1".equals(ip))
        {
            return true;
        }
        // The exact lookup runs first; the prefix scan runs only if that fails, and it stops at
        // the first entry that matches.
        boolean zAuthed = false;
        if (m_oIPAlowed != null)
        {
            zAuthed = m_oIPAlowed.contains(ip);
        }
        if (!zAuthed && (m_oIPWidematched != null))
        {
            // wide-match entries are treated as IP prefixes
            Iterator itrWideIp = m_oIPWidematched.iterator();
            while (!zAuthed && itrWideIp.hasNext())
            {
                zAuthed = ip.startsWith((String) itrWideIp.next());
            }
        }
        return zAuthed;
    }

    private static boolean isEmpty(String ip)
    {
        if ((ip == null) || (ip.trim().length() == 0))
        {
            return true;
        }
        return false;
    }

    protected void finalize() throws Throwable
    {
        if (m_oIPAlowed != null)
        {
            m_oIPAlowed.clear();
        }
        if (m_oIPWidematched != null)
        {
            m_oIPWidematched.clear();
        }
        super.finalize();
    }
}
