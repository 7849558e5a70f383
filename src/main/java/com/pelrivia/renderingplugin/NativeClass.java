/*
 * Subclasses take their listener id at construction and can never change it, so each object always
 * reports to the same listener.
 */
package com.pelrivia.renderingplugin;

/**
 * Base of the objects that Unity creates. Keeps the listener id that Unity passed in, so the events
 * of each object reach the listener that created it.
 */
public class NativeClass
{
    private final int listenerId;

    public NativeClass(int listenerId) {
        this.listenerId = listenerId;
    }

    public int getListenerId() {
        return listenerId;
    }
}
