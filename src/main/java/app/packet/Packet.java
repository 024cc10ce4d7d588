/*
 * Mutable data holder for a numeric code, raw byte payload, sender, receiver and text content.
 */
package app.packet;

public class Packet {

    public int code;
    public byte[] payload;

    public String sender;
    public String receiver;
    public String content;
}
