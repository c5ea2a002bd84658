/*
 * Wraps a message text with a flag for whether a response should be awaited; the one-argument
 * constructor sets the flag false.
 */
package de.sellanix.TarisMobile.Obj;

public class Message {
    public String   msg;
    public boolean  waitforResponse;
    
    public Message(String msg) {
        this.msg = msg;
        this.waitforResponse = false;
    }

    public Message(String msg, boolean waitforResponse) {
        this.msg = msg;
        this.waitforResponse = waitforResponse;
    }
}
