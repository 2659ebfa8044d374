package com.cytavex.player;

/**
 * One variant of an {@link LgyTrack}. Instances are built and added by the native player; no Java
 * code reads them.
 */
public class TrackVariant {

}
