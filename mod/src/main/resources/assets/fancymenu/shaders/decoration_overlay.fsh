#version 150

out vec4 fragColor;

// The default shader of the glsl decoration overlay: fully transparent, it leaves the screen as it is.
void main() {
    fragColor = vec4(0.0);
}
