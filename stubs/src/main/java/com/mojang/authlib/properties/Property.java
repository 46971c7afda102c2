// Stand-in for the host's com.mojang.authlib.properties.Property: a named profile value, such as a skin texture.
package com.mojang.authlib.properties;

/**
 * Authlib's Property also carries a signature, which this stub lacks.
 */
public record Property(String name, String value) {
}
