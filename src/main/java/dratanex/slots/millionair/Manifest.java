/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant.
 */
package dratanex.slots.millionair;

public final class Manifest {
    
    public static final class permission {
        public static final String C2D_MESSAGE="example.slotmachines.permission.C2D_MESSAGE";
    }
}
