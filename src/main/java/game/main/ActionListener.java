/*
 * Callback contract through which a Packet is handed to an implementer's onAction.
 */
package game.main;

public interface ActionListener {
    void onAction(Packet pack); 
}
