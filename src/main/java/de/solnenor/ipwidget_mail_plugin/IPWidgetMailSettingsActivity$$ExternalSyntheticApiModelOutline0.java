/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package de.solnenor.ipwidget_mail_plugin;

public final class IPWidgetMailSettingsActivity$$ExternalSyntheticApiModelOutline0 {
}
