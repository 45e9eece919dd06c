// Stand-in for the packet library: digging actions.
package ac.grim.grimac.shaded.com.github.retrooper.packetevents.protocol.player;

public enum DiggingAction { START_DIGGING }
