/*
 * Declares a widget provider that adds nothing to the behaviour XWidgetProvider provides.
 */
package com.jallevia.app.x.widget;

public class Widget42Provider extends XWidgetProvider {
}
