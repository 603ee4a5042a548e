/*
 * Stand-in for the camera library's preview size type, which no registry serves: the width and
 * height of the camera preview, in pixels.
 */
package camera;

public record PreviewSize(int width, int height) {
}
