package de.briredex.ife.bc.enums;

/**
 * Type strings match the capitalisation of atom type names, except UNKNOWN, which is lowercase.
 */
public enum EnumAtomType {
    UNKNOWN("unknown"),
    ROOT("Root"),
    NAVIGATION("Navigation"),
    INSTANCE_CONFIGURATION("InstanceConfiguration"),
    VIDEO("Video"),
    AUDIO_COLLECTION("AudioCollection"),
    AUDIO("Audio"),
    INFOPAGE("InfoPage"),
    SURVEY("Survey"),
    DOCUMENT_READER("DocumentReader"),
    EBOOK("EBook"),
    HTMLAPP("HTMLApp"),
    PRODUCT("Product"),
    BUNDLE("Bundle"),
    COUPON("Coupon"),
    ORDER_HISTORY("OrderHistory"),
    NEWS_FEED("NewsFeed"),
    POSTFLIGHTPRODUCT("PostFlightProduct"),
    CHAT_ROOM("ChatRoom"),
    MYCHAT_ROOM("MyChatRoom");
    
    private String type = "";
    
    private static final String FORMAT = "/%s/";
    
    private EnumAtomType(final String type1) {
        type = type1;
    }
    
    /**
     * @return the type
     */
    public String getType() {
        return type;
    }
    
    /**
     * Returns the type String in format /type/.
     * 
     * @return the type string
     */
    public String getTypeForContains() {
        // Wraps the type in slashes, e.g. VIDEO gives "/Video/", so a contains check on a
        // slash-delimited path will not match "Video" inside "VideoCollection".
        return String.format(FORMAT, this.type);
    }
    
    /**
     * Checks if given parameter is the same (case sensitive).
     * 
     * @param atom
     *            type to check
     * @return true if types are same, false otherwise
     */
    public boolean equalTo(final String atom) {
        // Case-sensitive, so "video" does not match VIDEO; a null argument returns false.
        return this.type.equals(atom);
    }
    
    /**
     * Checks if given parameter is the same (case insensitive).
     * 
     * @param atom
     *            type to check
     * @return true if types are same, false otherwise
     */
    public boolean equalToIgnoreCase(final String atom) {
        return this.type.equalsIgnoreCase(atom);
    }
    
    /**
     * Gets the EnumAtomType by AtomType String representation
     * or null if it is not available.
     * 
     * @param atomType
     * @return the EnumAtomType or null
     */
    public static EnumAtomType getByType(String atomType) {
        // Lookup ignores case, unlike equalTo, so "navigation" finds NAVIGATION; the first match
        // in declaration order wins.
        for (EnumAtomType nodeType : EnumAtomType.values()) {
            if (nodeType.equalToIgnoreCase(atomType)) {
                return nodeType;
            }
        }
        // Unknown or null input gives null, not UNKNOWN, so callers must handle null themselves.
        return null;
    }
}
