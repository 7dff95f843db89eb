package app.observe;

/** Something that can describe a problem. */
public interface Problematic {
    /** Returns a short description of the problem. */
    String problem();
}
