/*
 * Integer codes for the player: info codes in blocks from 512, for license retrieval, up to 1536,
 * for DRM-protected content, and small identifiers 1 to 4 for the DRM modules.
 */
package com.cytavex.splayer;

/**
 * Info codes and DRM module identifiers used by the player.
 */
public class LgySDRMPlayer {

	public static final int INFO_RETRIEVING_LICENSE_STARTED = 512;
	public static final int INFO_RETRIEVING_LICENSE_FAILED = 513;
	public static final int INFO_FOUND_VALID_LICENSE = 514;
	public static final int INFO_LICENSE_INSTALLED = 515;
	public static final int INFO_NO_VALID_LICENSE = 516;
	public static final int INFO_TRACK_CHANGE_COMPLETED = 768;
	/**
	 * This value sits in the info range at 769, apart from the module identifiers 1 to 4.
	 */
	public static final int MODULE_WIDEVINE_FROM_PLAYREADY = 769;
	public static final int INFO_AUDIO_CODEC_CREATED = 1024;
	public static final int INFO_VIDEO_CODEC_CREATED = 1025;
	public static final int INFO_CONTENT_IS_DRM_PROTECTED = 1536;
	
	/**
     * PlayReady module
     */
    public static final int MODULE_PLAYREADY = 1;
    
    /**
     * Verimatrix module
     */
	public static final int MODULE_VERIMATRIX = 2;
	
    /**
     * Widevine module
     */
	public static final int MODULE_WIDEVINE = 3;
	
    /**
     * Marlin module
     */
	public static final int MODULE_MARLIN = 4;


}
