/*
 * Empty class with no members; it does not extend any exception type.
 */
package com.renrerio;

public class CameraKitException {
}
