package de.sellanix.TarisMobile.Debug;

public class DEBUG {

    /**
     * Compile-time constant: it is inlined into the classes that use it, so rebuild them after
     * changing it.
     */
    public final static boolean Flag = false; //Debug true else release 
    
    
    public DEBUG() {
    }
    
}
