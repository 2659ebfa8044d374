/*
 * Pairs the two favorite item kinds with their display strings. get() turns a string back into a
 * constant by comparing it, ignoring case, against each constant's type(), and returns null when
 * nothing matches.
 */
package de.briredex.ife.bc.enums;

/**
 * This enumeration describes the type of the portal item.
 * 
 */
public enum EnumFavoriteItemType {

    AUDIO("Audio"),
    VIDEO("Video");
    
    private String type;
    
    EnumFavoriteItemType(String type) {
        this.type = type;
    }
    
    public String type(){
        return type;
    }
    
    /**
     * For example "video" or "VIDEO" gives VIDEO. A null or empty input skips the loop and returns
     * null, as does an unknown string, so callers must check for null.
     */
    public static EnumFavoriteItemType get(String type) {
        if (type != null && type.length() > 0)
            for (EnumFavoriteItemType favoriteItemTypeEnum : values())
                if (favoriteItemTypeEnum.type().equalsIgnoreCase(type))
                    return favoriteItemTypeEnum;
        return null;
    }
}
