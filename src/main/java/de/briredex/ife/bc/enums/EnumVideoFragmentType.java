/*
 * Links each video fragment type to an int code from 0 to 3 and a layout resource id. FORCED_VIDEO
 * and ONGROUND_TRAILER share the forced video layout, so they can be told apart only by their
 * code.
 */
package de.briredex.ife.bc.enums;

import de.briredex.ife.bc.R;

public enum EnumVideoFragmentType {

  VIDEO(0, R.layout.video_fragment), 
  FORCED_VIDEO(1, R.layout.forced_video_fragment),
  ADVERTISEMENT(2, R.layout.ad_video_fragment), 
  ONGROUND_TRAILER(3, R.layout.forced_video_fragment);

  private int type;
  private int layout;

  private EnumVideoFragmentType(int type, int layout) {
    this.type = type;
    this.layout = layout;
  }
  
  public int getType() {
    return type;
  }
  
  public int getLayout() {
    return layout;
  }

}
