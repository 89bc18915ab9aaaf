// Point cloud of the depth frames (PointsRenderer): points under the confidence threshold are not drawn.
precision mediump float;
uniform float u_ConfidenceThreshold;
varying vec3 v_Color;
varying float v_Confidence;

void main() {
    if (v_Confidence < u_ConfidenceThreshold) {
        discard;
    }
    gl_FragColor = vec4(v_Color, 1.0);
}
