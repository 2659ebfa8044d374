/*
 * Pairs each DRM data file name with the raw resource id holding its contents, with lookups in
 * both directions.
 */
package de.briredex.ife.bc.enums;

import de.briredex.ife.bc.R;

public enum EnumDRMFiles {
    BGROUPCERT("bgroupcert.dat", R.raw.bgroupcert), DEVCERTTEMPLATE("devcerttemplate.dat", R.raw.devcerttemplate), PRIV("priv.dat", R.raw.priv), ZGPRIV("zgpriv.dat", R.raw.zgpriv);
    
    private String fileName;
    
    private int id;
    
    private EnumDRMFiles(final String filename, final int id1) {
        fileName = filename;
        id = id1;
    }
    
    public String getFileName() {
        return fileName;
    }
    
    public int getId() {
        return id;
    }
    
    /**
     * Compares raw resource ids; returns null when no constant matches.
     */
    public static EnumDRMFiles getEnumById(final int id) {
        for (EnumDRMFiles e : EnumDRMFiles.values()) {
            if (e.id == id) {
                return e;
            }
        }
        
        return null;
    }
    
    /**
     * Case-sensitive match on the exact name, e.g. "priv.dat" finds PRIV but "PRIV.dat" gives
     * null; a null argument also gives null, since equals is called on the stored name.
     */
    public static EnumDRMFiles getEnumByFileName(final String fileName) {
        for (EnumDRMFiles e : EnumDRMFiles.values()) {
            if (e.fileName.equals(fileName)) {
                return e;
            }
        }
        
        return null;
    }
    
}
