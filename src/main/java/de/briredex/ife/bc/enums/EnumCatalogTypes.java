package de.briredex.ife.bc.enums;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.fragment.BandFragment;
import de.briredex.ife.bc.fragment.BaseCatalogTypeFragment;
import de.briredex.ife.bc.fragment.CoverFlowFragment;

/**
 * Enum for handle the catalog layout types and the corresponding layout-files and class-names
 */
public enum EnumCatalogTypes {
    /** main navigation type */
    MAIN_NAVIGATION("main", R.layout.main_navigation, BaseCatalogTypeFragment.class),

    /** sub navigation type */
    SUB_NAVIGATION("sub", R.layout.subnavigation, BaseCatalogTypeFragment.class),

    /** matrix type */
    MATRIX("IPadMatrix", R.layout.matrix, BaseCatalogTypeFragment.class),

    /** coverflow type */
    COVER_FLOW("IPadCoverflow", R.layout.coverflow, CoverFlowFragment.class),

    /** band type */
    BAND("IPadBand", R.layout.band, BandFragment.class),

    /** list type */
    LIST("IPadList", R.layout.list, BaseCatalogTypeFragment.class),

    /** image type */
    IMAGE("IPhoneImage", R.layout.image, BaseCatalogTypeFragment.class),

    /** image-image type */
    IMAGEIMAGE("IPhoneImageImage", R.layout.imageimage, BaseCatalogTypeFragment.class),

    /** image-text type */
    IMAGETEXT("IPhoneImageText", R.layout.imagetext, BaseCatalogTypeFragment.class),

    /** text type */
    TEXT("IPhoneText", R.layout.text, BaseCatalogTypeFragment.class);

    /**
     * The type string is matched case-insensitively by getEnumByType; the "IPad" and "IPhone"
     * prefixes are part of the matched name.
     */
    private String type;

    /**
     * Holds -1 when a constant is built through a constructor without a layout; every constant
     * declared here passes one.
     */
    private int layout;

    /**
     * Null when a constant is built without a class, which makes toString throw a
     * NullPointerException; every constant declared here passes one.
     */
    private Class<?> cls;

    /**
     * Unused by the declared constants; a constant built this way has no layout and no class.
     */
    private EnumCatalogTypes(String type) {
        this(type, -1, null);
    }

    private EnumCatalogTypes(String type, int layout) {
        this(type, layout, null);
    }

    private EnumCatalogTypes(String type, Class<?> cls) {
        this(type, -1, cls);
    }

    private EnumCatalogTypes(String type, int layout, Class<?> cls) {
        this.type = type;
        this.layout = layout;
        this.cls = cls;
    }

    public String getType() {
        return type;
    }

    public int getLayout() {
        return layout;
    }

    /**
     * Returns the enum matching the type, or null if type does not match any.
     * 
     * @param type
     *            a catalog type
     * @return the corresponding enum object or null
     */
    public static EnumCatalogTypes getEnumByType(final String type) {
        for (EnumCatalogTypes e : EnumCatalogTypes.values()) {
            // The call is made on the argument, so a null type throws a NullPointerException
            // instead of returning null.
            if (type.equalsIgnoreCase(e.getType())) {
                return e;
            }
        }

        // No case-insensitive match among the constants gives null.
        return null;
    }

    /**
     * Gets the class name by type name.
     * 
     * @param type
     * @return class name of the type or null
     */
    public static Class<?> getClassByTypeName(String type) {
        // Like getEnumByType, this throws on a null type, because the lookup is not guarded.
        EnumCatalogTypes enumType = EnumCatalogTypes.getEnumByType(type);
        if (enumType != null) {
            return enumType.getCls();
        } else {
            // Callers can fall back to getDefaultClass when no type matches.
            return null;
        }
    }

    public Class<?> getCls() {
        return cls;
    }

    /**
     * Gets the default class of catalog fragments.
     * 
     * @return default class when no other class was found
     */
    public static Class<?> getDefaultClass() {
        // The default is the class registered for SUB_NAVIGATION, which is
        // BaseCatalogTypeFragment.
        return EnumCatalogTypes.SUB_NAVIGATION.getCls();
    }

    /**
     * Gets the defines strings as one string
     * 
     * @return all definitions as one string
     */
    @Override
    public String toString() {
    	// The parts are joined without separators, e.g. "Type: mainLayout: ...", and getCls must
    	// not be null here.
    	return "Type: " + getType() + "Layout: " + getLayout() + "ClassName: "
                + getCls().getCanonicalName();
    }
}
