// Stand-in for the packet library: the packet types the project reads.
package ac.grim.grimac.shaded.com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {
    private PacketType() {}

    public static final class Play {
        private Play() {}

        /** Fields: PLAYER_BLOCK_PLACEMENT (Vector3i position, int face), PLAYER_DIGGING (DiggingAction, Vector3i position). */
        public enum Client implements PacketTypeCommon { PLAYER_BLOCK_PLACEMENT, PLAYER_DIGGING }

        /** Fields: ENTITY_VELOCITY (int entity id); the others none. */
        public enum Server implements PacketTypeCommon { PLAYER_POSITION_AND_LOOK, EXPLOSION, ENTITY_VELOCITY }
    }
}
