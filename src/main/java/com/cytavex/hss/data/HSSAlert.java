package com.cytavex.hss.data;

import java.io.Serializable;

/**
 * An alert that contains a message, an optional title and two buttons.
 */
public class HSSAlert implements Serializable {
    private static final long serialVersionUID = 7964841947829814260L;

    /**
     * Identifier for the first button that can be given by the HSSServer on a way to quit the app if the user needs to.
     *
     * @see HSSAlert#getButton1Type()
     */
    public static final int BUTTON_TYPE_QUIT = 1;

    /**
     * Identifier for button that only allows you to close the alert
     *
     * @see HSSAlert#getButton1Type()
     */
    public static final int BUTTON_TYPE_OK = 0;

    private String mTitle;
    private String mMessage;

    private String mButton1Name = null;
    private String mButton2Name = null;
    /**
     * The button types are plain ints, so anything other than 0 or 1 passes through unchanged.
     */
    private int mButton1Type;
    private int mButton2Type;


    /**
     * Both types are expected to be BUTTON_TYPE_OK or BUTTON_TYPE_QUIT, but nothing here checks
     * them. Either name may be null.
     */
    public HSSAlert(String title, String message, String button1Name, String button2Name, int button1Type, int button2Type) {
        mTitle = title;
        mMessage = message;
        mButton1Name = button1Name;
        mButton2Name = button2Name;
        mButton1Type = button1Type;
        mButton2Type = button2Type;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Returns the first button name.
     *
     * @return  the button 1 name.
     *
     * @see #getButton1Type()
     */
    public String getButton1Name() {
        return mButton1Name;
    }

    /**
     * Returns the second button name. Will be null if not set.
     *
     * @return  the button 2 name.
     *
     * @see #getButton2Type()
     */
    public String getButton2Name() {
        return mButton2Name;
    }

    /**
     * Returns the first button type, which can be either {@link #BUTTON_TYPE_OK} or {@link #BUTTON_TYPE_QUIT}.
     *
     * @return the button 1 type.
     */
    public int getButton1Type() {
        return mButton1Type;
    }

    /**
     * Returns the second button type, which can be either {@link #BUTTON_TYPE_OK} or {@link #BUTTON_TYPE_QUIT}.
     *
     * @return the button 2 type.
     */
    public int getButton2Type() {
        return mButton2Type;
    }
}
