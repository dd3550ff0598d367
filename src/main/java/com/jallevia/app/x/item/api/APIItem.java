/*
 * Empty base class that API response models such as ArtistAPI extend.
 */
package com.jallevia.app.x.item.api;

public class APIItem {
}
