// Stand-in for the Minecraft host's render pipeline type (see README); only its name is kept.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
