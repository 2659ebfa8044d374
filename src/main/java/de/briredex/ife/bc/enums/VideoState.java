/*
 * Names the playback states of a video and groups them with boolean queries.
 */
package de.briredex.ife.bc.enums;

public enum VideoState {

  PREPARING, PREPARED, STOPPED, PAUSED_BY_USER,
  PAUSED_BY_APP, PAUSED_BY_USER_INTENT, PLAYING;

  /**
   * Covers both user pause states, including PAUSED_BY_USER_INTENT.
   */
  public boolean isPausedByUser() {
    return this.equals(PAUSED_BY_USER) || this.equals(PAUSED_BY_USER_INTENT);
  }

  public boolean isPausedByApp() {
    return this.equals(PAUSED_BY_APP);
  }

  /**
   * True for PAUSED_BY_APP and PAUSED_BY_USER only, so PAUSED_BY_USER_INTENT gives false here.
   */
  public boolean isPaused() {
    return this.equals(PAUSED_BY_APP) || this.equals(PAUSED_BY_USER);
  }

  public boolean isPreparing() {
    return this.equals(PREPARING);
  }

  public boolean isPrepared() {
    return this.equals(PREPARED);
  }
  
  /**
   * True for PREPARED, STOPPED, PAUSED_BY_APP and PLAYING; false while preparing or after either
   * user pause.
   */
  public boolean canPlay() {
    return !isPausedByUser() && !isPreparing();
  }
  
  public boolean isPlaying() {
    return this.equals(PLAYING);
  }

}
