// Stand-in for the host's authlib profile (see README): written from how launcherguard calls it.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
