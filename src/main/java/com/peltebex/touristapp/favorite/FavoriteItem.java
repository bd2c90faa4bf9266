/*
 * Declares an empty class with no fields or methods.
 */
package com.peltebex.touristapp.favorite;

public class FavoriteItem {
}
