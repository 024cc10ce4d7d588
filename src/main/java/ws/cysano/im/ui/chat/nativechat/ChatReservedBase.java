/*
 * Empty abstract class; it declares no fields or methods.
 */
package ws.cysano.im.ui.chat.nativechat;

public abstract class ChatReservedBase {
}
