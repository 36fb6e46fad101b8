package com.obtafen.epda2.destinations;

/**
 * Namespace passed to XmlPullParser.require; null matches any namespace.
 */
public final class XmlNamespace {

    /**
     * This stays null, so require checks only the event type and the name.
     */
    private static final String NAMESPACE = null;

    public static final String getNamespace() {
        return NAMESPACE;
    }

}
