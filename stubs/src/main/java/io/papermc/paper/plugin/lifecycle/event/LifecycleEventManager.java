// Stand-in for the Paper API: a plug-in's lifecycle manager (type only).
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEventManager<O> {}
