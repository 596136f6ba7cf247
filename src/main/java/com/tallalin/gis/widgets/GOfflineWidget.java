/*
 * Declares an empty subclass of WidgetProvider that inherits every behavior unchanged.
 */
package com.tallalin.gis.widgets;

public class GOfflineWidget extends WidgetProvider {}
