/*
 * Declares DockManager, an empty class with no fields or methods.
 */
package com.teltario.servicescommon.dock;

public class DockManager {
}
