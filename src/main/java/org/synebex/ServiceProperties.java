package org.synebex;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Map;

import org.osgi.framework.ServiceReference;

/**
 * Exposes the properties of a service through {@link ValueLookup}.
 *
 * The properties come from one of two sources:
 * 1. A <code>Dictionary</code>, whose entries are copied into a local map.
 * 2. A {@link ServiceReference}, whose properties are resolved on each lookup.
 */
class ServiceProperties implements ValueLookup
{

    private ServiceReference serviceRef = null;
    private Map properties = null;

    /**
     * Allows setting properties directly from a <code>Dictionary</code>.
     */
    public void setProperties(Dictionary props)
    {
        // Reuses the existing map instance, so an earlier copy is emptied rather than replaced.
        if (properties == null)
            properties = new PropertyMap();
        else
            properties.clear();
        if (props != null) {
            Enumeration e = props.keys();
            while (e.hasMoreElements()) {

                // Copy properties to our cache.
                Object key = e.nextElement();
                // Reject a key that is already present.
                if (properties.get(key) != null) {
                    // Only a key whose stored value is non-null counts as present, so a repeated
                    // key mapped to null is not rejected.
                    throw new IllegalArgumentException("Duplicate attribute: " + key.toString());
                }
                properties.put(key, props.get(key));
            }
        }
        // Set to null so we don't lookup properties from a service reference.
        serviceRef = null;
    }

    /**
     * Allows setting properties through a <code>ServiceReference</code>. The
     * properties are then dynamically resolved whenever a lookup for them is requested.
     */
    public void setServiceReference(ServiceReference ref)
    {
        // Dropping the local map makes lookup resolve every key through this reference from now
        // on.
        serviceRef = ref;
        properties = null;
    }

    @Override
    public Object lookup(String key)
    {
        // Exactly one source is active: the copied map when set, otherwise the service reference,
        // which must be non-null by then.
        return (properties == null) ? serviceRef.getProperty(key) : properties.get(key);
    }
}
