// Point cloud of the depth frames (PointsRenderer): a_Position is x, y, z and confidence; a_Color is r, g, b.
uniform mat4 u_ModelViewProjection;
uniform float u_PointSize;
attribute vec4 a_Position;
attribute vec3 a_Color;
varying vec3 v_Color;
varying float v_Confidence;

void main() {
    v_Color = a_Color;
    v_Confidence = a_Position.w;
    gl_Position = u_ModelViewProjection * vec4(a_Position.xyz, 1.0);
    gl_PointSize = u_PointSize;
}
