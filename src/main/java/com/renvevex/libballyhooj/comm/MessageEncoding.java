package com.renvevex.libballyhooj.comm;

/**
 * The types of supported Ballyhoo message encodings.
 */
public enum MessageEncoding {
    /**
     * Both encodings use UTF-8, so the charset only differs by name, never by value.
     */
    TEXT("text", "UTF-8"),
    DEFLATE("deflate", "UTF-8");

    /**
     * Used whenever no encoding name is given at all.
     */
    public final static MessageEncoding DEFAULT_ENCODING = DEFLATE;
    public static final String DEFAULT_CHARSET = "UTF-8";

    private final String name;
    private final String charset;

    /**
     * Constructs a new {@link MessageEncoding} enum with the specified name and character set.
     * @param name The name of the enum to be created.
     * @param charset The character set to be used.
     */
    MessageEncoding(String name, String charset) {
        this.name = name;
        this.charset = charset;
    }

    /**
     * Gets the {@link MessageEncoding} based on the specified {@link String}. If the
     * specified {@link String} is <code>null</code>, then {@link #DEFAULT_ENCODING} is returned.
     *
     * @param encoding The name of the {@link MessageEncoding} to fetch.
     * @return If <code>encoding</code> is <code>null</code>, then {@link #DEFAULT_ENCODING} is
     * returned. Otherwise, the {@link MessageEncoding} corresponding to the specified
     * <code>encoding</code> is returned. <code>null</code> is returned if no encoding matching the
     * <code>encoding</code> {@link String} could be found.
     */
    public static MessageEncoding getEncoding(String encoding) {
        if (encoding == null) return DEFAULT_ENCODING; // default value

        for (MessageEncoding t : values()) { //NOSONAR
            if (t.name.equalsIgnoreCase(encoding)) return t;
        }

        return null;
    }

    /**
     * @return The character set used by this encoding type.
     */
    public String getCharset() {
        return charset;
    }

    /**
     * @return The name of this encoding type
     */
    public String getEncoding() {
        return name;
    }
}
