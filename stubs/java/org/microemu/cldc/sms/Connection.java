/*
 * Stand-in for the operator's SMS billing service, found by MicroEmulator's Connector for "sms://".
 * These machines have no such service: as shipped it answers unpaid (every send fails);
 * only a test's own call to setPaid(true) lets sends through. Sent messages are kept in sent().
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private static boolean paid;
    private static final Vector sent = new Vector();
    private String address;

    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static Vector sent() {
        return sent;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        return new SmsText(this.address);
    }

    public void send(Message message) throws IOException {
        if (!paid) {
            throw new IOException("no billing service: message not sent");
        }
        sent.addElement(message.getAddress() + " " + ((TextMessage) message).getPayloadText());
    }

    public void close() {
    }

    private static class SmsText implements TextMessage {
        private final String address;
        private String text;

        SmsText(String address) {
            this.address = address;
        }

        public String getAddress() {
            return this.address;
        }

        public String getPayloadText() {
            return this.text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
