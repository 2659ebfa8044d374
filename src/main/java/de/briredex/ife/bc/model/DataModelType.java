package de.briredex.ife.bc.model;

/**
 * This DataModel acts as a replacement for enumerations.
 */
public final class DataModelType {
    private String type;
    private Class<?> cls;

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @return Class
     */
    public Class<?> getDisplayClass() {
        return cls;
    }

    /**
     * Private, so every instance must come from the two-argument constructor.
     */
    private DataModelType() {
    }

    /**
     * Creates a type together with its display class
     *
     * @param type type of the DataModel
     * @param cls  the class
     */
    public DataModelType(String type, Class<?> cls) {
        this();
        this.type = type;
        this.cls = cls;
    }
}
