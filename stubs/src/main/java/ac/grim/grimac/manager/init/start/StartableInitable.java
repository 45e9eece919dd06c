// Stand-in for the base engine: a part run in the engine's start phase.
package ac.grim.grimac.manager.init.start;

public interface StartableInitable {
    void start();
}
