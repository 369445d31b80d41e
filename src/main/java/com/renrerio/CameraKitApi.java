/*
 * Empty public class in the com.renrerio package with no members.
 */
package com.renrerio;

public class CameraKitApi {
}
