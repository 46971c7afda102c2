// Stand-in for the host's com.mojang.authlib.GameProfile: a player's id, name and properties.
package com.mojang.authlib;

import com.mojang.authlib.properties.PropertyMap;
import java.util.UUID;

public record GameProfile(UUID id, String name, PropertyMap properties) {
}
