#version 150

uniform float Time;
uniform vec2 ScreenSize;

out vec4 fragColor;

// A soft vignette that breathes slowly.
void main() {
    vec2 uv = gl_FragCoord.xy / ScreenSize;
    float edge = distance(uv, vec2(0.5));
    float strength = 0.35 + 0.1 * sin(Time);
    fragColor = vec4(0.0, 0.0, 0.0, smoothstep(0.3, 0.8, edge) * strength);
}
