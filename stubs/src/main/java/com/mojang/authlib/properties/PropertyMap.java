// Stand-in for the host's com.mojang.authlib.properties.PropertyMap: a profile's properties by name.
package com.mojang.authlib.properties;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

public record PropertyMap(Multimap<String, Property> properties) {
    public PropertyMap {
        properties = ImmutableMultimap.copyOf(properties);
    }
}
