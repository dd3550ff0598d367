/*
 * An empty interface with no members, usable only as a type.
 */
package com.jallevia.app.x.theme;

public interface ITextSecondaryColor {
}
