package org.jivesoftware.smack.etc;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Interface common for all instances.
 */
public interface Instance {

    /**
     * Common method used by all instances. The aim of this method is to XML
     * serialize the instance into the given <tt>XmlSerializer</tt>.
     *
     * @param serializer
     *            the <tt>XmlSerializer</tt> to use.
     * @throws IOException
     */
    abstract void serialize(XmlSerializer serializer) throws IOException;

    /**
     * Common method used by all instances. The aim of this method is to assess
     * the validity of the instance.
     *
     * @return <tt>true</tt> if this instance is valid; otherwise,
     *         <tt>false</tt>
     */
    abstract boolean isValid();
}
