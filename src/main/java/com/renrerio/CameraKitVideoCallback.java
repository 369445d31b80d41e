/*
 * Empty class with no members, methods or callback behaviour defined.
 */
package com.renrerio;

public class CameraKitVideoCallback {}
