// Stand-in for the base engine: the command service (no member is called).
package ac.grim.grimac.platform.api.command;

public interface CommandService {}
