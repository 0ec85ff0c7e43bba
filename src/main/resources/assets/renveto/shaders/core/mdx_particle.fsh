#version 150

#moj_import <fog.glsl>

uniform sampler2D Sampler0;
uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;
// MdxShaders.PARTICLE_*: 1 unshaded, 2 unfogged, 4 alpha key, 8 modulate, 16 depth cutout.
uniform int ParticleFlags;

in float vertexDistance;
in vec4 vertexColor;
in vec4 lightMapColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    if ((ParticleFlags & 1) == 0) {
        color *= lightMapColor;
    }
    if ((ParticleFlags & 4) != 0 && color.a < 0.75) {
        discard;
    }
    if ((ParticleFlags & 16) != 0 && color.a < 0.01) {
        discard;
    }
    if ((ParticleFlags & 8) != 0) {
        // Modulated particles darken what is behind them; clear texels leave it as it is.
        color.rgb = mix(vec3(1.0), color.rgb, color.a);
    }
    if ((ParticleFlags & 2) == 0) {
        color = linear_fog(color, vertexDistance, FogStart, FogEnd, FogColor);
    }
    fragColor = color;
}
