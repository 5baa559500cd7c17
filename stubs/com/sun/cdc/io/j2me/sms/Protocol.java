/*
 * Billing stand-in: the "sms" connections of the Wireless Messaging API stand-in, found by
 * MicroEmulator's Connector.open under this name. It is no network and no billing server: it takes
 * every message sent and answers none, so no purchase made through it is ever paid. A message
 * reaches an open port ("sms://:port") only through deliver(), which nothing but a test calls.
 */
package com.sun.cdc.io.j2me.sms;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import com.sun.cdc.io.ConnectionBaseInterface;

public class Protocol implements ConnectionBaseInterface, MessageConnection
{
    // The open port, and the last message sent
    static Protocol port;
    static TextMessage sent;

    private final Vector inbox = new Vector();
    private MessageListener listener;
    private boolean server;
    private boolean closed;

    public Connection openPrim(String name, int mode, boolean timeouts)
    {
        server = name.startsWith("//:");
        if (server)
            port = this;
        return this;
    }

    public Message newMessage(String type)
    {
        return new Text();
    }

    public void send(Message msg) throws IOException
    {
        if (closed)
            throw new IOException("closed");
        sent = (TextMessage)msg;
    }

    public synchronized Message receive() throws IOException
    {
        while (inbox.isEmpty())
        {
            if (closed)
                throw new IOException("closed");
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                throw new IOException("interrupted");
            }
        }
        Message msg = (Message)inbox.elementAt(0);
        inbox.removeElementAt(0);
        return msg;
    }

    public void setMessageListener(MessageListener l)
    {
        listener = l;
    }

    public synchronized void close()
    {
        closed = true;
        if (port == this)
            port = null;
        notifyAll();
    }

    static void deliver(String text)
    {
        Protocol to = port;
        Text msg = new Text();
        msg.setPayloadText(text);
        synchronized (to)
        {
            to.inbox.addElement(msg);
            to.notifyAll();
        }
        if (to.listener != null)
            to.listener.notifyIncomingMessage(to);
    }

    static class Text implements TextMessage
    {
        private String address;
        private String payload;

        public void setAddress(String address)
        {
            this.address = address;
        }

        public String getPayloadText()
        {
            return payload;
        }

        public void setPayloadText(String data)
        {
            payload = data;
        }
    }
}
